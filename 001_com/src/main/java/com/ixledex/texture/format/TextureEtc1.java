package com.ixledex.texture.format;

import app.engine.BlockCompressedTexture;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;

/**
 * ETC1 (OES_compressed_ETC1_RGB8_texture): 8-byte big-endian blocks of two 2x4 or 4x2 sub-blocks,
 * each a base color plus one of eight intensity tables, with a 2-bit modifier index per texel.
 */
public class TextureEtc1 extends BlockCompressedTexture {

	private static final int[][] MODIFIERS = {
		{ 2, 8 }, { 5, 17 }, { 9, 29 }, { 13, 42 }, { 18, 60 }, { 24, 80 }, { 33, 106 }, { 47, 183 }
	};

	public TextureEtc1(int width, int height, int numTextures, int numLevels, byte[] pixels) {
		super(width, height, 3, numTextures, numLevels, 8, pixels);
	}

	@Override
	public ITexture clone() {
		final TextureEtc1 copy = new TextureEtc1(width, height, numTextures, numLevels, pixels.clone());
		copy.setChannelMode(rgbChannelMode, alphaChannelMode);
		return copy;
	}

	/**
	 * Sub-block layouts do not survive a row reversal, so ETC1 data is never flipped.
	 */
	@Override
	protected void swapTileRGB(byte[] tile, int offsetInBytes) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void swapTileA(byte[] tile, int offsetInBytes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getInternalFormat(IGL gl, int numChannelBits) {
		return 0x8D64; // GL_ETC1_RGB8_OES
	}

	@Override
	public Dds.DdsSwizzling getDdsSwizzling() {
		return Dds.DdsSwizzling.NoSwizzling;
	}

	/**
	 * Modifier of index code c (msb * 2 + lsb): 0 small positive, 1 large positive, 2 small
	 * negative, 3 large negative.
	 */
	private static int modifier(int table, int code) {
		final int m = MODIFIERS[table][code & 1];
		return code >= 2 ? -m : m;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	@Override
	protected int getColor(byte[] tile, int x, int y) {
		x &= 3;
		y &= 3;
		final int hi = ((tile[0] & 0xFF) << 24) | ((tile[1] & 0xFF) << 16) | ((tile[2] & 0xFF) << 8) | (tile[3] & 0xFF);
		final int lo = ((tile[4] & 0xFF) << 24) | ((tile[5] & 0xFF) << 16) | ((tile[6] & 0xFF) << 8) | (tile[7] & 0xFF);
		final boolean diff = (hi & 2) != 0;
		final boolean flip = (hi & 1) != 0;
		final int sub = flip ? (y >= 2 ? 1 : 0) : (x >= 2 ? 1 : 0);
		final int table = sub == 0 ? (hi >>> 5) & 7 : (hi >>> 2) & 7;
		final int[] base = new int[3];
		for (int c = 0; c < 3; c++) {
			final int shift = 24 - c * 8;
			if (diff) {
				final int c1 = (hi >>> (shift + 3)) & 0x1F;
				int d = (hi >>> shift) & 7;
				d = d >= 4 ? d - 8 : d;
				final int v = sub == 0 ? c1 : (c1 + d) & 0x1F;
				base[c] = (v << 3) | (v >>> 2);
			} else {
				final int v = sub == 0 ? (hi >>> (shift + 4)) & 0xF : (hi >>> shift) & 0xF;
				base[c] = (v << 4) | v;
			}
		}
		final int bit = x * 4 + y;
		final int code = (((lo >>> (16 + bit)) & 1) << 1) | ((lo >>> bit) & 1);
		final int m = modifier(table, code);
		return 0xFF000000 | (clamp(base[2] + m) << 16) | (clamp(base[1] + m) << 8) | clamp(base[0] + m);
	}

	/**
	 * Encodes 16 texels (row-major, red in the low byte) into an 8-byte block at out[pos], in
	 * individual mode: for both sub-block layouts each half gets its average color in 4 bits and
	 * the table and indices of least squared error, and the better layout is kept.
	 */
	public static void encodeBlock(byte[] out, int pos, int[] pixels) {
		long best = 0;
		long bestError = Long.MAX_VALUE;
		for (int flip = 0; flip < 2; flip++) {
			long block = ((long) flip) << 32;
			long error = 0;
			for (int sub = 0; sub < 2; sub++) {
				final int[] sum = new int[3];
				for (int i = 0; i < 16; i++) {
					if (subOf(i, flip) == sub) {
						for (int c = 0; c < 3; c++) {
							sum[c] += (pixels[i] >>> (8 * c)) & 0xFF;
						}
					}
				}
				final int[] base = new int[3];
				for (int c = 0; c < 3; c++) {
					final int v = Math.min(15, (sum[c] / 8 + 8) / 17);
					base[c] = (v << 4) | v;
					// R in bits 63-56, G 55-48, B 47-40; first sub-block in the high nibble.
					block |= ((long) v) << (56 - 8 * c + (sub == 0 ? 4 : 0));
				}
				long bestSubError = Long.MAX_VALUE;
				long bestSubBits = 0;
				int bestTable = 0;
				for (int table = 0; table < 8; table++) {
					long subError = 0;
					long bits = 0;
					for (int i = 0; i < 16; i++) {
						if (subOf(i, flip) != sub) {
							continue;
						}
						int bestCode = 0;
						long bestCodeError = Long.MAX_VALUE;
						for (int code = 0; code < 4; code++) {
							final int m = modifier(table, code);
							long e = 0;
							for (int c = 0; c < 3; c++) {
								final int d = clamp(base[c] + m) - ((pixels[i] >>> (8 * c)) & 0xFF);
								e += d * d;
							}
							if (e < bestCodeError) {
								bestCodeError = e;
								bestCode = code;
							}
						}
						subError += bestCodeError;
						final int bit = (i & 3) * 4 + (i >> 2);
						bits |= ((long) (bestCode >> 1)) << (16 + bit) | ((long) (bestCode & 1)) << bit;
					}
					if (subError < bestSubError) {
						bestSubError = subError;
						bestSubBits = bits;
						bestTable = table;
					}
				}
				error += bestSubError;
				block |= bestSubBits | ((long) bestTable) << (sub == 0 ? 37 : 34);
			}
			if (error < bestError) {
				bestError = error;
				best = block;
			}
		}
		for (int i = 0; i < 8; i++) {
			out[pos + i] = (byte) (best >>> (56 - 8 * i));
		}
	}

	/**
	 * Sub-block of row-major texel i: left/right halves, or top/bottom when flipped.
	 */
	private static int subOf(int i, int flip) {
		return flip == 0 ? ((i & 3) >= 2 ? 1 : 0) : ((i >> 2) >= 2 ? 1 : 0);
	}
}
