package com.ixledex.texture.format;

import app.engine.DdsDxtFormat;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;

/**
 * ATI2 (BC5, RGTC2, LATC2, 3Dc): 16-byte blocks of two interpolated channels, typically the x and
 * y of a normal map; z is rebuilt when decoding.
 */
public class TextureATI2 extends DdsDxtFormat {

	public TextureATI2(int width, int height, int numTextures, int numLevels, byte[] pixels, Dds.DdsSwizzling swizzling) {
		super(width, height, 2, numTextures, numLevels, pixels, swizzling);
	}

	@Override
	public ITexture clone() {
		final TextureATI2 copy = new TextureATI2(width, height, numTextures, numLevels, pixels.clone(), swizzling);
		copy.setChannelMode(rgbChannelMode, alphaChannelMode);
		return copy;
	}
}
