/*
 * Holds the packed bytes of one or more block-compressed 2D textures, each with its own mip chain,
 * stored as consecutive 4x4-texel blocks of blockSize bytes. Offsets and level sizes are
 * recomputed on each call by walking the halving chain from level 0, and getRaw, flip, uncompress
 * and getColor all use them to find their data. Decoding one texel and mirroring the inside of a
 * block are left to subclasses through getColor(tile,...), swapTileRGB and swapTileA. setColor and
 * setChannel throw, while flip rewrites the pixel array in place, and channel modes are computed
 * on first query and cached.
 */
package app.engine;

import com.ixledex.math.MathFunc;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureCompressed;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.format.TextureByte;

import java.nio.ByteBuffer;

public abstract class BlockCompressedTexture implements ITextureCompressed {
	
	/**
	 * blockSize is the byte count of one 4x4 block; flip and subclasses treat 16 as an alpha half
	 * followed by a color half, and any other size as color only.
	 */
	protected final int width, height, numChannels, numLevels, numTextures, blockSize;
	
	/**
	 * All textures are laid out back to back, and each one stores its full mip chain from level 0
	 * down before the next texture starts.
	 */
	protected final byte[] pixels;
	
	/**
	 * Both modes stay null until the first query or setChannelMode, and one cached value serves
	 * every level.
	 */
	protected TextureID.RgbMode rgbChannelMode;
	
	protected TextureID.AlphaMode alphaChannelMode;
	
	public BlockCompressedTexture(
		final int width, final int height, final int numChannels,
		final int numTextures, final int numLevels, final int blockSize,
		final byte[] pixels
	) {
		// Only size and channel count are validated here; the level count, texture count and array
		// length are taken as given.
		if(width <= 0 || height <= 0) {
			throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
		}
		if(numChannels <= 0 || numChannels > 4) {
			throw new IllegalArgumentException("Invalid number of channels: " + numChannels);
		}
		this.width = width;
		this.height = height;
		this.numChannels = numChannels;
		this.numTextures = numTextures;
		this.blockSize = blockSize;
		this.pixels = pixels;
		this.numLevels = numLevels;
	}
	
	@Override
	public abstract ITexture clone();
		
	@Override
	public final int getNumTextures() {
		return numTextures;
	}
	
	@Override
	public final int getNumChannels() {
		return numChannels;
	}
	
	@Override
	public final int getWidth() {
		return width;
	}
	
	@Override
	public final int getHeight() {
		return height;
	}
	
	@Override
	public final int getDepth() {
		return 1;
	}
	
	@Override
	public final int getNumLevels() {
		return numLevels;
	}
	
	@Override
	public boolean hasAlpha() {
		return false;
	}
	
	/**
	 * offset gains the previous level's size before the current level's size is computed, so it
	 * ends as the sum of every level before the target, and lastLevelSize carries over so a
	 * texture's last level is added when the next texture starts. Example for 8x8, blockSize 8,
	 * four levels (sizes 32, 8, 8, 8): texture 1 level 1 gives 56 for all of texture 0 plus 32 for
	 * its level 0, so 88.
	 */
	@Override
	public final int getOffsetInBytes(final int texture, final int level) {
		int offset = 0;
		int lastLevelSize = 0;
		for(int texIdx = 0; texIdx <= texture; ++texIdx) {
			final int lastLevel = texIdx == texture ? level : numLevels - 1;
			int w = width, h = height;
			for(int levelIdx = 0; levelIdx <= lastLevel; ++levelIdx) {
				offset += lastLevelSize;
				// Sizes round up to whole 4x4 blocks, so a 1x1 or 2x2 level still takes one full
				// block.
				lastLevelSize = ((w + 3) / 4) *((h + 3) / 4) * blockSize;
				w = MathFunc.max(w / 2, 1);
				h = MathFunc.max(h / 2, 1);
			}
		}
		return offset;
	}
	
	@Override
	public final int getSizeInBytes(final int level) {
		int levelSize = 0;
		{
			int w = width, h = height;
			for(int levelIdx = 0; levelIdx <= level; ++levelIdx) {
				levelSize = ((w + 3) / 4) *((h + 3) / 4) * blockSize;
				w = MathFunc.max(w / 2, 1);
				h = MathFunc.max(h / 2, 1);
			}
		}
		return levelSize;
	}
	
	@Override
	public final int getLevelWidth(final int level) {
		int w = width;
		for(int levelIdx = 0; levelIdx < level; ++levelIdx) {
			w = MathFunc.max(w / 2, 1);
		}
		return w;
	}
	
	@Override
	public final int getLevelHeight(final int level) {
		int h = height;
		for(int levelIdx = 0; levelIdx < level; ++levelIdx) {
			h = MathFunc.max(h / 2, 1);
		}
		return h;
	}
	
	@Override
	public final int getLevelDepth(final int level) {
		return 1;
	}
	
	@Override
	public final void getRaw(final int texture, final int level, final ByteBuffer storage) {
		final int sizeInBytes = getSizeInBytes(level);
		final int offsetInBytes = getOffsetInBytes(texture, level);
		// The caller's buffer position is restored after the copy, so the same bytes can be read
		// again from it; the buffer needs sizeInBytes bytes remaining.
		final int pos = storage.position();
		storage.put(pixels, offsetInBytes, sizeInBytes);
		storage.position(pos);
	}
	
	@Override
	public final void getRaw(final int texture, final int level, final byte[] storage) {
		final int sizeInBytes = getSizeInBytes(level);
		final int offsetInBytes = getOffsetInBytes(texture, level);
		System.arraycopy(pixels, offsetInBytes, storage, 0, sizeInBytes);
	}
	
	@Override
	public final byte[] getRaw() {
		return pixels;
	}
	
	@Override
	public void flip(final boolean flipX, final boolean flipY) {
		if(!flipX && !flipY) {
			return;
		}
		
		// Any request that includes a horizontal flip throws before any bytes are changed.
		if(flipX) {
			throw new UnsupportedOperationException();
		}
		
		if(flipY) {
			int offsetInBytes = 0;
			for(int texIdx = 0; texIdx < numTextures; ++texIdx) {
				int w = width, h = height;
				for(int levelIdx = 0; levelIdx < numLevels; ++levelIdx) {
					// Walks levels in the same order as getOffsetInBytes, so offsetInBytes stays
					// at the start of each level.
					final int dataSize = ((w + 3) / 4) * ((h + 3) / 4) * blockSize;
					flipBlocks(pixels, offsetInBytes, dataSize, w, h);
					w = MathFunc.max(w / 2, 1);
					h = MathFunc.max(h / 2, 1);
					offsetInBytes += dataSize;
				}
			}
		}
	}
	
	private void flipBlocks(
		final byte[] data, final int offsetInBytes, final int dataSize,
		final int width, final int height
	) {
		// Both checks confirm that the byte count fits the block grid of this level before any
		// block is moved.
		final int numBlocks = dataSize / blockSize;
		if(dataSize % blockSize != 0) {
			throw new RuntimeException("wrong size");
		}
		
		final int w = (width + 3) / 4;
		final int h = (height + 3) / 4;
		if(w * h != numBlocks) {
			throw new RuntimeException("wrong blocks");
		}
		
		final byte[] tileA = new byte[blockSize], tileB = new byte[blockSize];
		// Swaps block row y with row h-1-y; for an odd number of rows the middle row pairs with
		// itself, so h = 3 visits rows 0 and 1 and row 1 is only mirrored in place.
		for(int y = 0; y < (h + 1) / 2; ++y) {
			for(int x = 0; x < w; ++x) {
				final int blockIdxA = y * w + x;
				final int blockIdxB = (h - 1 - y) * w + x;
				final int offsetA = offsetInBytes + blockIdxA * blockSize;
				final int offsetB = offsetInBytes + blockIdxB * blockSize;
				// read blocks
				System.arraycopy(data, offsetA, tileA, 0, blockSize);
				System.arraycopy(data, offsetB, tileB, 0, blockSize);
				// flip blocks
				if(blockSize == 16) {
					swapTileA(tileA, 0);
					swapTileA(tileB, 0);
					swapTileRGB(tileA, 8);
					swapTileRGB(tileB, 8);
				}
				else {
					swapTileRGB(tileA, 0);
					swapTileRGB(tileB, 0);
				}
				// write blocks
				System.arraycopy(tileA, 0, data, offsetB, blockSize);
				System.arraycopy(tileB, 0, data, offsetA, blockSize);
			}
		}
	}
	
	protected abstract void swapTileRGB(byte[] tile, int offsetInBytes);
	protected abstract void swapTileA(byte[] tile, int offsetInBytes);
	
	@Override
	public final void uncompress(
		final ITexture dstTex, final int dstTexIdx, final int dstLevel,
		final int srcTexIdx, final int srcLevel
	) {
		// The destination level must be at least as large as the source level, since every visible
		// source texel is written at the same coordinates with z 0.
		final int width = getLevelWidth(srcLevel);
		final int height = getLevelHeight(srcLevel);
		final int numBlocksX = (width + 3) / 4;
		final int numBlocksY = (height + 3) / 4;
		final int srcOffsetInBytes = getOffsetInBytes(srcTexIdx, srcLevel);
		
		final byte[] tile = new byte[blockSize];
		final int[] pixels = new int[16];
		for(int blockY = 0; blockY < numBlocksY; ++blockY) {
			for(int blockX = 0; blockX < numBlocksX; ++blockX) {
				final int blockOffsetInBytes = srcOffsetInBytes + ((blockY * numBlocksX + blockX) * blockSize);
				System.arraycopy(this.pixels, blockOffsetInBytes, tile, 0, blockSize);
				decodeTile(pixels, tile, blockX, blockY, width, height);
				// Edge blocks are clipped to the texels that lie inside the level; with width 6,
				// blockX 1 gives min(4, 6-4) = 2 columns.
				final int pixelsY = MathFunc.min(4, height - (blockY << 2));
				for(int pixY = 0; pixY < pixelsY; ++pixY) {
					final int pixelsX = MathFunc.min(4, width - (blockX << 2));
					for(int pixX = 0; pixX < pixelsX; ++pixX) {
						dstTex.setColor(
							dstTexIdx, dstLevel, (blockX << 2) + pixX, (blockY << 2) + pixY, 0, pixels[(pixY << 2) + pixX]
						);
					}
				}
			}
		}
	}

	/**
	 * Decodes the visible texels of one block into pixels; subclasses may override.
	 */
	protected void decodeTile(
		final int[] pixels, final byte[] tile, final int blockX, final int blockY,
		final int width, final int height
	) {
		// Fills pixels as a 4x4 grid indexed (pixY << 2) + pixX and leaves entries outside the
		// visible area unchanged.
		final int pixelsY = MathFunc.min(4, height - (blockY << 2));
		for(int pixY = 0; pixY < pixelsY; ++pixY) {
			final int pixelsX = MathFunc.min(4, width - (blockX << 2));
			for(int pixX = 0; pixX < pixelsX; ++pixX) {
				pixels[(pixY << 2) + pixX] = getColor(tile, pixX, pixY);
			}
		}
	}
	
	
	@Override
	public final int getDataType() {
		return 5121; // GL_UNSIGNED_BYTE
	}
	
	@Override
	public int getColor(final int texture, final int level, final int x, final int y, final int z) {
		// The block is found from x/4 and y/4 in the level's row of blocks, while the full x and y
		// are passed on for the subclass to reduce to block-local coordinates.
		final int numLevelBlocksX = (getLevelWidth(level) + 3) / 4;
		final int blockIdx = (x / 4) + (y / 4) * numLevelBlocksX;
		final int offsetInBytes = getOffsetInBytes(texture, level) + (blockIdx * blockSize);
		final byte[] tile = new byte[blockSize];
		System.arraycopy(pixels, offsetInBytes, tile, 0, blockSize);
		return getColor(tile, x, y);
	}
	
	protected abstract int getColor(byte[] tile, int x, int y);
	
	@Override
	public final byte getChannel(final int texture, final int level, final int channel, final int x, final int y, final int z) {
		// channel picks one byte of the packed color, with channel 0 the lowest; for 0xAABBCCDD,
		// channel 1 gives 0xCC.
		return (byte)((getColor(texture, level, x, y, z) & (0xff << (channel << 3))) >> (channel << 3));
	}
	
	@Override
	public final int getFormat() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public final void setColor(final int texture, final int level, final int x, final int y, final int z, final int color) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public final void setChannel(final int texture, final int level, final int channel, final int x, final int y, final int z, final byte value) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public final TextureID.RgbMode getRgbMode(final int level) {
		// The level is used only on the first call; later calls return the cached mode for any
		// level.
		if(rgbChannelMode == null) {
			rgbChannelMode = TextureByte.getRgbChannelMode(this, level);
		}
		return rgbChannelMode;
	}
	
	@Override
	public final TextureID.AlphaMode getAlphaMode(final int level) {
		if(alphaChannelMode == null) {
			alphaChannelMode = TextureByte.getAlphaChannelMode(this, level);
		}
		return alphaChannelMode;
	}
	
	@Override
	public final void setChannelMode(final TextureID.RgbMode rgbMode, final TextureID.AlphaMode alphaMode) {
		rgbChannelMode = rgbMode;
		alphaChannelMode = alphaMode;
	}
}
