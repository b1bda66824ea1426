/*
 * Reads and writes texture sampling settings as a flat list of tags, each carrying its value in
 * one "value" attribute. On read, the tag parser maps each tag name to a TextureTag constant and
 * calls parseTag, which parses the text and stores it into the single TextureParam made by the
 * constructor; get hands that object back once parsing is done. On write, the static
 * writeTextureParam compares each field with a freshly built TextureParam and emits a tag only
 * where the value differs, unless forceAll is set. Filters, wraps, target, compression and
 * swizzling travel as hex integers, channel bits and alpha threshold as decimal ints, mipmap as a
 * boolean, and anisotropy and LOD bias as floats.
 */
package com.ixledex.serialize;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.texture.TextureParam;

import java.io.IOException;

public final class TextureParamRW implements ITagParser<TextureParamRW.TextureTag, Serializer.Attrib> {
    /**
     * Constant names are the tag names in the file, because findTag resolves them with valueOf;
     * renaming a constant changes the format that can be read.
     */
    public enum TextureTag {
        mipmap,
        anisotropicDegree,
        minFilter,
        magFilter,
        wrapS,
        wrapT,
        wrapR,
        target,
        numChannelBits,
        alphaTestThreshold,
        compression,
        swizzling,
        lodBias;

        /**
         * Returns null for an unknown name and also for a null name, since valueOf throws in both
         * cases and the catch swallows it.
         */
        public static TextureTag findTag(String name) {
            try {
                return valueOf(name);
            } catch(Throwable e) { }
            return null;
        }
    }

    /**
     * One instance is filled across all parseTag calls, so a repeated tag overwrites the earlier
     * value; get returns this same object.
     */
    private final TextureParam param;

    @Override
    public final TextureTag getTag(String name) {
        return TextureTag.findTag(name);
    }

    public TextureParamRW() {
        param = new TextureParam();
    }

    @Override
    public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
        // Only Serializer.Attrib names are recognised as attributes for these tags.
        return new Class[] { Serializer.Attrib.class };
    }

    @Override
    public final void parseEnd() {
    }

    @Override
    public final void parseTag(TextureTag tag, TagAttributes<TextureTag, Serializer.Attrib> attributes) {
        // Every TextureTag constant has a case here, and each reads only the value attribute.
        switch(tag) {
            case mipmap: param.setMipmap(ParserUtils.parseBool(attributes.getAttribValueAsString(Serializer.Attrib.value))); break;
            case anisotropicDegree: param.setAnisotropicDegree(ParserUtils.parseFloat(attributes.getAttribValueAsString(Serializer.Attrib.value))); break;

            case minFilter: param.setMinFilter(TagUtil.parseHexInt(attributes.getAttribValueAsString(Serializer.Attrib.value))); break;
            case magFilter: param.setMagFilter(TagUtil.parseHexInt(attributes.getAttribValueAsString(Serializer.Attrib.value))); break;

            case wrapS: param.setWrapS(TagUtil.parseHexInt(attributes.getAttribValueAsString(Serializer.Attrib.value))); break;
            case wrapT: param.setWrapT(TagUtil.parseHexInt(attributes.getAttribValueAsString(Serializer.Attrib.value))); break;
            case wrapR: param.setWrapR(TagUtil.parseHexInt(attributes.getAttribValueAsString(Serializer.Attrib.value))); break;

            case target: param.setTarget(TagUtil.parseHexInt(attributes.getAttribValueAsString(Serializer.Attrib.value))); break;

            case numChannelBits: param.setNumChannelBits(ParserUtils.parseInt(attributes.getAttribValueAsString(Serializer.Attrib.value))); break;

            case compression: param.setCompression(TagUtil.parseHexInt(attributes.getAttribValueAsString(Serializer.Attrib.value))); break;
            // The swizzling tag is stored through setCompressionSwizzling, matching the name used
            // when writing.
            case swizzling: param.setCompressionSwizzling(TagUtil.parseHexInt(attributes.getAttribValueAsString(Serializer.Attrib.value))); break;

            case alphaTestThreshold: param.setAlphaTestThreshold(ParserUtils.parseInt(attributes.getAttribValueAsString(Serializer.Attrib.value))); break;
            case lodBias: param.setLodBias(ParserUtils.parseFloat(attributes.getAttribValueAsString(Serializer.Attrib.value))); break;
        }
    }

    @Override
    public final void parseTagContains(TextureTag tag, TagContains<TextureTag, Serializer.Attrib> content) {
    }

    @Override
    public final void parseTagEnd(TextureParamRW.TextureTag tag, TagAttributes<TextureTag, Serializer.Attrib> attributes) {
    }

    public final TextureParam get() {
        return param;
    }

    /**
     * forceAll writes every tag regardless of defaults; skipTarget drops the target tag even when
     * forceAll is true.
     */
    public static final void writeTextureParam(ITagWriter writer, TextureParam param, boolean forceAll, boolean skipTarget) throws IOException {
        // Defaults of a new TextureParam are the baseline, so a reader that starts from new
        // TextureParam and applies only the written tags rebuilds the same values.
        TextureParam def = new TextureParam();

        if (forceAll || !(param.isMipmap() == def.isMipmap())) {
            writer.writeTag(TextureTag.mipmap);
            writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeBool(param.isMipmap()));
            writer.endTag();
        }

        // Floats are compared with ==, so any difference, however small, causes the tag to be
        // written.
        if (forceAll || !(param.getAnisotropicDegree() == def.getAnisotropicDegree())) {
            writer.writeTag(TextureTag.anisotropicDegree);
            writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeFloat(param.getAnisotropicDegree()));
            writer.endTag();
        }

        if (forceAll || !(param.getMinFilter() == def.getMinFilter())) {
            writer.writeTag(TextureTag.minFilter);
            writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getMinFilter()));
            writer.endTag();
        }

        if (forceAll || !(param.getMagFilter() == def.getMagFilter())) {
            writer.writeTag(TextureTag.magFilter);
            writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getMagFilter()));
            writer.endTag();
        }

        if (forceAll || !(param.getWrapS() == def.getWrapS())) {
            writer.writeTag(TextureTag.wrapS);
            writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getWrapS()));
            writer.endTag();
        }

        if (forceAll || !(param.getWrapT() == def.getWrapT())) {
            writer.writeTag(TextureTag.wrapT);
            writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getWrapT()));
            writer.endTag();
        }

        if (forceAll || !(param.getWrapR() == def.getWrapR())) {
            writer.writeTag(TextureTag.wrapR);
            writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getWrapR()));
            writer.endTag();
        }

        // skipTarget is checked first, so it wins over forceAll.
        if (!skipTarget && (forceAll || !(param.getTarget() == def.getTarget()))) {
            writer.writeTag(TextureTag.target);
            writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getTarget()));
            writer.endTag();
        }

        if (forceAll || !(param.getNumChannelBits() == def.getNumChannelBits())) {
            writer.writeTag(TextureTag.numChannelBits);
            writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeInt(param.getNumChannelBits()));
            writer.endTag();
        }

        if (forceAll || !(param.getAlphaTestThreshold() == def.getAlphaTestThreshold())) {
            writer.writeTag(TextureTag.alphaTestThreshold);
            writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeInt(param.getAlphaTestThreshold()));
            writer.endTag();
        }

        if (forceAll || !(param.getCompression() == def.getCompression())) {
            writer.writeTag(TextureTag.compression);
            writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getCompression()));
            writer.endTag();

            // Swizzling is only considered inside the compression block: with forceAll false and
            // compression at its default, no swizzling tag is written even if swizzling differs
            // from its default.
            if (forceAll || !(param.getCompressionSwizzling() == def.getCompressionSwizzling())) {
                writer.writeTag(TextureTag.swizzling);
                writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getCompressionSwizzling()));
                writer.endTag();
            }
        }

        if (forceAll || !(param.getLodBias() == def.getLodBias())) {
            writer.writeTag(TextureTag.lodBias);
            writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeFloat(param.getLodBias()));
            writer.endTag();
        }
    }
}
