/*
 * Creates, refills and configures OpenGL texture objects from ITexture images. Every public load
 * or reload path goes through uploadTexture, which picks a 2D, 3D or cube-map target, creates or
 * reuses a texture name, binds it, applies sampler state from TextureParam, then uploads pixels
 * for each face through uploadTextureLevels. That method may first swap the image for a
 * compressed, uncompressed or widened copy, then uploads the stored levels, builds a power-of-two
 * mip chain on the CPU, or hands compressed data to uploadCompressedTexture. The target field of
 * TextureParam is shared mutable state: uploadTexture and uploadCubeFace overwrite it, and later
 * steps read it back.
 */
package com.ixledex.texture;

import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.texture.format.TextureByte;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Loads textures into video memory as OpenGL texture objects.
 */

public final class TextureLoader {

    /**
     * OpenGL enum values used by the calls below, kept as plain ints.
     */
    private static final int GL_TEXTURE_2D = 3553;
    private static final int GL_TEXTURE_3D = 32879;
    private static final int GL_TEXTURE_CUBE_MAP = 34067;
    private static final int GL_TEXTURE_CUBE_MAP_POSITIVE_X = 34069;
    private static final int GL_TEXTURE_CUBE_MAP_NEGATIVE_X = 34070;
    private static final int GL_TEXTURE_CUBE_MAP_POSITIVE_Y = 34071;
    private static final int GL_TEXTURE_CUBE_MAP_NEGATIVE_Y = 34072;
    private static final int GL_TEXTURE_CUBE_MAP_POSITIVE_Z = 34073;
    private static final int GL_TEXTURE_CUBE_MAP_NEGATIVE_Z = 34074;
    private static final int GL_NEAREST = 9728;
    private static final int GL_LINEAR = 9729;
    private static final int GL_LINEAR_MIPMAP_LINEAR = 9987;
    private static final int GL_CLAMP = 10496;
    private static final int GL_CLAMP_TO_EDGE = 33071;
    private static final int GL_CLAMP_TO_BORDER = 33069;
    private static final int GL_UNPACK_ALIGNMENT = 3317;
    private static final int GL_PACK_ALIGNMENT = 3333;
    private static final int GL_TEXTURE_WRAP_S = 10242;
    private static final int GL_TEXTURE_WRAP_T = 10243;
    private static final int GL_TEXTURE_WRAP_R = 32882;
    private static final int GL_TEXTURE_MAG_FILTER = 10240;
    private static final int GL_TEXTURE_MIN_FILTER = 10241;
    private static final int GL_TEXTURE_MAX_ANISOTROPY_EXT = 34046;
    private static final int GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT = 34047;
    private static final int GL_TEXTURE_FILTER_CONTROL = 34048;
    private static final int GL_TEXTURE_LOD_BIAS = 34049;
    private static final int GL_MAX_SAMPLES = 36183;

    // Cache slots in the GL context for queried limits.
    private static final int GLC_MAX_ANISOTROPY = 1;
    private static final int GLC_MAX_SAMPLES = 2;

    /**
     * When true, sampler filters are forced to linear and trilinear, compressed images are
     * decompressed, nothing is recompressed, hardware mip generation is skipped, and incomplete
     * mip chains are built on the CPU with each level filled by a flat colour.
     */
    private boolean debugMipmap;

    /**
     * Creates a texture ID with a OpenGL texture object.
     */

    public final TextureID loadTexture(final IGLApi hgla, final ITexture texture, final TextureParam param) {
        // Wraps the single image in a one-element array, so it loads as 2D or 3D, or as a cube map
        // if it holds six textures.
        return this.loadTexture(hgla, new ITexture[]{texture}, param);
    }

    /**
     * Creates a texture ID with a OpenGL texture object. The texture might be a 2D, 3D or a cube map, depending of the textures' type and target.
     */

    public final TextureID loadTexture(final IGLApi hgla, final ITexture[] textures, final TextureParam param) {
        // RGB and alpha modes are taken from the first image only, using the param's alpha test
        // threshold, so the other cube faces do not affect them. An empty array fails here with an
        // index exception, before uploadTexture's count check.
        return this.loadTexture(hgla, textures, param, textures[0].getRgbMode(param.getAlphaTestThreshold()), textures[0].getAlphaMode(param.getAlphaTestThreshold()));
    }

    /**
     * Creates a texture ID with a OpenGL texture object. The texture might be a 2D, 3D or a cube map, depending of the textures' type and target.
     */

    public final TextureID loadTexture(final IGLApi hgla, final ITexture[] textures, final TextureParam param, final TextureID.RgbMode rgbMode, final TextureID.AlphaMode alphaMode) {
        // Passing null as the existing ID makes uploadTexture generate a new texture name.
        return this.uploadTexture(hgla, textures, param, rgbMode, alphaMode, null);
    }

    /**
     * Shared by load and reload: a null textureId creates a new name, and a non-null one is
     * refilled in place. Returns the ID on success, or null when a needed extension is missing,
     * the name is not a texture after binding, or a face or level upload fails. On a failed upload
     * a freshly created name is deleted and a reused one is kept.
     */
    private final TextureID uploadTexture(final IGLApi hgla, final ITexture[] textures, final TextureParam param, final TextureID.RgbMode rgbMode, final TextureID.AlphaMode alphaMode, TextureID textureId) {
        final IGL igc = hgla.getGL();
        final int len = textures.length;
        // Only one image (2D, 3D, or one image holding six textures) or six separate cube faces
        // are accepted.
        if (len != 1 && len != 6) throw new IllegalArgumentException("Number of texture must be 1 or 6, found: " + textures.length);
        final ITexture texture = textures[0];

        // A cube map is chosen when six images are passed or when the first image itself holds six
        // textures. For example, a lone image with getNumTextures() == 6 becomes six faces read at
        // indices 0 to 5.
        final boolean isCubeMap = len == 6 || texture.getNumTextures() == 6;
        if (isCubeMap && !igc.isSupported(GLApiExt.textureCubeMap)) return null;

        // A depth above 1 means a volume texture. A cube map takes priority over 3D when both
        // conditions hold, as the target choice below shows.
        final boolean is3d = texture.getDepth() > 1;
        if (is3d && !igc.isSupported(GLApiExt.texture3D)) return null;

        final int target = isCubeMap ? GL_TEXTURE_CUBE_MAP : is3d ? GL_TEXTURE_3D : GL_TEXTURE_2D;
        // The chosen target is written into the caller's param, which applySamplerState and the
        // upload helpers read, so the caller's object is modified.
        param.setTarget(target);

        final boolean update = textureId != null;
        if (!update) {
            final int name = igc.glGenTexture();
            // A new ID records the source width, height and depth along with the given RGB and
            // alpha modes.
            textureId = new TextureID(null, name, target, texture.getWidth(), texture.getHeight(), texture.getDepth(), rgbMode, alphaMode);
        } else {
            // Reuse keeps the existing name and passes the new width and height to the ID. The
            // modes given to this method are read only when a new ID is created.
            textureId.set(textureId.getName(), texture.getWidth(), texture.getHeight());
        }
        // Binding must come before applySamplerState, because glPixelStore and glTexParameter act
        // on the currently bound object.
        igc.glBindTexture(target, textureId.id);
        applySamplerState(igc, param);

        // This check comes after binding because glIsTexture is true only for names that have been
        // bound at least once. A fresh name from glGenTexture qualifies only from this point.
        if (!isTexture(hgla, textureId)) return null;
        // The one-element array is an out-flag that the upload helpers set when any face or level
        // went up as compressed data.
        final boolean[] isCompressed = new boolean[] {false};
        final boolean validOperation;
        if (isCubeMap) {
            boolean facesOk = true;
            // With six images, face i comes from textures[i] read at index 0. Otherwise one image
            // supplies all six faces as its texture indices 0 to 5. Faces go in +X, -X, +Y, -Y,
            // +Z, -Z order, and the non-short-circuit &= still uploads the remaining faces after
            // one fails.
            if (len == 6) {
                facesOk &= this.uploadCubeFace(igc, textures[0], 0, param, textureId, GL_TEXTURE_CUBE_MAP_POSITIVE_X, isCompressed);
                facesOk &= this.uploadCubeFace(igc, textures[1], 0, param, textureId, GL_TEXTURE_CUBE_MAP_NEGATIVE_X, isCompressed);
                facesOk &= this.uploadCubeFace(igc, textures[2], 0, param, textureId, GL_TEXTURE_CUBE_MAP_POSITIVE_Y, isCompressed);
                facesOk &= this.uploadCubeFace(igc, textures[3], 0, param, textureId, GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, isCompressed);
                facesOk &= this.uploadCubeFace(igc, textures[4], 0, param, textureId, GL_TEXTURE_CUBE_MAP_POSITIVE_Z, isCompressed);
                facesOk &= this.uploadCubeFace(igc, textures[5], 0, param, textureId, GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, isCompressed);
            } else {
                facesOk &= this.uploadCubeFace(igc, texture, 0, param, textureId, GL_TEXTURE_CUBE_MAP_POSITIVE_X, isCompressed);
                facesOk &= this.uploadCubeFace(igc, texture, 1, param, textureId, GL_TEXTURE_CUBE_MAP_NEGATIVE_X, isCompressed);
                facesOk &= this.uploadCubeFace(igc, texture, 2, param, textureId, GL_TEXTURE_CUBE_MAP_POSITIVE_Y, isCompressed);
                facesOk &= this.uploadCubeFace(igc, texture, 3, param, textureId, GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, isCompressed);
                facesOk &= this.uploadCubeFace(igc, texture, 4, param, textureId, GL_TEXTURE_CUBE_MAP_POSITIVE_Z, isCompressed);
                facesOk &= this.uploadCubeFace(igc, texture, 5, param, textureId, GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, isCompressed);
            }
            // uploadCubeFace left the -Z face target in param. applyNonMipmapFilter below reads
            // param's target, so it must see the cube-map target, not a single face.
            param.setTarget(GL_TEXTURE_CUBE_MAP);
            validOperation = facesOk;
        } else {
            validOperation = this.uploadTextureLevels(igc, texture, 0, param, textureId, isCompressed);
        }

        // Hardware mip generation support is checked against the compressed-specific extension
        // when any data went up compressed.
        final boolean isHwMipmapSupported = isCompressed[0] ? igc.isSupported(GLApiExt.textureCompressedHwMipmap) : igc.isSupported(GLApiExt.textureHwMipmap);
        // Compares the image's stored level count with the maximum that TextureUtils gives for its
        // size.
        final boolean isFullLevelChain = TextureUtils.getMaximumMipmapLevels(texture) == texture.getNumLevels();
        // Compressed data with an incomplete chain and no hardware generation cannot get mipmaps.
        // The min filter must then drop to a non-mipmap mode, because GL treats a mipmap filter
        // over missing levels as incomplete.
        final boolean mandatoryMipmap = isCompressed[0] && !isFullLevelChain && !isHwMipmapSupported == true;

        if (!mandatoryMipmap && !this.debugMipmap) {
	        final boolean mipmap = param.isMipmap();
	        // Mipmaps are generated only when they are wanted, the stored chain is incomplete and
	        // the driver can do it. A full stored chain was already uploaded level by level.
	        if (mipmap && !isFullLevelChain && isHwMipmapSupported) {
	            igc.glBindTexture(target, textureId.id);
	            // glEnable of the target is issued only on the fixed pipeline, where texture
	            // targets have an enable state.
	            if (igc.isSupported(GLApiExt.fixedPipeline)) igc.glEnable(target);
	            igc.glGenerateMipmap(target);
	        }
        } else if (mandatoryMipmap) {
            applyNonMipmapFilter(igc, param);
        }
        // Unbinding keeps later GL calls from altering this texture.
        igc.glBindTexture(target, 0);
        if (validOperation) return textureId;
        // Only a name created by this call is deleted on failure. A reused ID stays with the
        // caller.
        if (!update) this.unloadTexture(hgla, textureId);
        return null;
    }

    /**
     * Reloads {@code texture} into the existing {@code textureId}.
     */

    public final boolean reloadTexture(final IGLApi hgla, final TextureID textureId, final ITexture texture, final TextureParam param) {
        return reloadTexture(hgla, textureId, new ITexture[] {texture}, param);
    }

    /**
     * Reloads {@code textures} into the existing {@code textureId}. Six textures, or one texture holding six,
     * are loaded as GL_TEXTURE_CUBE_MAP, 2D or 3D otherwise.
     */

    public final boolean reloadTexture(final IGLApi hgla, final TextureID textureId, final ITexture[] textures, final TextureParam param) {
        // Success is reported as a non-null result. The null modes are never read here because an
        // existing ID is passed.
        return this.uploadTexture(hgla, textures, param, null, null, textureId) != null;
    }

    /**
     * Updates the specified {@code textureId} texture internal state.
     */

    public final void loadTextureParams(final IGLApi hgla, final TextureID textureId, final TextureParam param) {
        final IGL igc = hgla.getGL();
        // Binding before and unbinding after lets glTexParameter reach this texture. Param's
        // target must match the ID's target, since applySamplerState uses param.getTarget() and
        // not the ID.
        textureId.bind(igc);
        applySamplerState(igc, param);
        textureId.unbind(igc);
    }

    /**
     * Texture parameters for the current texture object bound.
     */

    private final void applySamplerState(final IGL igc, final TextureParam param) {
    	// Requires the texture to be bound on param's target. Cube maps clamp to edge on every
    	// axis; other wrap modes are remapped below to what the driver supports.
    	final int target = param.getTarget();
        final boolean isCubeMap = target == GL_TEXTURE_CUBE_MAP;
        int wrapS = isCubeMap ? GL_CLAMP_TO_EDGE : param.getWrapS();
        int wrapT = isCubeMap ? GL_CLAMP_TO_EDGE : param.getWrapT();
        int wrapR = isCubeMap ? GL_CLAMP_TO_EDGE : param.getWrapR();
        // Three remaps run in order: CLAMP_TO_EDGE to CLAMP, then CLAMP_TO_BORDER to CLAMP, then
        // CLAMP to CLAMP_TO_EDGE. For example, a border request without border or plain-clamp
        // support ends as CLAMP_TO_EDGE. The order matters because the last step also catches
        // values produced by the first two.
        if (!igc.isSupported(GLApiExt.textureClampToEdge)) {
            wrapS = wrapS == GL_CLAMP_TO_EDGE ? GL_CLAMP : wrapS;
            wrapT = wrapT == GL_CLAMP_TO_EDGE ? GL_CLAMP : wrapT;
            wrapR = wrapR == GL_CLAMP_TO_EDGE ? GL_CLAMP : wrapR;
        }
        if (!igc.isSupported(GLApiExt.textureClampToBorder)) {
            wrapS = wrapS == GL_CLAMP_TO_BORDER ? GL_CLAMP : wrapS;
            wrapT = wrapT == GL_CLAMP_TO_BORDER ? GL_CLAMP : wrapT;
            wrapR = wrapR == GL_CLAMP_TO_BORDER ? GL_CLAMP : wrapR;
        }
        if (!igc.isSupported(GLApiExt.textureClamp)) {
            wrapS = wrapS == GL_CLAMP ? GL_CLAMP_TO_EDGE : wrapS;
            wrapT = wrapT == GL_CLAMP ? GL_CLAMP_TO_EDGE : wrapT;
            wrapR = wrapR == GL_CLAMP ? GL_CLAMP_TO_EDGE : wrapR;
        }
        int magFilter = param.getMagFilter();
		int minFilter = param.getMinFilter();
		// Debug mode overrides the caller's filters with linear magnification and trilinear
		// minification, so every coloured mip level can be sampled.
		if (this.debugMipmap) {
			magFilter = GL_LINEAR;
			minFilter = GL_LINEAR_MIPMAP_LINEAR;
		}
        // A byte alignment of 1 lets rows of any width be read without padding. For example, a
        // 3-channel row of 5 texels is 15 bytes, while the default alignment of 4 would expect 16.
        igc.glPixelStore(GL_UNPACK_ALIGNMENT, 1);
        igc.glPixelStore(GL_PACK_ALIGNMENT, 1);
        igc.glTexParameter(target, GL_TEXTURE_WRAP_S, wrapS);
        igc.glTexParameter(target, GL_TEXTURE_WRAP_T, wrapT);
        // The R wrap is set only for 3D targets, the only ones here that use a third coordinate.
        if (target == GL_TEXTURE_3D) igc.glTexParameter(target, GL_TEXTURE_WRAP_R, wrapR);

        igc.glTexParameter(target, GL_TEXTURE_MAG_FILTER, magFilter);
        igc.glTexParameter(target, GL_TEXTURE_MIN_FILTER, minFilter);

        if (igc.isSupported(GLApiExt.textureAnisotropic)) {
            // The requested degree is clamped to the range from 1 to the driver maximum. For
            // example, 16 on a driver reporting 8 becomes 8, and 0 becomes 1.
            igc.glTexParameter(target, GL_TEXTURE_MAX_ANISOTROPY_EXT, MathFunc.clamp(param.getAnisotropicDegree(), 1.0F, getMaxAnisotropy(igc)));
		}
        // The per-texture LOD bias is applied only when the driver supports that parameter.
        if (igc.isSupported(GLApiExt.textureParamLodBias)) igc.glTexParameter(target, GL_TEXTURE_LOD_BIAS, param.getLodBias());
    }

    /**
     * Replaces any mipmap min filter with GL_LINEAR on param's target. NEAREST and LINEAR already
     * ignore mip levels and are left as they are.
     */
    private static void applyNonMipmapFilter(final IGL igc, final TextureParam param) {
        final int minFilter = param.getMinFilter();
        if (minFilter != GL_NEAREST && minFilter != GL_LINEAR) {
            igc.glTexParameter(param.getTarget(), GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        }
    }

    private final boolean uploadCubeFace(final IGL igc, final ITexture texture, final int textureIndex, final TextureParam param, final TextureID textureId, final int target, final boolean[] isCompressed) {
        // Points param at the face target so uploadTextureLevels uploads to this face. The target
        // stays changed after return.
        param.setTarget(target);
        final boolean ok = this.uploadTextureLevels(igc, texture, textureIndex, param, textureId, isCompressed);
        return ok;
    }

    /**
     * Uploads one image or face to param's current target and returns false only for a null image.
     * prepareTexture may first compress or decompress it, and compressed results go to
     * uploadCompressedTexture. Otherwise the stored levels are uploaded, or a CPU mip chain is
     * built.
     */
    private boolean uploadTextureLevels(final IGL igc, final ITexture texture, final int textureIndex, final TextureParam param, final TextureID textureId, final boolean[] isCompressed) {
        if (texture == null) return false;
        final ITexture texture2 = this.prepareTexture(igc, texture, param, textureIndex);
        // If the prepared image holds fewer textures, the index is clamped to its last one. For
        // example, index 3 on a one-texture image reads index 0.
        final int textureIndex2 = MathFunc.min(textureIndex, texture2.getNumTextures() - 1);
        final boolean isCompressedTexture = texture2 instanceof ITextureCompressed;

        if (isCompressedTexture) {
            // Sets the shared out-flag so uploadTexture checks compressed hardware mip support.
            isCompressed[0] = true;
            return uploadCompressedTexture(igc, (ITextureCompressed)texture2, textureIndex2, param, textureId);
        }

        ITexture texture3;
        // The image is kept as it is when luminance-alpha is supported or it already has three or
        // more channels. Otherwise it is copied into a byte image of 3 channels, or 4 with alpha,
        // so a one-channel grey image uploads as RGB.
        if (igc.isSupported(GLApiExt.textureLuminanceAlpha) || texture2.getNumChannels() > 2) {
            texture3 = texture2;
        } else {
            final boolean hasAlpha = texture2.hasAlpha();
			final int numChannels = hasAlpha ? 4 : 3;
            texture3 = new TextureByte(numChannels, texture2.getWidth(), texture2.getHeight(), texture2.getDepth(), hasAlpha, texture2.getNumTextures(), texture2.getNumLevels());
            TextureUtils.copy(texture3, texture2);
        }
        final int numLevels = texture3.getNumLevels();
        // Only a full stored chain has its levels uploaded one by one below.
        final boolean isFullLevelChain = numLevels == TextureUtils.getMaximumMipmapLevels(texture3);

        // The CPU path is taken in debug mode, or when mipmaps are wanted and the driver cannot
        // generate them. With a full stored chain, the normal loop below uploads all levels
        // instead.
        if (this.debugMipmap || param.isMipmap() && !igc.isSupported(GLApiExt.textureHwMipmap)) {
            if (!isFullLevelChain) {
                // The pooled buffer used by the CPU mip chain is taken between this push and the
                // pop.
                BufferPool.push();
                uploadPotMipChain(igc, texture3, textureIndex2, param, textureId);
                BufferPool.pop();
                return true;
            }
        }

        int srcWidth = texture3.getWidth();
        int srcHeight = texture3.getHeight();
        int srcDepth = texture3.getDepth();
        int dstWidth = srcWidth;
        int dstHeight = srcHeight;
        int dstDepth = srcDepth;
        // True when width, height and depth are all powers of two. Only when this is false and the
        // driver lacks non-power-of-two support are the target sizes changed.
        final boolean npotTexture = MathFunc.isPowerOfTwo(dstWidth) && MathFunc.isPowerOfTwo(dstHeight) && MathFunc.isPowerOfTwo(dstDepth);
        if (!npotTexture && !igc.isSupported(GLApiExt.textureNpod)) {
            dstWidth = MathFunc.nearestPowerOfTwo(srcWidth);
            dstHeight = MathFunc.nearestPowerOfTwo(srcHeight);
            dstDepth = MathFunc.nearestPowerOfTwo(srcDepth);
        }
        final int target = param.getTarget();

        int levelIndex = 0;
        int dataSize = 0;
        int glInternalFormat = 0;
        // All stored levels are uploaded only for a full chain. Otherwise just level 0 goes up,
        // and any wanted mipmaps come from glGenerateMipmap in uploadTexture.
        final int numberOfLevels = isFullLevelChain ? numLevels : 1;
        for (int level = 0; level < numberOfLevels; ++level) {
            // A level is resized only when its target size differs from its source size. The
            // resized copy holds just that level as texture 0, level 0, so the read index and
            // level switch to 0.
            final boolean resized = dstWidth != srcWidth || dstHeight != srcHeight || dstDepth != srcDepth;
            final ITexture textureAtLevel = resized ? TextureUtils.resize(texture3, textureIndex2, level, dstWidth, dstHeight, dstDepth) : texture3;
            final int readIndex = resized ? 0 : textureIndex2;
            final int readLevel = resized ? 0 : levelIndex;

            glInternalFormat = textureAtLevel.getInternalFormat(igc, param.getNumChannelBits());
            final int sizeInBytes = textureAtLevel.getSizeInBytes(readLevel);
            // dataSize totals the bytes uploaded for each level and is stored on the ID after the
            // loop.
            dataSize += sizeInBytes;

            BufferPool.push();
            // The buffer is sized for this level and released by the pop after the upload.
            final ByteBuffer data = BufferPool.useByteBuffer(sizeInBytes);
            textureAtLevel.getRaw(readIndex, readLevel, data);
            if (target == GL_TEXTURE_3D) {
                igc.glTexImage3D(target, levelIndex, glInternalFormat, dstWidth, dstHeight, dstDepth, 0, textureAtLevel.getFormat(), textureAtLevel.getDataType(), data);
            } else {
                igc.glTexImage2D(target, levelIndex, glInternalFormat, dstWidth, dstHeight, 0, textureAtLevel.getFormat(), textureAtLevel.getDataType(), data);
            }
            BufferPool.pop();

            levelIndex++;
            // Source and target sizes both halve each level, with a floor of 1. For example, a
            // 100-wide image sent at 128 gives 100/128, 50/64, 25/32, 12/16, and so on.
            dstWidth = MathFunc.max(dstWidth / 2, 1);
            dstHeight = MathFunc.max(dstHeight / 2, 1);
            dstDepth = MathFunc.max(dstDepth / 2, 1);
            srcWidth = MathFunc.max(srcWidth / 2, 1);
            srcHeight = MathFunc.max(srcHeight / 2, 1);
            srcDepth = MathFunc.max(srcDepth / 2, 1);
        }
        // Records the last level's internal format and the byte total on the ID.
        textureId.setFormatAndSize(glInternalFormat, dataSize);
        return true;
    }

    /**
     * Builds and uploads a full mip chain on the CPU. Level 0 is the image resized to power-of-two
     * sizes, and each later level is resized from the previous one until 1x1x1. Format, internal
     * format and data type are taken once from level 0 and reused for every level. In debug mode a
     * one-level byte copy is used and each level's data is replaced by a flat colour.
     */
    private final void uploadPotMipChain(final IGL igc, final ITexture textureSrc, final int textureIndex, final TextureParam param, final TextureID textureId) {
        final int target = param.getTarget();

        ITexture prevTexture;
        if (this.debugMipmap) {
            final ITexture texture = prevTexture = new TextureByte(textureSrc.getNumChannels(), textureSrc.getWidth(), textureSrc.getHeight(), textureSrc.getDepth(), textureSrc.hasAlpha(), textureSrc.getNumTextures(), 1);
            TextureUtils.copy(texture, textureSrc);
        } else {
            prevTexture = textureSrc;
        }
        final int glFormat = prevTexture.getFormat();
        final int glInternalFormat = prevTexture.getInternalFormat(igc, param.getNumChannelBits());
        final int glDataType = prevTexture.getDataType();
        final int pixelSize = prevTexture.getNumChannels();
        int prevTextureIndex;
        ITexture tempTexture = null;
        final int srcWidth = prevTexture.getWidth();
        final int srcHeight = prevTexture.getHeight();
        final int srcDepth = prevTexture.getDepth();
        int dstWidth = MathFunc.nearestPowerOfTwo(srcWidth);
        int dstHeight = MathFunc.nearestPowerOfTwo(srcHeight);
        int dstDepth = MathFunc.nearestPowerOfTwo(srcDepth);

        // The image is resized only when a dimension differs from its nearest power of two. The
        // resized copy is read at index 0.
        if (dstWidth != srcWidth || dstHeight != srcHeight || dstDepth != srcDepth) {
            tempTexture = TextureUtils.resize(prevTexture, textureIndex, 0, dstWidth, dstHeight, dstDepth);
            prevTextureIndex = 0;
            prevTexture = tempTexture;
        } else {
            prevTextureIndex = textureIndex;
        }

        // One buffer sized for level 0 is reused for every level, with its limit reset each pass
        // to the current level's size. The caller's push and pop scope it.
        final ByteBuffer data = BufferPool.useByteBuffer(prevTexture.getSizeInBytes(0));
        int dataSize = 0;
        int level = 0;

        while (true) {
            data.limit(prevTexture.getSizeInBytes(0));
            if (this.debugMipmap) {
                final byte[] color;
                switch(level) {
                    // Each level gets one flat colour: one for level 0, another for level 1 and a
                    // third for all deeper levels. Only the first pixelSize bytes are written per
                    // texel, so a 3-channel image takes the first three bytes.
                    case 0: color = new byte[] {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff}; break;
                    case 1: color = new byte[] {(byte)0x0, (byte)0xff, (byte)0x0, (byte)0xff}; break;
                    default: color = new byte[] {(byte)0xff, (byte)0x0, (byte)0x0, (byte)0xff}; break;
                }
                for (int y = 0; y < dstHeight; y++) {
                    for (int x = 0; x < dstWidth; x++) {
                        data.put(color, 0, pixelSize);
                    }
                }
                // Rewind sets the position back to 0 but keeps the limit, so remaining() and the
                // upload see the whole written span.
                data.rewind();
            } else {
                prevTexture.getRaw(prevTextureIndex, 0, data);
            }
            // dataSize totals each level's byte count for the ID.
            dataSize += data.remaining();
            if (target == GL_TEXTURE_3D) {
                igc.glTexImage3D(target, level, glInternalFormat, dstWidth, dstHeight, dstDepth, 0, glFormat, glDataType, data);
            } else {
                igc.glTexImage2D(target, level, glInternalFormat, dstWidth, dstHeight, 0, glFormat, glDataType, data);
            }

            // The last level of the mipmapping chain has one texel width and height.
            if (dstWidth == 1 && dstHeight == 1 && dstDepth == 1) break;

            // Each level halves every dimension, with a floor of 1, and is resized from the
            // previous level. For example, 8x2 goes to 4x1, then 2x1, then 1x1, giving four
            // levels.
            dstWidth = MathFunc.max(dstWidth / 2, 1);
            dstHeight = MathFunc.max(dstHeight / 2, 1);
            dstDepth = MathFunc.max(dstDepth / 2, 1);
            tempTexture = TextureUtils.resize(prevTexture, prevTextureIndex, 0, dstWidth, dstHeight, dstDepth);
            prevTexture = tempTexture;
            prevTextureIndex = 0;
            level++;
        }
        textureId.setFormatAndSize(glInternalFormat, dataSize);
    }

    /**
     * Uploads stored compressed levels with glCompressedTexImage2D to param's current target: all
     * of them when the chain is full, otherwise only level 0. Width and height halve per level
     * with a floor of 1, and each upload gets the byte size that the image reports for that level.
     */
    private static boolean uploadCompressedTexture(final IGL igc, final ITextureCompressed texture, final int textureIndex, final TextureParam param, final TextureID textureId) {
        int dataSize = 0;
        int width = texture.getWidth();
        int height = texture.getHeight();
        int depth = texture.getDepth();
        int levelIndex = 0;
        final int glInternalFormat = texture.getInternalFormat(igc, param.getNumChannelBits());
        BufferPool.push();
        // One buffer sized for level 0 is reused, with its limit set to each level's size before
        // reading.
        final ByteBuffer textureData = BufferPool.useByteBuffer(texture.getSizeInBytes(0));
        final boolean available = TextureUtils.getMaximumMipmapLevels(texture) == texture.getNumLevels();
        final int numLevels = available ? texture.getNumLevels() : 1;

        for (int level = 0; level < numLevels; level++) {
            final int size = texture.getSizeInBytes(level);
            textureData.limit(size);
            texture.getRaw(textureIndex, level, textureData);
            dataSize += size;
            igc.glCompressedTexImage2D(param.getTarget(), levelIndex, glInternalFormat, width, height, 0, size, textureData);
            levelIndex += 1;
            width = MathFunc.max(width / 2, 1);
            height = MathFunc.max(height / 2, 1);
            depth = MathFunc.max(depth / 2, 1);
        }
        BufferPool.pop();
        textureId.setFormatAndSize(glInternalFormat, dataSize);
        return true;
    }

    /**
     * Deletes the OpenGL texture object of {@code textureId}, if it exists.
     */

    public final void unloadTexture(final IGLApi hgla, final TextureID textureId) {
        // The name is deleted only if GL still reports it as a texture. A null ID is skipped
        // because isTexture returns false.
        if (this.isTexture(hgla, textureId)) {
            final IGL igc = hgla.getGL();
            igc.glDeleteTexture(textureId.id);
        }
    }

    /**
     * Null-safe check of whether the ID's name is a live GL texture.
     */
    public final boolean isTexture(final IGLApi hgla, final TextureID textureId) {
        if (textureId == null) return false;
        final IGL igc = hgla.getGL();
        return igc.glIsTexture(textureId.id) ? true : false;
    }

    /**
     * Maps the image's compression format to the extension it needs. DXT formats need S3TC, ATI1
     * needs RGTC or LATC, ATI2 needs shader support plus RGTC, LATC or 3DC, and ETC1 needs its own
     * extension. Float formats need float textures, uncompressed data always passes, and any other
     * format reports false.
     */
    private static boolean isFormatSupported(final IGL igc, final ITexture texture) {
        boolean isSupported = false;
        final boolean isCompression = igc.isSupported(GLApiExt.textureCompressedS3tc);
        final boolean isCompressedRgtc = igc.isSupported(GLApiExt.textureCompressedRgtc) || igc.isSupported(GLApiExt.textureCompressedLatc);
        final boolean isCompressed3dc = igc.isSupported(GLApiExt.shader) && (isCompressedRgtc || igc.isSupported(GLApiExt.textureCompressed3dc));
        final boolean isCompressedETC1Koronos = igc.isSupported(GLApiExt.textureCompressedEtc1);

        switch(TextureUtils.getFormat(texture)) {
            case DXT1: isSupported = isCompression; break;
            case DXT3: isSupported = isCompression; break;
            case DXT5: isSupported = isCompression; break;
            case ATI1: isSupported = isCompressedRgtc; break;
            case ATI2: isSupported = isCompressed3dc; break;
            case ETC1: isSupported = isCompressedETC1Koronos; break;
            case NoCompression: isSupported = true; break;
            case R32F: isSupported = igc.isSupported(GLApiExt.textureFloat); break;
            case RG32F: isSupported = igc.isSupported(GLApiExt.textureFloat); break;
            case RGBA32F: isSupported = igc.isSupported(GLApiExt.textureFloat); break;
            case R16F: isSupported = igc.isSupported(GLApiExt.textureFloat); break;
            case RG16F: isSupported = igc.isSupported(GLApiExt.textureFloat); break;
            case RGBA16F: isSupported = igc.isSupported(GLApiExt.textureFloat); break;
        }
        return isSupported;
    }

    /**
     * Returns the image to upload. Compressed images the driver cannot read, or any compressed
     * image in debug mode, are uncompressed at the given texture index and level 0. Uncompressed
     * images are compressed to param's requested DDS format when compression and that format are
     * supported, and the original is kept if compression returns null.
     */
    private final ITexture prepareTexture(final IGL igc, final ITexture textureSrc, final TextureParam param, final int textureIndex) {
        if (textureSrc == null) return textureSrc;
        ITexture texture = textureSrc;

        if (texture instanceof ITextureCompressed) {
            final ITextureCompressed textureCompressed = (ITextureCompressed)texture;
            final boolean isSupported = isFormatSupported(igc, textureCompressed);
            if (!isSupported || this.debugMipmap) {
                Log.printf("Uncompressing texture: %s\n", texture.getClass().getSimpleName());
                texture = TextureUtils.uncompress(textureCompressed, textureIndex, 0);
            }
        } else {
            if (igc.isSupported(GLApiExt.textureCompressed) && !this.debugMipmap) {
                final Dds.DdsFormat ddsFormat = Dds.DdsFormat.get(param.getCompression());
                if (ddsFormat != Dds.DdsFormat.NoCompression) {
                    final boolean isCompressionS3tc = igc.isSupported(GLApiExt.textureCompressedS3tc);
                    final boolean isCompressedRgtc = igc.isSupported(GLApiExt.textureCompressedRgtc) || igc.isSupported(GLApiExt.textureCompressedLatc);
                    final boolean isCompressed3dc = igc.isSupported(GLApiExt.shader) && (isCompressedRgtc || igc.isSupported(GLApiExt.textureCompressed3dc));
                    final boolean isCompressedEtc1Koronos = igc.isSupported(GLApiExt.textureCompressedEtc1);
                    boolean isCompressionAvailable = false;
                    switch(ddsFormat) {
                        case DXT1: isCompressionAvailable = isCompressionS3tc; break;
                        case DXT3: isCompressionAvailable = isCompressionS3tc; break;
                        case DXT5: isCompressionAvailable = isCompressionS3tc; break;
                        case ATI1: isCompressionAvailable = isCompressedRgtc; break;
                        case ATI2: isCompressionAvailable = isCompressed3dc; break;
                        case ETC1: isCompressionAvailable = isCompressedEtc1Koronos; break;
                    }
                    // compress
                    if (isCompressionAvailable) {
                        Log.println("Compressing texture.");
                        //@off
                        final boolean linearRgb = false;
                        final ITextureCompressed textureCompressed = Dds.compress(
                            texture, 
                            ddsFormat, 
                            Dds.DdsSwizzling.get(param.getCompressionSwizzling()),
                            linearRgb
                        );
                        //@on
                        if (textureCompressed != null) {
                            texture = textureCompressed; // Replace.
                        } else {
                            Log.println("Fail to compress texture.");
                        }
                    }
                }
            }
        }
        return texture;
    }

    /**
     * Returns 1 without the anisotropic extension. Otherwise it returns the driver maximum, never
     * below 1, queried on the first call and then read from the GLc cache.
     */
    public static float getMaxAnisotropy(final IGL igc) {
        float maxAnistropy = 1;
        if (igc.isSupported(GLApiExt.textureAnisotropic)) {
            final GLc igcg = igc.getGLc();
            Float anisotropy = (Float) igcg.getObjectByType(GLC_MAX_ANISOTROPY);
            if (anisotropy == null) {
                final FloatBuffer buffer = BufferPool.useFloatBuffer(1 << 4);
                igc.glGetFloat(GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, buffer);
                anisotropy = buffer.get(0);
                igcg.setObjectByType(GLC_MAX_ANISOTROPY, anisotropy);
            }
            maxAnistropy = MathFunc.max(1.0F, anisotropy.floatValue());
        }
        return maxAnistropy;
    }

    /**
     * Returns 1 without multisample support. Otherwise it returns the driver's sample limit, never
     * below 1, queried on the first call and then read from the GLc cache.
     */
    public static int getMaxSamples(final IGL igc) {
        int maxSamples = 1;
        if (igc.isSupported(GLApiExt.targetMultisample)) {
            final GLc igcg = igc.getGLc();
            Integer samples = (Integer) igcg.getObjectByType(GLC_MAX_SAMPLES);
            if (samples == null) {
                samples = igc.glGetInteger(GL_MAX_SAMPLES);
                igcg.setObjectByType(GLC_MAX_SAMPLES, samples);
            }
            maxSamples = MathFunc.max(1, samples.intValue());
        }
        return maxSamples;
    }

    /**
     * Sets a texture-environment LOD bias, separate from the per-texture GL_TEXTURE_LOD_BIAS that
     * applySamplerState sets, and only when textureLodBias is supported.
     */
    public final void loadMipmapLodBias(final IGL igc, final float lodBias) {
        if (igc.isSupported(GLApiExt.textureLodBias)) {
            igc.glTexEnv(GL_TEXTURE_FILTER_CONTROL, GL_TEXTURE_LOD_BIAS, lodBias);
        }
    }

    public TextureLoader() {
        this.debugMipmap = false;
    }

    /**
     * Affects later loads and sampler updates only; textures already uploaded keep their data.
     */
    public final void setDebugMipmap(final boolean debugMipmap) {
        this.debugMipmap = debugMipmap;
    }

}
