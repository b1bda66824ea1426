/*
 * Reads a binary 3D Studio file by wrapping the stream as little-endian bytes. The first chunk
 * header must carry the main chunk id, and the chunk reader then walks that chunk's contents into
 * the model before post-processing.
 */
package com.ixledex.model.reader.ds3;

import app.engine.BinaryChunkReader;
import app.engine.Reader3ds;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.nio.ByteOrder;

/** 3D Studio (.3ds) reader. */
public final class Ds3Reader implements IModelReader {

	/** The id of the main chunk holding the whole file. */
	private static final int MAIN_CHUNK = 0x4D4D;

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		final Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());

		final Reader3ds reader = new Reader3ds(settings);
		// The try-with-resources closes the byte stream, and the finally block also closes the
		// Stream itself.
		try (IByteInputStream in = IByteInputStream.of(stream.open(), ByteOrder.LITTLE_ENDIAN)) {
			settings.fireStreamAccess_(stream);
			reader.chunkReader = new BinaryChunkReader(in);
			BinaryChunkReader.ChunkHeader main = reader.chunkReader.readHeader();
			// Files whose first chunk is not the main chunk are rejected before anything is read
			// into the model.
			if (main.id != MAIN_CHUNK) throw new IOException("Not a 3DS file: " + stream.getName());
			reader.readChunks(model, main);
		} finally {
			stream.close();
		}
		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "3ds".equalsIgnoreCase(settings.getFormatExtension());
	}
}
