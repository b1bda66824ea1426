package com.ixledex.model.writer;

import com.ixledex.io.Stream;

/** Where and how an asset is written. */
public class WriterSettings {
	/** The output stream. */
	public Stream stream;
	/** Encryption key, or null for a plain file. */
	public byte[] key;
	/** Compresses the data with LZMA. */
	public boolean lzmaCompression;
}
