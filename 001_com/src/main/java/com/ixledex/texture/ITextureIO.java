package com.ixledex.texture;

import com.ixledex.io.Stream;

import java.io.IOException;

/**
 * Reader and writer of one family of image files, registered with TextureIO.
 */
public interface ITextureIO {
	public boolean isReadSupported(Stream stream);
	public ITexture readTexture(Stream stream) throws IOException;
	public boolean isWriteSupported(Stream stream);
	public void writeTexture(TextureWriterParam param, ITexture texture) throws IOException;
	public String[] getExtensions(boolean read);
}
