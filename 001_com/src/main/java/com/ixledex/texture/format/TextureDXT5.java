package com.ixledex.texture.format;

import app.engine.DxtTexture;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;

/**
 * S3TC DXT5 (BC3): 16-byte blocks, an interpolated alpha block (two endpoints and 3-bit indices)
 * followed by a DXT1 color block. swizzling tells which channels a normal map was packed into.
 */
public class TextureDXT5 extends DxtTexture {

	private final Dds.DdsSwizzling swizzling;

	/**
	 * The z of a unit normal from its x and y, all mapped to 0..255: sqrt(1 - x^2 - y^2).
	 */
	public static int genZ(int x, int y) {
		final float nx = x / 127.5f - 1f;
		final float ny = y / 127.5f - 1f;
		final float nz = (float) Math.sqrt(Math.max(0f, 1f - nx * nx - ny * ny));
		return Math.min(255, (int) ((nz + 1f) * 127.5f + 0.5f));
	}

	public TextureDXT5(int width, int height, int numTextures, int numLevels, byte[] pixels, Dds.DdsSwizzling swizzling) {
		super(width, height, 4, numTextures, numLevels, 16, pixels);
		this.swizzling = swizzling != null ? swizzling : Dds.DdsSwizzling.NoSwizzling;
	}

	@Override
	public ITexture clone() {
		final TextureDXT5 copy = new TextureDXT5(width, height, numTextures, numLevels, pixels.clone(), swizzling);
		copy.setChannelMode(rgbChannelMode, alphaChannelMode);
		return copy;
	}

	@Override
	public boolean hasAlpha() {
		return true;
	}

	/**
	 * Reverses the four 12-bit rows of the 48 index bits that follow the two alpha endpoints.
	 */
	@Override
	protected void swapTileA(byte[] tile, int offsetInBytes) {
		long bits = 0;
		for (int i = 0; i < 6; i++) {
			bits |= (tile[offsetInBytes + 2 + i] & 0xFFL) << (8 * i);
		}
		long flipped = 0;
		for (int row = 0; row < 4; row++) {
			flipped |= ((bits >>> (12 * row)) & 0xFFF) << (12 * (3 - row));
		}
		for (int i = 0; i < 6; i++) {
			tile[offsetInBytes + 2 + i] = (byte) (flipped >>> (8 * i));
		}
	}

	@Override
	protected int getTileTexelA(byte[] tile, int offsetInBytes, int localX, int localY) {
		return Dds.getTileTexelA_DXT5(tile, offsetInBytes, localX, localY);
	}

	@Override
	public int getInternalFormat(IGL gl, int numChannelBits) {
		return 0x83F3; // GL_COMPRESSED_RGBA_S3TC_DXT5_EXT
	}

	@Override
	public Dds.DdsSwizzling getDdsSwizzling() {
		return swizzling;
	}
}
