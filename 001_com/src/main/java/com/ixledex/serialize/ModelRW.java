/*
 * Reads and writes model reader settings as a flat run of tags, each holding a single value
 * attribute. While parsing, a tag name is mapped to ModelTag, and parseTag converts the attribute
 * string for that tag and stores it in the one settings instance that get returns. writeModel goes
 * the other way and compares against a new ModelReaderSettings so that unchanged plain fields are
 * left out. Stream fields are written as their path and rebuilt on reading with new Stream(path).
 */
package com.ixledex.serialize;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.util.Objects;

/**
 * Fills one ModelReaderSettings from the tags nested in a model element. Each tag carries its
 * value in the Serializer.Attrib.value attribute; streams are written as their path.
 */
public final class ModelRW implements ITagParser<ModelRW.ModelTag, Serializer.Attrib> {
	public enum ModelTag {
		stream,
		format,
		animated,
		animation,
		animationAdditional,
		character,
		texture,
		texturePath,
		addPathInTextureFinder,
		lighting,
		lightingSmoothAngle;

		/**
		 * Returns null for an unknown or null name instead of throwing.
		 */
		public static ModelTag findTag(String name) {
			try {
				return valueOf(name);
			} catch (Throwable e) {
				return null;
			}
		}
	}

	private final ModelReaderSettings settings = new ModelReaderSettings();

	@Override
	public final ModelTag getTag(String name) {
		return ModelTag.findTag(name);
	}

	@Override
	public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
		// The only attribute enum is Serializer.Attrib, so the unchecked array has a single entry.
		return new Class[] { Serializer.Attrib.class };
	}

	@Override
	public final void parseTag(ModelTag tag, TagAttributes<ModelTag, Serializer.Attrib> attributes) {
		// Read once before the switch, since every tag carries its data in this attribute.
		String value = attributes.getAttribValueAsString(Serializer.Attrib.value);
		switch (tag) {
			case stream: settings.stream = new Stream(value); break;
			case format: settings.formatExt = value; break;
			case animated: settings.animated = ParserUtils.parseBool(value); break;
			case animation: settings.animationStream = new Stream(value); break;
			case animationAdditional: {
				// Each tag appends one stream to the array.
				Stream[] old = settings.animationAdditional;
				// The first tag starts from null: with two streams already stored, n is 2, the new
				// array holds 3, and the new stream goes to index 2.
				int n = old == null ? 0 : old.length;
				Stream[] streams = new Stream[n + 1];
				if (old != null) System.arraycopy(old, 0, streams, 0, n);
				streams[n] = new Stream(value);
				settings.animationAdditional = streams;
			} break;
			case character: settings.character = ParserUtils.parseBool(value); break;
			case texture: settings.textureStream = new Stream(value); break;
			case texturePath: settings.prependTexturePath = value; break;
			case addPathInTextureFinder: settings.addPathInTextureFinder = ParserUtils.parseBool(value); break;
			// Unlike findTag, an unknown lighting name is not turned into null here, so valueOf
			// throws.
			case lighting: settings.lighting = LightingMode.valueOf(value); break;
			case lightingSmoothAngle: settings.lightingSmoothAngle = ParserUtils.parseFloat(value); break;
		}
	}

	/**
	 * Model tags have no nested content and nothing is completed at the end, so these callbacks do
	 * nothing.
	 */
	@Override
	public final void parseTagContains(ModelTag tag, TagContains<ModelTag, Serializer.Attrib> content) {
	}

	@Override
	public final void parseTagEnd(ModelTag tag, TagAttributes<ModelTag, Serializer.Attrib> attributes) {
	}

	@Override
	public final void parseEnd() {
	}

	/**
	 * Returns the instance being filled, so later parseTag calls still change what callers hold.
	 */
	public final ModelReaderSettings get() {
		return settings;
	}

	/**
	 * Writes the settings that differ from a new ModelReaderSettings, or all of them with
	 * writeDefaultValues. Null values are never written.
	 */
	public static final void writeModel(ITagWriter writer, ModelReaderSettings settings, boolean writeDefaultValues) throws IOException {
		// Defaults are read from a new instance, so they follow whatever ModelReaderSettings sets
		// up.
		ModelReaderSettings def = new ModelReaderSettings();
		// Stream fields are written whenever they are non-null, whatever writeDefaultValues says.
		writeStream(writer, ModelTag.stream, settings.stream);
		if (writeDefaultValues || !Objects.equals(settings.formatExt, def.formatExt))
			write(writer, ModelTag.format, settings.formatExt);
		if (writeDefaultValues || settings.animated != def.animated)
			write(writer, ModelTag.animated, TagUtil.writeBool(settings.animated));
		writeStream(writer, ModelTag.animation, settings.animationStream);
		// One tag per element, in array order, so parsing appends them back in the same order;
		// null elements are skipped by writeStream.
		if (settings.animationAdditional != null)
			for (Stream s : settings.animationAdditional)
				writeStream(writer, ModelTag.animationAdditional, s);
		if (writeDefaultValues || settings.character != def.character)
			write(writer, ModelTag.character, TagUtil.writeBool(settings.character));
		writeStream(writer, ModelTag.texture, settings.textureStream);
		if (writeDefaultValues || !Objects.equals(settings.prependTexturePath, def.prependTexturePath))
			write(writer, ModelTag.texturePath, settings.prependTexturePath);
		if (writeDefaultValues || settings.addPathInTextureFinder != def.addPathInTextureFinder)
			write(writer, ModelTag.addPathInTextureFinder, TagUtil.writeBool(settings.addPathInTextureFinder));
		// A null lighting mode is skipped even with writeDefaultValues, as name would need an
		// instance.
		if (settings.lighting != null && (writeDefaultValues || settings.lighting != def.lighting))
			write(writer, ModelTag.lighting, settings.lighting.name());
		if (writeDefaultValues || settings.lightingSmoothAngle != def.lightingSmoothAngle)
			write(writer, ModelTag.lightingSmoothAngle, TagUtil.writeFloat(settings.lightingSmoothAngle));
	}

	private static final void writeStream(ITagWriter writer, ModelTag tag, Stream stream) throws IOException {
		if (stream != null) write(writer, tag, stream.getPath());
	}

	private static final void write(ITagWriter writer, ModelTag tag, String value) throws IOException {
		// Tags whose value is null are left out entirely, so reading back keeps the field's
		// default.
		if (value == null) return;
		writer.writeTag(tag);
		writer.writeTagAttribute(Serializer.Attrib.value, value);
		writer.endTag();
	}
}
