package com.ixledex.texture.format;

import app.engine.DxtTexture;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;

/**
 * S3TC DXT3 (BC2): 16-byte blocks, 8 bytes of explicit 4-bit alpha (two bytes per texel row)
 * followed by a DXT1 color block.
 */
public class TextureDXT3 extends DxtTexture {

	public TextureDXT3(int width, int height, int numTextures, int numLevels, byte[] pixels) {
		super(width, height, 4, numTextures, numLevels, 16, pixels);
	}

	@Override
	public ITexture clone() {
		final TextureDXT3 copy = new TextureDXT3(width, height, numTextures, numLevels, pixels.clone());
		copy.setChannelMode(rgbChannelMode, alphaChannelMode);
		return copy;
	}

	@Override
	public boolean hasAlpha() {
		return true;
	}

	/**
	 * Reverses the four 2-byte alpha rows.
	 */
	@Override
	protected void swapTileA(byte[] tile, int offsetInBytes) {
		for (int row = 0; row < 2; row++) {
			final int a = offsetInBytes + row * 2;
			final int b = offsetInBytes + (3 - row) * 2;
			for (int i = 0; i < 2; i++) {
				final byte t = tile[a + i];
				tile[a + i] = tile[b + i];
				tile[b + i] = t;
			}
		}
	}

	@Override
	protected int getTileTexelA(byte[] tile, int offsetInBytes, int localX, int localY) {
		return Dds.getTileTexelA_DXT3(tile, offsetInBytes, localX, localY);
	}

	@Override
	public int getInternalFormat(IGL gl, int numChannelBits) {
		return 0x83F2; // GL_COMPRESSED_RGBA_S3TC_DXT3_EXT
	}
}
