package com.ixledex.texture;

import com.ixledex.io.Stream;

/**
 * Options for ITextureIO.writeTexture. A null ddsFormat lets the writer choose (see
 * useDefaultCompression).
 */
public class TextureWriterParam {

	public final Stream stream;

	public Dds.DdsFormat ddsFormat;

	public Dds.DdsSwizzling ddsSwizzling = Dds.DdsSwizzling.NoSwizzling;

	public boolean useDefaultCompression;

	public boolean openGLEsCompression;

	public boolean useLzmaCompression;

	public byte[] encryptionKey;

	public TextureWriterParam(Stream stream) {
		this.stream = stream;
	}
}
