package com.ixledex.texture.format;

import app.engine.DdsDxtFormat;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;

/**
 * ATI1 (BC4, RGTC1, LATC1): 8-byte blocks of one interpolated channel, read as grey.
 */
public class TextureATI1 extends DdsDxtFormat {

	public TextureATI1(int width, int height, int numTextures, int numLevels, byte[] pixels) {
		super(width, height, 1, numTextures, numLevels, pixels, Dds.DdsSwizzling.NoSwizzling);
	}

	@Override
	public ITexture clone() {
		final TextureATI1 copy = new TextureATI1(width, height, numTextures, numLevels, pixels.clone());
		copy.setChannelMode(rgbChannelMode, alphaChannelMode);
		return copy;
	}
}
