package com.ixledex.texture;

/**
 * How a shader reads a normal map: normal takes xyz as stored; normalAl takes x and y from
 * luminance and alpha (3Dc, LATC2) and normalGr from red and green (RGTC2), rebuilding z.
 */
public enum TextureUncompress {
	normal,
	normalAl,
	normalGr
}
