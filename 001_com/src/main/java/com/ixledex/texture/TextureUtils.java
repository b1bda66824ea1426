package com.ixledex.texture;

import com.ixledex.texture.format.TextureATI1;
import com.ixledex.texture.format.TextureATI2;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.texture.format.TextureDXT1;
import com.ixledex.texture.format.TextureDXT3;
import com.ixledex.texture.format.TextureDXT5;
import com.ixledex.texture.format.TextureEtc1;
import com.ixledex.texture.format.TextureFloat;

/**
 * Conversions between textures. Results are TextureByte; texels go through getColor/setColor, so
 * compressed sources are decoded on the way.
 */
public final class TextureUtils {

	private TextureUtils() {
	}

	public static Dds.DdsFormat getFormat(ITexture texture) {
		if (texture instanceof TextureDXT1) {
			return Dds.DdsFormat.DXT1;
		} else if (texture instanceof TextureDXT3) {
			return Dds.DdsFormat.DXT3;
		} else if (texture instanceof TextureDXT5) {
			return Dds.DdsFormat.DXT5;
		} else if (texture instanceof TextureATI1) {
			return Dds.DdsFormat.ATI1;
		} else if (texture instanceof TextureATI2) {
			return Dds.DdsFormat.ATI2;
		} else if (texture instanceof TextureEtc1) {
			return Dds.DdsFormat.ETC1;
		} else if (texture instanceof TextureFloat) {
			final boolean half = texture.getDataType() == 0x140B;
			switch (texture.getNumChannels()) {
				case 1:
					return half ? Dds.DdsFormat.R16F : Dds.DdsFormat.R32F;
				case 2:
					return half ? Dds.DdsFormat.RG16F : Dds.DdsFormat.RG32F;
				case 4:
					return half ? Dds.DdsFormat.RGBA16F : Dds.DdsFormat.RGBA32F;
				default:
					return Dds.DdsFormat.Unknown;
			}
		} else if (texture instanceof ITextureCompressed) {
			return Dds.DdsFormat.Unknown;
		}
		return Dds.DdsFormat.NoCompression;
	}

	public static Dds.DdsSwizzling getSwizzling(ITexture texture) {
		return texture instanceof ITextureCompressed ? ((ITextureCompressed) texture).getDdsSwizzling() : Dds.DdsSwizzling.NoSwizzling;
	}

	/**
	 * DXT5 takes the channel orders Dds.compress packs normal maps into, ATI2 the x/y swap; other
	 * formats only no swizzling.
	 */
	public static boolean isValidSwizzling(Dds.DdsFormat format, Dds.DdsSwizzling swizzling) {
		if (swizzling == null || swizzling == Dds.DdsSwizzling.NoSwizzling) {
			return true;
		}
		switch (format) {
			case DXT5:
				return swizzling != Dds.DdsSwizzling.A2XY;
			case ATI2:
				return swizzling == Dds.DdsSwizzling.A2XY;
			default:
				return false;
		}
	}

	/**
	 * Levels of a full mip chain down to 1x1x1: 256x64 gives 9.
	 */
	public static int getMaximumMipmapLevels(ITexture texture) {
		int size = Math.max(texture.getWidth(), Math.max(texture.getHeight(), texture.getDepth()));
		int levels = 1;
		while (size > 1) {
			size >>= 1;
			levels++;
		}
		return levels;
	}

	/**
	 * Copies every texel of the levels and sub-textures both have; returns dst.
	 */
	public static ITexture copy(ITexture dst, ITexture src) {
		final int numTextures = Math.min(dst.getNumTextures(), src.getNumTextures());
		final int numLevels = Math.min(dst.getNumLevels(), src.getNumLevels());
		for (int t = 0; t < numTextures; t++) {
			for (int l = 0; l < numLevels; l++) {
				final int w = Math.min(dst.getLevelWidth(l), src.getLevelWidth(l));
				final int h = Math.min(dst.getLevelHeight(l), src.getLevelHeight(l));
				final int d = Math.min(dst.getLevelDepth(l), src.getLevelDepth(l));
				for (int z = 0; z < d; z++) {
					for (int y = 0; y < h; y++) {
						for (int x = 0; x < w; x++) {
							dst.setColor(t, l, x, y, z, src.getColor(t, l, x, y, z));
						}
					}
				}
			}
		}
		return dst;
	}

	/**
	 * An uncompressed byte copy with the same channels, sub-textures and levels.
	 */
	public static ITexture copy(ITexture texture) {
		final TextureByte copy = new TextureByte(texture.getNumChannels(), texture.getWidth(), texture.getHeight(), texture.getDepth(),
				texture.hasAlpha(), texture.getNumTextures(), texture.getNumLevels());
		return copy(copy, texture);
	}

	/**
	 * Luminance becomes luminance and alpha, RGB becomes RGBA, with alpha 255.
	 */
	public static ITexture addAlphaChannel(ITexture texture) {
		if (texture.hasAlpha()) {
			return texture;
		}
		final int numChannels = texture.getNumChannels() == 1 ? 2 : 4;
		return copy(new TextureByte(numChannels, texture.getWidth(), texture.getHeight(), texture.getDepth(),
				true, texture.getNumTextures(), texture.getNumLevels()), texture);
	}

	/**
	 * The red channel of src becomes the alpha of dst, over the texels both have.
	 */
	public static void copyRToA(ITexture dst, ITexture src) {
		final int numTextures = Math.min(dst.getNumTextures(), src.getNumTextures());
		final int numLevels = Math.min(dst.getNumLevels(), src.getNumLevels());
		for (int t = 0; t < numTextures; t++) {
			for (int l = 0; l < numLevels; l++) {
				final int w = Math.min(dst.getLevelWidth(l), src.getLevelWidth(l));
				final int h = Math.min(dst.getLevelHeight(l), src.getLevelHeight(l));
				final int d = Math.min(dst.getLevelDepth(l), src.getLevelDepth(l));
				for (int z = 0; z < d; z++) {
					for (int y = 0; y < h; y++) {
						for (int x = 0; x < w; x++) {
							final int color = dst.getColor(t, l, x, y, z);
							dst.setColor(t, l, x, y, z, (color & 0x00FFFFFF) | ((src.getColor(t, l, x, y, z) & 0xFF) << 24));
						}
					}
				}
			}
		}
	}

	/**
	 * Sets one raw channel of every texel.
	 */
	public static void fill(ITexture texture, int channel, byte value) {
		for (int t = 0; t < texture.getNumTextures(); t++) {
			for (int l = 0; l < texture.getNumLevels(); l++) {
				for (int z = 0; z < texture.getLevelDepth(l); z++) {
					for (int y = 0; y < texture.getLevelHeight(l); y++) {
						for (int x = 0; x < texture.getLevelWidth(l); x++) {
							texture.setChannel(t, l, channel, x, y, z, value);
						}
					}
				}
			}
		}
	}

	/**
	 * The six faces (+X, -X, +Y, -Y, +Z, -Z) as the six sub-textures of one texture, laid out
	 * like the first face.
	 */
	public static ITexture cubemap(ITexture[] faces) {
		final ITexture first = faces[0];
		final TextureByte cube = new TextureByte(first.getNumChannels(), first.getWidth(), first.getHeight(), 1,
				first.hasAlpha(), 6, first.getNumLevels());
		for (int face = 0; face < 6; face++) {
			final ITexture src = faces[face];
			for (int l = 0; l < Math.min(cube.getNumLevels(), src.getNumLevels()); l++) {
				final int w = Math.min(cube.getLevelWidth(l), src.getLevelWidth(l));
				final int h = Math.min(cube.getLevelHeight(l), src.getLevelHeight(l));
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						cube.setColor(face, l, x, y, 0, src.getColor(0, l, x, y, 0));
					}
				}
			}
		}
		return cube;
	}

	/**
	 * Keeps numChannels channels: 1 is luminance, 2 luminance and alpha, 3 RGB. With noAlpha the
	 * result has no alpha even when 2 or 4 channels are kept.
	 */
	public static ITexture reduce(ITexture texture, int numChannels, boolean noAlpha) {
		final boolean alpha = !noAlpha && (numChannels == 2 || numChannels == 4) && texture.hasAlpha();
		final TextureByte reduced = new TextureByte(numChannels, texture.getWidth(), texture.getHeight(), texture.getDepth(),
				alpha, texture.getNumTextures(), texture.getNumLevels());
		for (int t = 0; t < texture.getNumTextures(); t++) {
			for (int l = 0; l < texture.getNumLevels(); l++) {
				for (int z = 0; z < texture.getLevelDepth(l); z++) {
					for (int y = 0; y < texture.getLevelHeight(l); y++) {
						for (int x = 0; x < texture.getLevelWidth(l); x++) {
							int color = texture.getColor(t, l, x, y, z);
							if (numChannels <= 2) {
								final int grey = ((color & 0xFF) * 77 + ((color >>> 8) & 0xFF) * 150 + ((color >>> 16) & 0xFF) * 29) >> 8;
								color = (color & 0xFF000000) | grey;
							}
							reduced.setColor(t, l, x, y, z, alpha ? color : color | 0xFF000000);
						}
					}
				}
			}
		}
		return reduced;
	}

	/**
	 * Level 0 of every sub-texture resized to width x height x depth, one level.
	 */
	public static ITexture resize(ITexture texture, int width, int height, int depth) {
		final TextureByte resized = new TextureByte(texture.getNumChannels(), width, height, depth,
				texture.hasAlpha(), texture.getNumTextures(), 1);
		for (int t = 0; t < texture.getNumTextures(); t++) {
			resample(resized, t, texture, t, 0);
		}
		return resized;
	}

	/**
	 * One level of one sub-texture resized to width x height x depth. The result has one level and
	 * as many sub-textures as the source, the image at the same index, so indices stay valid.
	 */
	public static ITexture resize(ITexture texture, int textureIndex, int level, int width, int height, int depth) {
		final TextureByte resized = new TextureByte(texture.getNumChannels(), width, height, depth,
				texture.hasAlpha(), texture.getNumTextures(), 1);
		resample(resized, textureIndex, texture, textureIndex, level);
		return resized;
	}

	/**
	 * Bilinear in x and y, nearest in z, with texel centers mapped onto each other.
	 */
	private static void resample(ITexture dst, int dstTexture, ITexture src, int srcTexture, int srcLevel) {
		final int sw = src.getLevelWidth(srcLevel), sh = src.getLevelHeight(srcLevel), sd = src.getLevelDepth(srcLevel);
		final int dw = dst.getWidth(), dh = dst.getHeight(), dd = dst.getDepth();
		for (int z = 0; z < dd; z++) {
			final int sz = Math.min(sd - 1, z * sd / dd);
			for (int y = 0; y < dh; y++) {
				final float fy = Math.max(0f, (y + 0.5f) * sh / dh - 0.5f);
				final int y0 = Math.min(sh - 1, (int) fy), y1 = Math.min(sh - 1, y0 + 1);
				final float ty = fy - y0;
				for (int x = 0; x < dw; x++) {
					final float fx = Math.max(0f, (x + 0.5f) * sw / dw - 0.5f);
					final int x0 = Math.min(sw - 1, (int) fx), x1 = Math.min(sw - 1, x0 + 1);
					final float tx = fx - x0;
					final int c00 = src.getColor(srcTexture, srcLevel, x0, y0, sz);
					final int c10 = src.getColor(srcTexture, srcLevel, x1, y0, sz);
					final int c01 = src.getColor(srcTexture, srcLevel, x0, y1, sz);
					final int c11 = src.getColor(srcTexture, srcLevel, x1, y1, sz);
					int color = 0;
					for (int shift = 0; shift < 32; shift += 8) {
						final float top = ((c00 >>> shift) & 0xFF) * (1f - tx) + ((c10 >>> shift) & 0xFF) * tx;
						final float bottom = ((c01 >>> shift) & 0xFF) * (1f - tx) + ((c11 >>> shift) & 0xFF) * tx;
						color |= Math.min(255, (int) (top * (1f - ty) + bottom * ty + 0.5f)) << shift;
					}
					dst.setColor(dstTexture, 0, x, y, z, color);
				}
			}
		}
	}

	/**
	 * One level of one sub-texture decoded into a single-level byte texture.
	 */
	public static ITexture uncompress(ITextureCompressed texture, int textureIndex, int level) {
		final TextureByte result = new TextureByte(texture.getNumChannels(), texture.getLevelWidth(level), texture.getLevelHeight(level),
				1, texture.hasAlpha(), 1, 1);
		texture.uncompress(result, 0, 0, textureIndex, level);
		return result;
	}
}
