package com.ixledex.util.awt;

import com.ixledex.texture.ITexture;
import com.ixledex.texture.format.TextureByte;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * Converts between AWT images and byte textures: channels R, G, B, A, rows from the bottom (GL
 * order, as Dds flips its rows to), so texture coordinate v = 0 is the bottom of the image.
 */
public final class TextureUtilsAwt
{
	private TextureUtilsAwt()
	{}

	/** A 1 channel texture for gray images, 4 channels with alpha, else 3. */
	public static ITexture fromBufferedImage(final BufferedImage image)
	{
		final int width = image.getWidth(), height = image.getHeight();
		final boolean gray = image.getType() == BufferedImage.TYPE_BYTE_GRAY;
		final int numChannels = gray ? 1 : image.getColorModel().hasAlpha() ? 4 : 3;
		final byte[] pixels = new byte[width * height * numChannels];
		final Raster raster = image.getRaster();
		int i = 0;
		for(int y = height - 1; y >= 0; y--)
		{
			for(int x = 0; x < width; x++)
			{
				if(gray)
				{
					pixels[i++] = (byte) raster.getSample(x, y, 0);
					continue;
				}
				final int argb = image.getRGB(x, y);
				pixels[i++] = (byte) (argb >>> 16);
				pixels[i++] = (byte) (argb >>> 8);
				pixels[i++] = (byte) argb;
				if(numChannels == 4)
				{pixels[i++] = (byte) (argb >>> 24);}
			}
		}
		return new TextureByte(numChannels, width, height, 1, pixels);
	}

	/** The given level of the given sub-texture; 2 channels give luminance and alpha. */
	public static BufferedImage convertToBufferedImage(final ITexture texture, final int textureIndex, final int level)
	{
		final int width = texture.getLevelWidth(level), height = texture.getLevelHeight(level);
		final int numChannels = texture.getNumChannels();
		final boolean alpha = numChannels == 2 || numChannels == 4;
		final BufferedImage image = new BufferedImage(width, height, numChannels == 1 ? BufferedImage.TYPE_BYTE_GRAY
				: alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				final int r = texture.getChannel(textureIndex, level, 0, x, y, 0) & 0xFF;
				if(numChannels == 1)
				{
					image.getRaster().setSample(x, height - 1 - y, 0, r);
					continue;
				}
				final int g = numChannels < 3 ? r : texture.getChannel(textureIndex, level, 1, x, y, 0) & 0xFF;
				final int b = numChannels < 3 ? r : texture.getChannel(textureIndex, level, 2, x, y, 0) & 0xFF;
				final int a = alpha ? texture.getChannel(textureIndex, level, numChannels - 1, x, y, 0) & 0xFF : 255;
				image.setRGB(x, height - 1 - y, (a << 24) | (r << 16) | (g << 8) | b);
			}
		}
		return image;
	}
}
