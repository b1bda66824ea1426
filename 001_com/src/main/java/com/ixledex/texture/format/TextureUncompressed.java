/*
 * Base for uncompressed textures that keeps all sub-textures and mip levels in one byte array.
 * Offsets and sizes are derived from the dimensions and the subclass's texelSize. RGB and alpha
 * channel modes are computed lazily from level 0 and cached. Subclasses read and write texels
 * through index.
 */
package com.ixledex.texture.format;

import com.ixledex.math.MathFunc;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;

import java.nio.ByteBuffer;

/**
 * Uncompressed texels of texelSize() bytes in one byte array, laid out as in TextureByte.
 */
public abstract class TextureUncompressed implements ITexture {

	protected final int numChannels, width, height, depth, numTextures, numLevels;

	protected final boolean alpha;

	protected final byte[] pixels;

	protected TextureID.RgbMode rgbChannelMode;

	protected TextureID.AlphaMode alphaChannelMode;

	TextureUncompressed(int numChannels, int width, int height, int depth, boolean hasAlpha, int numTextures, int numLevels, byte[] pixels) {
		if (numChannels <= 0 || numChannels > 4) {
			throw new IllegalArgumentException("Invalid number of channels: " + numChannels);
		}
		this.numChannels = numChannels;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.alpha = hasAlpha;
		this.numTextures = numTextures;
		// At least one level is always assumed, so offsets and loops cover level 0 even when 0 is
		// passed.
		this.numLevels = MathFunc.max(numLevels, 1);
		this.pixels = pixels;
	}

	@Override
	public abstract ITexture clone();

	/** Bytes of one texel. */
	protected abstract int texelSize();

	@Override
	public final int getNumTextures() {
		return numTextures;
	}

	@Override
	public final int getNumChannels() {
		return numChannels;
	}

	@Override
	public final int getWidth() {
		return width;
	}

	@Override
	public final int getHeight() {
		return height;
	}

	@Override
	public final int getDepth() {
		return depth;
	}

	@Override
	public final int getNumLevels() {
		return numLevels;
	}

	@Override
	public final boolean hasAlpha() {
		return alpha;
	}

	@Override
	public final int getLevelWidth(int level) {
		// Halves per level with a floor of 1; e.g. width 5 at level 2 gives 1.
		return MathFunc.max(width >> level, 1);
	}

	@Override
	public final int getLevelHeight(int level) {
		return MathFunc.max(height >> level, 1);
	}

	@Override
	public final int getLevelDepth(int level) {
		return MathFunc.max(depth >> level, 1);
	}

	@Override
	public final int getSizeInBytes(int level) {
		return getLevelWidth(level) * getLevelHeight(level) * getLevelDepth(level) * texelSize();
	}

	@Override
	public final int getOffsetInBytes(int texture, int level) {
		// Whole chains of earlier sub-textures come first; e.g. 4x4x1, texelSize 4, 3 levels gives
		// a chain of 84 bytes, so texture 1 level 2 starts at 84 + 64 + 16 = 164.
		int offset = texture * TextureByte.size(texelSize(), width, height, depth, 1, numLevels);
		for (int l = 0; l < level; l++) {
			offset += getSizeInBytes(l);
		}
		return offset;
	}

	final int index(int texture, int level, int x, int y, int z) {
		final int w = getLevelWidth(level);
		// Slices are stored one after another, rows within a slice, texels within a row.
		return getOffsetInBytes(texture, level) + ((z * getLevelHeight(level) + y) * w + x) * texelSize();
	}

	@Override
	public final void getRaw(int texture, int level, ByteBuffer storage) {
		final int pos = storage.position();
		storage.put(pixels, getOffsetInBytes(texture, level), getSizeInBytes(level));
		// The relative put advances the buffer; restoring the position leaves the copied level
		// ready to read from where it began.
		storage.position(pos);
	}

	@Override
	public final void getRaw(int texture, int level, byte[] storage) {
		System.arraycopy(pixels, getOffsetInBytes(texture, level), storage, 0, getSizeInBytes(level));
	}

	/**
	 * Returns the backing array itself.
	 */
	@Override
	public final byte[] getRaw() {
		return pixels;
	}

	@Override
	public final TextureID.RgbMode getRgbMode(int alphaTestThreshold) {
		// Computed once from the first threshold given; later thresholds are ignored until
		// setChannelMode resets the value, for example to null.
		if (rgbChannelMode == null) {
			rgbChannelMode = TextureByte.getRgbChannelMode(this, alphaTestThreshold);
		}
		return rgbChannelMode;
	}

	@Override
	public final TextureID.AlphaMode getAlphaMode(int alphaTestThreshold) {
		if (alphaChannelMode == null) {
			alphaChannelMode = TextureByte.getAlphaChannelMode(this, alphaTestThreshold);
		}
		return alphaChannelMode;
	}

	@Override
	public final void setChannelMode(TextureID.RgbMode rgbMode, TextureID.AlphaMode alphaMode) {
		rgbChannelMode = rgbMode;
		alphaChannelMode = alphaMode;
	}
}
