package com.ixledex.texture;

import com.ixledex.opengl.IGL;

import java.nio.ByteBuffer;

/**
 * Image data in main memory: numTextures sub-textures (6 for a cube map), each a chain of
 * numLevels mip levels. Colors are packed with channel n in bits 8n to 8n+7 (red in the low byte,
 * alpha in the high byte).
 */
public interface ITexture extends Cloneable {
	public ITexture clone();
	public int getNumTextures();
	public int getNumChannels();
	public int getWidth();
	public int getHeight();
	public int getDepth();
	public int getNumLevels();
	public boolean hasAlpha();
	public int getOffsetInBytes(int texture, int level);
	public int getSizeInBytes(int level);
	public int getLevelWidth(int level);
	public int getLevelHeight(int level);
	public int getLevelDepth(int level);
	public void getRaw(int texture, int level, ByteBuffer storage);
	public void getRaw(int texture, int level, byte[] storage);
	public byte[] getRaw();
	public void flip(boolean flipX, boolean flipY);
	/** GL data type of the raw data, e.g. GL_UNSIGNED_BYTE. */
	public int getDataType();
	/** GL pixel format of the raw data, e.g. GL_RGBA. */
	public int getFormat();
	public int getInternalFormat(IGL gl, int numChannelBits);
	public int getColor(int texture, int level, int x, int y, int z);
	public byte getChannel(int texture, int level, int channel, int x, int y, int z);
	public void setColor(int texture, int level, int x, int y, int z, int color);
	public void setChannel(int texture, int level, int channel, int x, int y, int z, byte value);
	/** alphaTestThreshold is used when the mode has to be computed from the data. */
	public TextureID.RgbMode getRgbMode(int alphaTestThreshold);
	public TextureID.AlphaMode getAlphaMode(int alphaTestThreshold);
	/** Explicit modes; null makes the getters compute them from the data again. */
	public void setChannelMode(TextureID.RgbMode rgbMode, TextureID.AlphaMode alphaMode);
}
