/*
 * Stores half or full floats per channel and converts them to and from 0..255 for the byte-based
 * color API. Raw floats are decoded from and encoded into little-endian bytes by getFloat and
 * setFloat. Half values go through halfToFloat and floatToHalf. getColor, getChannel, setColor and
 * setChannel all go through these two methods. Layout, offsets and level sizes come from
 * TextureUncompressed, with depth fixed at 1.
 */
package com.ixledex.texture.format;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;

/**
 * Uncompressed texture of 1 to 4 float channels, 16 (half) or 32 bits wide, little endian as in
 * DDS files. Layout as TextureByte. getColor/setColor map 0..1 to 0..255, clamping.
 */
public class TextureFloat extends TextureUncompressed {

	/**
	 * Either 16 or 32, checked in the constructor; texelSize and every channel offset multiply by
	 * bitWidth / 8.
	 */
	protected final int bitWidth;

	/**
	 * Reuses the byte layout with texelSize bytes as the channel count; e.g. 16-bit RGBA, 4x4, 3
	 * levels gives (16 + 4 + 1) texels * 8 bytes = 168 per sub-texture.
	 */
	public static int size(int bitWidth, int numChannels, int width, int height, int numTextures, int numLevels) {
		return TextureByte.size(numChannels * (bitWidth / 8), width, height, 1, numTextures, MathFunc.max(numLevels, 1));
	}

	public TextureFloat(int bitWidth, int numChannels, int width, int height, boolean hasAlpha, int numTextures, int numLevels, byte[] pixels) {
		super(numChannels, width, height, 1, hasAlpha, numTextures, numLevels, pixels);
		if (bitWidth != 16 && bitWidth != 32) {
			throw new IllegalArgumentException("Invalid bit width: " + bitWidth);
		}
		this.bitWidth = bitWidth;
	}

	@Override
	public TextureFloat clone() {
		final TextureFloat copy = new TextureFloat(bitWidth, numChannels, width, height, alpha, numTextures, numLevels, pixels.clone());
		copy.setChannelMode(rgbChannelMode, alphaChannelMode);
		return copy;
	}

	@Override
	protected final int texelSize() {
		return numChannels * (bitWidth / 8);
	}

	@Override
	public void flip(boolean flipX, boolean flipY) {
		final int size = texelSize();
		final byte[] tmp = new byte[size];
		for (int t = 0; t < numTextures; t++) {
			for (int l = 0; l < numLevels; l++) {
				// Only slice z = 0 is visited, matching the depth of 1 the constructor passes.
				final int w = getLevelWidth(l), h = getLevelHeight(l);
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						final int x2 = flipX ? w - 1 - x : x;
						final int y2 = flipY ? h - 1 - y : y;
						// Each pair is swapped once, from the half that comes first.
						if (y2 * w + x2 > y * w + x) {
							final int a = index(t, l, x, y, 0), b = index(t, l, x2, y2, 0);
							System.arraycopy(pixels, a, tmp, 0, size);
							System.arraycopy(pixels, b, pixels, a, size);
							System.arraycopy(tmp, 0, pixels, b, size);
						}
					}
				}
			}
		}
	}

	@Override
	public final int getDataType() {
		return bitWidth == 16 ? 0x140B : 5126; // GL_HALF_FLOAT : GL_FLOAT
	}

	@Override
	public final int getFormat() {
		switch (numChannels) {
			case 1:
				return 0x1903; // GL_RED
			case 2:
				return 0x8227; // GL_RG
			case 3:
				return 0x1907; // GL_RGB
			default:
				return 0x1908; // GL_RGBA
		}
	}

	@Override
	public int getInternalFormat(IGL gl, int numChannelBits) {
		switch (numChannels) {
			case 1:
				return bitWidth == 16 ? 0x822D : 0x822E; // GL_R16F : GL_R32F
			case 2:
				return bitWidth == 16 ? 0x822F : 0x8230; // GL_RG16F : GL_RG32F
			case 3:
				return bitWidth == 16 ? 0x881B : 0x8815; // GL_RGB16F : GL_RGB32F
			default:
				return bitWidth == 16 ? 0x881A : 0x8814; // GL_RGBA16F : GL_RGBA32F
		}
	}

	public final float getFloat(int texture, int level, int channel, int x, int y) {
		// Channel c starts c * 2 or c * 4 bytes into the texel.
		final int i = index(texture, level, x, y, 0) + channel * (bitWidth / 8);
		if (bitWidth == 16) {
			return halfToFloat((pixels[i] & 0xFF) | ((pixels[i + 1] & 0xFF) << 8));
		}
		return Float.intBitsToFloat((pixels[i] & 0xFF) | ((pixels[i + 1] & 0xFF) << 8)
				| ((pixels[i + 2] & 0xFF) << 16) | ((pixels[i + 3] & 0xFF) << 24));
	}

	public final void setFloat(int texture, int level, int channel, int x, int y, float value) {
		final int i = index(texture, level, x, y, 0) + channel * (bitWidth / 8);
		// Half bits fill two bytes, low byte first; full floats fill four.
		final int bits = bitWidth == 16 ? floatToHalf(value) : Float.floatToRawIntBits(value);
		pixels[i] = (byte) bits;
		pixels[i + 1] = (byte) (bits >>> 8);
		if (bitWidth == 32) {
			pixels[i + 2] = (byte) (bits >>> 16);
			pixels[i + 3] = (byte) (bits >>> 24);
		}
	}

	private static float halfToFloat(int h) {
		final int sign = (h & 0x8000) << 16;
		final int exp = (h >>> 10) & 0x1F;
		final int mant = h & 0x3FF;
		// Exponent 0 is zero or subnormal, worth mant * 2^-24 with no implicit bit.
		if (exp == 0) {
			final float v = mant / 16777216f; // mant * 2^-24, subnormal
			return sign != 0 ? -v : v;
		} else if (exp == 31) {
			// Exponent 31 keeps the mantissa, so infinity stays infinity and NaN stays NaN.
			return Float.intBitsToFloat(sign | 0x7F800000 | (mant << 13));
		}
		// Rebias 15 to 127 by adding 112; e.g. 0x3C00 has exp 15, giving float exponent 127, which
		// is 1.0.
		return Float.intBitsToFloat(sign | ((exp + 112) << 23) | (mant << 13));
	}

	private static int floatToHalf(float f) {
		final int bits = Float.floatToRawIntBits(f);
		final int sign = (bits >>> 16) & 0x8000;
		// Rebased to the half bias; e.g. 1.0f has field 127, so exp is 15, and the result is 15 <<
		// 10 = 0x3C00.
		final int exp = ((bits >>> 23) & 0xFF) - 112;
		final int mant = bits & 0x7FFFFF;
		// Float NaN or infinity; a NaN gets mantissa bit 0x200 so it does not turn into infinity.
		if (((bits >>> 23) & 0xFF) == 0xFF) {
			return sign | 0x7C00 | (mant != 0 ? 0x200 : 0);
		} else if (exp >= 31) {
			return sign | 0x7C00;
		} else if (exp <= 0) {
			// Below 2^-25 even the largest rounding cannot reach the smallest subnormal, so signed
			// zero.
			if (exp < -10) {
				return sign;
			}
			// Subnormal: shift the mantissa with its implicit bit, rounding to nearest.
			final int m = mant | 0x800000;
			// E.g. exp 0 (2^-15) gives shift 14 and 0x800000 >> 14 = 0x200, which is 512 * 2^-24.
			final int shift = 14 - exp;
			return sign | ((m + (1 << (shift - 1))) >> shift);
		}
		// Adding 0x1000 rounds the dropped 13 bits half up; a carry out of the mantissa correctly
		// bumps the exponent.
		return sign | ((exp << 10) + ((mant + 0x1000) >> 13));
	}

	private int toByte(float v) {
		// Rounds and clamps, so 0.5 gives 128, negatives give 0 and values above 1 give 255; NaN
		// casts to 0.
		return Math.max(0, Math.min(255, (int) (v * 255f + 0.5f)));
	}

	/**
	 * One channel gives grey, two grey with alpha; without alpha the result is opaque.
	 */
	@Override
	public final int getColor(int texture, int level, int x, int y, int z) {
		// Channel 0 goes to the low byte (red), matching TextureByte's packed color.
		final int c0 = toByte(getFloat(texture, level, 0, x, y));
		switch (numChannels) {
			case 1:
				return 0xFF000000 | (c0 << 16) | (c0 << 8) | c0;
			case 2:
				return (toByte(getFloat(texture, level, 1, x, y)) << 24) | (c0 << 16) | (c0 << 8) | c0;
			default:
				final int a = numChannels == 4 ? toByte(getFloat(texture, level, 3, x, y)) : 255;
				return (a << 24) | (toByte(getFloat(texture, level, 2, x, y)) << 16)
						| (toByte(getFloat(texture, level, 1, x, y)) << 8) | c0;
		}
	}

	@Override
	public final byte getChannel(int texture, int level, int channel, int x, int y, int z) {
		return (byte) toByte(getFloat(texture, level, channel, x, y));
	}

	@Override
	public final void setColor(int texture, int level, int x, int y, int z, int color) {
		// One channel keeps only red; alpha is stored only for two or four channels.
		setFloat(texture, level, 0, x, y, (color & 0xFF) / 255f);
		if (numChannels == 2) {
			setFloat(texture, level, 1, x, y, (color >>> 24) / 255f);
		} else if (numChannels >= 3) {
			setFloat(texture, level, 1, x, y, ((color >>> 8) & 0xFF) / 255f);
			setFloat(texture, level, 2, x, y, ((color >>> 16) & 0xFF) / 255f);
			if (numChannels == 4) {
				setFloat(texture, level, 3, x, y, (color >>> 24) / 255f);
			}
		}
	}

	@Override
	public final void setChannel(int texture, int level, int channel, int x, int y, int z, byte value) {
		// The byte is treated as unsigned, so -1 becomes 1.0.
		setFloat(texture, level, channel, x, y, (value & 0xFF) / 255f);
	}

}
