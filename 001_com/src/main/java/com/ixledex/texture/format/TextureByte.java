package com.ixledex.texture.format;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;

/**
 * Uncompressed texture of 1 to 4 unsigned byte channels per texel: 1 is luminance (alpha when
 * created with hasAlpha), 2 luminance and alpha, 3 RGB, 4 RGBA. Sub-textures follow one another,
 * each as its full mip chain, levels stored row by row and slice by slice.
 */
public class TextureByte extends TextureUncompressed {

	/**
	 * Bytes for numTextures chains of numLevels levels each.
	 */
	public static int size(int numChannels, int width, int height, int depth, int numTextures, int numLevels) {
		int size = 0;
		for (int level = 0; level < numLevels; level++) {
			size += width * height * depth * numChannels;
			width = MathFunc.max(width / 2, 1);
			height = MathFunc.max(height / 2, 1);
			depth = MathFunc.max(depth / 2, 1);
		}
		return size * numTextures;
	}

	public TextureByte(int numChannels, int width, int height, int depth) {
		this(numChannels, width, height, depth, numChannels == 2 || numChannels == 4, 1, 1);
	}

	public TextureByte(int numChannels, int width, int height, int depth, byte[] pixels) {
		this(numChannels, width, height, depth, numChannels == 2 || numChannels == 4, 1, 1, pixels);
	}

	public TextureByte(int numChannels, int width, int height, int depth, boolean hasAlpha, int numTextures, int numLevels) {
		this(numChannels, width, height, depth, hasAlpha, numTextures, numLevels,
				new byte[size(numChannels, width, height, depth, numTextures, numLevels)]);
	}

	public TextureByte(int numChannels, int width, int height, int depth, boolean hasAlpha, int numTextures, int numLevels, byte[] pixels) {
		super(numChannels, width, height, depth, hasAlpha, numTextures, numLevels, pixels);
		if (width <= 0 || height <= 0 || depth <= 0) {
			throw new IllegalArgumentException("Invalid size: " + width + "x" + height + "x" + depth);
		}
	}

	@Override
	public TextureByte clone() {
		final TextureByte copy = new TextureByte(numChannels, width, height, depth, alpha, numTextures, numLevels, pixels.clone());
		copy.setChannelMode(rgbChannelMode, alphaChannelMode);
		return copy;
	}

	@Override
	protected final int texelSize() {
		return numChannels;
	}

	@Override
	public void flip(boolean flipX, boolean flipY) {
		final byte[] tmp = new byte[numChannels];
		for (int t = 0; t < numTextures; t++) {
			for (int l = 0; l < numLevels; l++) {
				final int w = getLevelWidth(l), h = getLevelHeight(l), d = getLevelDepth(l);
				for (int z = 0; z < d; z++) {
					if (flipY) {
						for (int y = 0; y < h / 2; y++) {
							for (int x = 0; x < w; x++) {
								swap(index(t, l, x, y, z), index(t, l, x, h - 1 - y, z), tmp);
							}
						}
					}
					if (flipX) {
						for (int y = 0; y < h; y++) {
							for (int x = 0; x < w / 2; x++) {
								swap(index(t, l, x, y, z), index(t, l, w - 1 - x, y, z), tmp);
							}
						}
					}
				}
			}
		}
	}

	private void swap(int a, int b, byte[] tmp) {
		System.arraycopy(pixels, a, tmp, 0, numChannels);
		System.arraycopy(pixels, b, pixels, a, numChannels);
		System.arraycopy(tmp, 0, pixels, b, numChannels);
	}

	@Override
	public final int getDataType() {
		return 5121; // GL_UNSIGNED_BYTE
	}

	@Override
	public final int getFormat() {
		switch (numChannels) {
			case 1:
				return alpha ? 0x1906 : 0x1909; // GL_ALPHA : GL_LUMINANCE
			case 2:
				return 0x190A; // GL_LUMINANCE_ALPHA
			case 3:
				return 0x1907; // GL_RGB
			default:
				return 0x1908; // GL_RGBA
		}
	}

	@Override
	public int getInternalFormat(IGL gl, int numChannelBits) {
		return getFormat();
	}

	/**
	 * Luminance is copied to red, green and blue; without an alpha channel alpha is 255.
	 */
	@Override
	public final int getColor(int texture, int level, int x, int y, int z) {
		final int i = index(texture, level, x, y, z);
		final int c0 = pixels[i] & 0xFF;
		switch (numChannels) {
			case 1:
				return alpha ? (c0 << 24) | 0xFFFFFF : 0xFF000000 | (c0 << 16) | (c0 << 8) | c0;
			case 2:
				return ((pixels[i + 1] & 0xFF) << 24) | (c0 << 16) | (c0 << 8) | c0;
			case 3:
				return 0xFF000000 | ((pixels[i + 2] & 0xFF) << 16) | ((pixels[i + 1] & 0xFF) << 8) | c0;
			default:
				return ((pixels[i + 3] & 0xFF) << 24) | ((pixels[i + 2] & 0xFF) << 16) | ((pixels[i + 1] & 0xFF) << 8) | c0;
		}
	}

	/**
	 * Raw channel of the texel, not the channel of the packed color.
	 */
	@Override
	public final byte getChannel(int texture, int level, int channel, int x, int y, int z) {
		return pixels[index(texture, level, x, y, z) + channel];
	}

	/**
	 * One and two channels keep red as luminance (alpha alone for a 1-channel alpha texture).
	 */
	@Override
	public final void setColor(int texture, int level, int x, int y, int z, int color) {
		final int i = index(texture, level, x, y, z);
		switch (numChannels) {
			case 1:
				pixels[i] = (byte) (alpha ? color >>> 24 : color);
				break;
			case 2:
				pixels[i] = (byte) color;
				pixels[i + 1] = (byte) (color >>> 24);
				break;
			default:
				pixels[i] = (byte) color;
				pixels[i + 1] = (byte) (color >>> 8);
				pixels[i + 2] = (byte) (color >>> 16);
				if (numChannels == 4) {
					pixels[i + 3] = (byte) (color >>> 24);
				}
				break;
		}
	}

	@Override
	public final void setChannel(int texture, int level, int channel, int x, int y, int z, byte value) {
		pixels[index(texture, level, x, y, z) + channel] = value;
	}

	/**
	 * No for an alpha-only texture. Otherwise from level 0 of every sub-texture: Grey when red,
	 * green and blue are equal everywhere, BlackWhite when they are also all within the threshold
	 * of 0 or 255, Rgb otherwise.
	 */
	public static TextureID.RgbMode getRgbChannelMode(ITexture texture, int threshold) {
		if (texture.getNumChannels() == 1 && texture.hasAlpha()) {
			return TextureID.RgbMode.No;
		}
		boolean blackWhite = true;
		for (int t = 0; t < texture.getNumTextures(); t++) {
			for (int z = 0; z < texture.getDepth(); z++) {
				for (int y = 0; y < texture.getHeight(); y++) {
					for (int x = 0; x < texture.getWidth(); x++) {
						final int c = texture.getColor(t, 0, x, y, z);
						final int r = c & 0xFF;
						if (r != ((c >>> 8) & 0xFF) || r != ((c >>> 16) & 0xFF)) {
							return TextureID.RgbMode.Rgb;
						}
						blackWhite &= r <= threshold || r >= 255 - threshold;
					}
				}
			}
		}
		return blackWhite ? TextureID.RgbMode.BlackWhite : TextureID.RgbMode.Grey;
	}

	/**
	 * From level 0 of every sub-texture: No when there is no alpha or it is 255 everywhere,
	 * AlphaTest when every alpha is within the threshold of 0 or 255, AlphaBlend otherwise.
	 */
	public static TextureID.AlphaMode getAlphaChannelMode(ITexture texture, int threshold) {
		if (!texture.hasAlpha()) {
			return TextureID.AlphaMode.No;
		}
		boolean opaque = true;
		for (int t = 0; t < texture.getNumTextures(); t++) {
			for (int z = 0; z < texture.getDepth(); z++) {
				for (int y = 0; y < texture.getHeight(); y++) {
					for (int x = 0; x < texture.getWidth(); x++) {
						final int a = texture.getColor(t, 0, x, y, z) >>> 24;
						if (a > threshold && a < 255 - threshold) {
							return TextureID.AlphaMode.AlphaBlend;
						}
						opaque &= a == 255;
					}
				}
			}
		}
		return opaque ? TextureID.AlphaMode.No : TextureID.AlphaMode.AlphaTest;
	}
}
