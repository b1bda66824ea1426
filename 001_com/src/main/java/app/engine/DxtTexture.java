/*
 * Supplies the DXT parts of block handling: getColor reads one texel of a 4x4 tile and joins its
 * color with an alpha value, and swapTileRGB mirrors the color half of a block for vertical flips.
 */
package app.engine;

import com.ixledex.texture.Dds;

public abstract class DxtTexture extends BlockCompressedTexture {

	public DxtTexture(
		final int width, final int height, final int numChannels,
		final int numTextures, final int numLevels, final int blockSize, 
		final byte[] pixels
	) {
		super(width, height, numChannels, numTextures, numLevels, blockSize, pixels);
	}
	
	@Override
	protected final void swapTileRGB(byte[] tile, int offsetInBytes) {
		// The four bytes after the two 16-bit endpoint colors hold one row of 2-bit indices each,
		// so reversing them swaps rows 0 and 3 and rows 1 and 2.
		offsetInBytes += 4;
		byte b = tile[offsetInBytes];
		byte g = tile[offsetInBytes + 1];
		byte r = tile[offsetInBytes + 2];
		tile[offsetInBytes] = tile[offsetInBytes + 3];
		tile[offsetInBytes + 1] = r;
		tile[offsetInBytes + 2] = g;
		tile[offsetInBytes + 3] = b;
	}
	
	@Override
	protected final int getColor(final byte[] tile, final int x, final int y) {
		// single texel
		final int localX = x % 4;
		final int localY = y % 4;
		int tmpRGB, tmpA;
		if(blockSize == 16) {
			tmpA = getTileTexelA(tile, 0, localX, localY);
			tmpRGB = Dds.getTileTexelRGB(tile, 8, localX, localY);
		}
		else {
			tmpRGB = Dds.getTileTexelRGB(tile, 0, localX, localY);
			tmpA = 0xff << 24;
		}
		// Keeps the low 24 bits as color and the top byte as alpha; 8-byte blocks always come out
		// fully opaque.
		return (tmpRGB & 0x00ffffff) | (tmpA & 0xff000000);
	}

	/**
	 * Returns opaque alpha by default; subclasses with alpha data override it for 16-byte blocks.
	 */
	protected int getTileTexelA(byte[] tile, int offsetInBytes, int localX, int localY) {
		return 0xff << 24;
	}
	
	@Override
	public Dds.DdsSwizzling getDdsSwizzling() {
		return Dds.DdsSwizzling.NoSwizzling;
	}
}
