package com.ixledex.texture.format;

import app.engine.DxtTexture;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.ITexture;

/**
 * S3TC DXT1 (BC1): 8-byte blocks of two RGB565 endpoints and 2-bit indices, opaque.
 */
public class TextureDXT1 extends DxtTexture {

	public TextureDXT1(int width, int height, int numTextures, int numLevels, byte[] pixels) {
		super(width, height, 3, numTextures, numLevels, 8, pixels);
	}

	@Override
	public ITexture clone() {
		final TextureDXT1 copy = new TextureDXT1(width, height, numTextures, numLevels, pixels.clone());
		copy.setChannelMode(rgbChannelMode, alphaChannelMode);
		return copy;
	}

	/**
	 * Blocks have no alpha part.
	 */
	@Override
	protected void swapTileA(byte[] tile, int offsetInBytes) {
	}

	@Override
	public int getInternalFormat(IGL gl, int numChannelBits) {
		return 0x83F0; // GL_COMPRESSED_RGB_S3TC_DXT1_EXT
	}
}
