package com.ixledex.texture;

/**
 * Texture parameters.
 */

public final class TextureParam implements Cloneable {

    private static final int GL_NEAREST = 9728;
    private static final int GL_LINEAR = 9729;
    private static final int GL_REPEAT = 10497;
    private static final int GL_TEXTURE_2D = 3553;
    
    /**
     * This variable is used for 2D, 3D, and cube map textures to enable/disable mipmaps.
     */

    private boolean mipmap;

    /**
     * Anisotropic texture filtering  enhances the quality of textures on
     * surfaces that are at oblique viewing angles with respect to the camera.
     * GL_EXT_texture_filter_anisotropic texture extension.
     */

    private float anisotropicDegree;

    /**
     * GL_TEXTURE_MIN_FILTER
     */

    private int minFilter;

    /**
     * GL_TEXTURE_MAG_FILTER
     */

    private int magFilter;

    /**
     * GL_TEXTURE_WRAP_S
     */

    private int wrapS;

    /**
     * GL_TEXTURE_WRAP_T
     */

    private int wrapT;

    /**
     * GL_TEXTURE_WRAP_R
     */

    private int wrapR;

    /**
     * 2D (GL_TEXTURE_2D), 3D (GL_TEXTURE_3D), cube map (GL_TEXTURE_CUBE_MAP).
     */

    private int target;

    /**
     * Number of channel bits the texture must have.
     */

    private int numChannelBits;

    /**
     * Alpha test threshold used to choose the texture's RGB and alpha modes.
     */

    private int alphaTestThreshold;

    /**
     * Any possible value of {@code DdsFormat}.
     * @see Dds
     */

    private int compression;

    /**
     * Any possible values of {@code DdsSwizzling} for BGRA to RGBA swizzling.
     * @see Dds
     */

    private int compressionSwizzling;

    /**
     * The level-of-detail bias lets an application control the behavior of the level-of-detail
     * calculation part of the implementation of texture mapping.
     */

    private float lodBias;

    /**
     * Defaults give a non-mipmapped 2D texture with nearest minification, linear magnification and
     * repeat wrapping.
     */
    public TextureParam() {
        this(false, 1, GL_NEAREST, GL_LINEAR, GL_REPEAT, GL_REPEAT, GL_REPEAT, GL_TEXTURE_2D, -1, 5, 0, 0, 0);
    }

    /**
     * The argument order matches the fields. A new field must be added here, in clone and in set.
     */
    public TextureParam(final boolean mipmap, final float anisotropicDegree, final int minFilter, final int magFilter, final int wrapS, final int wrapT, final int wrapR, final int target, final int numChannelBits, final int alphaTestThreshold, final int compression, final int compressionSwizzling, final float lodBias) {
        this.mipmap = mipmap;
        this.anisotropicDegree = anisotropicDegree;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.wrapS = wrapS;
        this.wrapT = wrapT;
        this.wrapR = wrapR;
        this.target = target;
        this.numChannelBits = numChannelBits;
        this.alphaTestThreshold = alphaTestThreshold;
        this.compression = compression;
        this.compressionSwizzling = compressionSwizzling;
        this.lodBias = lodBias;
    }

    /**
     * Builds a copy field by field instead of calling super.clone, so every field must be listed
     * here.
     */
    @Override
    public final TextureParam clone() {
        return new TextureParam(this.mipmap, this.anisotropicDegree, this.minFilter, this.magFilter, this.wrapS, this.wrapT, this.wrapR, this.target,  this.numChannelBits, this.alphaTestThreshold, this.compression, this.compressionSwizzling, this.lodBias);
    }

    /**
     * Copies every field and returns this for chaining.
     */
    public final TextureParam set(final TextureParam param) {
        this.mipmap = param.mipmap;
        this.anisotropicDegree = param.anisotropicDegree;
        this.minFilter = param.minFilter;
        this.magFilter = param.magFilter;
        this.wrapS = param.wrapS;
        this.wrapT = param.wrapT;
        this.wrapR = param.wrapR;
        this.target = param.target;
        this.numChannelBits = param.numChannelBits;
        this.alphaTestThreshold = param.alphaTestThreshold;
        this.compression = param.compression;
        this.compressionSwizzling = param.compressionSwizzling;
        this.lodBias = param.lodBias;
        return this;
    }

    public final boolean isMipmap() {
        return this.mipmap;
    }

    /**
     * When true and the texture lacks some levels, TextureLoader generates them in hardware or in
     * software.
     */
    public final TextureParam setMipmap(final boolean mipmap) {
        this.mipmap = mipmap;
        return this;
    }

    public final float getAnisotropicDegree() {
        return this.anisotropicDegree;
    }

    /**
     * Sets the anisotropic texture filtering degree. When applied it is clamped
     * between 1 and the maximum anisotropy supported.
     */

    public final TextureParam setAnisotropicDegree(final float degree) {
        this.anisotropicDegree = degree;
        return this;
    }

    /**
     * GL_TEXTURE_MIN_FILTER
     */

    public final TextureParam setMinFilter(final int texFilter) {
        // A mipmap filter may be replaced by LINEAR when a compressed texture has only level 0 and
        // no hardware generation.
        this.minFilter = texFilter;
        return this;
    }

    public final int getMinFilter() {
        return this.minFilter;
    }

    /**
     * GL_TEXTURE_MAG_FILTER
     */

    public final TextureParam setMagFilter(final int texFilter) {
        this.magFilter = texFilter;
        return this;
    }

    public final int getMagFilter() {
        return this.magFilter;
    }

    /**
     * GL_TEXTURE_WRAP_S
     */

    public final TextureParam setWrapS(final int texWrap) {
        // Ignored for cube maps. Clamp modes may be swapped for a supported clamp mode when
        // applied.
        this.wrapS = texWrap;
        return this;
    }

    public final int getWrapS() {
        return this.wrapS;
    }

    /**
     * GL_TEXTURE_WRAP_T
     */

    public final TextureParam setWrapT(final int texWrap) {
        this.wrapT = texWrap;
        return this;
    }

    public final int getWrapT() {
        return this.wrapT;
    }

    /**
     * GL_TEXTURE_WRAP_R
     */

    public final TextureParam setWrapR(final int texWrap) {
        // Only applied to 3D targets.
        this.wrapR = texWrap;
        return this;
    }

    public final int getWrapR() {
        return this.wrapR;
    }

    /**
     * 2D (GL_TEXTURE_2D), 3D (GL_TEXTURE_3D), cube map (GL_TEXTURE_CUBE_MAP).
     */

    public final TextureParam setTarget(final int target) {
        // TextureLoader overwrites this on every load, so a value set before loading is replaced
        // by the actual target.
        this.target = target;
        return this;
    }

    public final int getTarget() {
        return this.target;
    }

    /**
     * Number of channel bits the texture must have.
     */

    public final TextureParam setNumChannelBits(final int n) {
        this.numChannelBits = n;
        return this;
    }

    public final int getNumChannelBits() {
        return this.numChannelBits;
    }

    /**
     * Alpha test threshold used to choose the texture's RGB and alpha modes.
     */

    public final TextureParam setAlphaTestThreshold(final int threshold) {
        // Used by loadTexture to pick the RGB and alpha modes from the first texture.
        this.alphaTestThreshold = threshold;
        return this;
    }

    public final int getAlphaTestThreshold() {
        return this.alphaTestThreshold;
    }

    /**
     * Gets the compression for use.
     * @see Dds
     */

    public final int getCompression() {
        return this.compression;
    }

    /**
     * Compress output texture if the compression is available and valid.
     * @see Dds
     */

    public final TextureParam setCompression(final int compression) {
        // Ignored for textures that are already compressed and in debug mode. On failure, the
        // uncompressed data is used.
        this.compression = compression;
        return this;
    }

    /**
     * Sets the compression bit swizzling to be used.
     * @see Dds
     */

    public final TextureParam setCompressionSwizzling(final int ddsSwizzling) {
        this.compressionSwizzling = ddsSwizzling;
        return this;
    }

    public final int getCompressionSwizzling() {
        return this.compressionSwizzling;
    }

    /**
     * The level-of-detail bias lets an application control the behavior of the level-of-detail
     * calculation part of the implementation of texture mapping.
     */

    public final float getLodBias() {
        return this.lodBias;
    }

    /**
     * Sets the level-of-detail bias. If 0.0 no level-of-detail bias is applied.
     */

    public final TextureParam setLodBias(final float lodBias) {
        // Only applied when the context supports texture LOD bias.
        this.lodBias = lodBias;
        return this;
    }

}
