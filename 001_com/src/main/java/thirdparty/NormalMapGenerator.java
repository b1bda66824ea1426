package thirdparty;

import com.ixledex.texture.ITexture;
import com.ixledex.texture.format.TextureByte;

/** Turns a height map into a DOT3 (tangent space) normal map. */
public final class NormalMapGenerator {

	/** Height difference, in pixels, of the full height range. */
	private static final float BUMPINESS = 4f;

	private NormalMapGenerator() {
	}

	/**
	 * @param heightMap The height is the mean of the colour channels of each pixel (level 0).
	 * @param texture The texture (cube face or layer) of heightMap to read.
	 * @param heightInAlpha keep the height in the alpha channel of the result
	 * @return An RGB (or RGBA) texture whose colour is the normal (n + 1) / 2 of each pixel. The
	 *         edges wrap around, as tiled textures do. */
	public static ITexture convertToDot3(ITexture heightMap, int texture, boolean heightInAlpha) {
		final int width = heightMap.getWidth(), height = heightMap.getHeight();
		final int channels = heightMap.getNumChannels();
		final int colorChannels = heightMap.hasAlpha() && channels > 1 ? channels - 1 : channels;
		final float[] heights = new float[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int sum = 0;
				for (int c = 0; c < colorChannels; c++)
					sum += heightMap.getChannel(texture, 0, c, x, y, 0) & 0xFF;
				heights[y * width + x] = sum / (255f * Math.max(1, colorChannels));
			}
		final int outChannels = heightInAlpha ? 4 : 3;
		final byte[] pixels = new byte[width * height * outChannels];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				float left = heights[y * width + (x + width - 1) % width];
				float right = heights[y * width + (x + 1) % width];
				float down = heights[((y + height - 1) % height) * width + x];
				float up = heights[((y + 1) % height) * width + x];
				float nx = (left - right) * 0.5f * BUMPINESS;
				float ny = (down - up) * 0.5f * BUMPINESS;
				float nz = 1f;
				float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
				int i = (y * width + x) * outChannels;
				pixels[i] = encode(nx / length);
				pixels[i + 1] = encode(ny / length);
				pixels[i + 2] = encode(nz / length);
				if (heightInAlpha) pixels[i + 3] = (byte) Math.round(heights[y * width + x] * 255f);
			}
		return new TextureByte(outChannels, width, height, 1, pixels);
	}

	private static byte encode(float component) {
		return (byte) Math.round((component * 0.5f + 0.5f) * 255f);
	}
}
