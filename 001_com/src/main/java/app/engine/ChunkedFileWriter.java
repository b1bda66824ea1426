package app.engine;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Writes nested little-endian chunks (a 16-bit id and a 32-bit length that includes the 6 header
 * bytes), as 3DS files use. A chunk's length is written when it ends.
 */
public final class ChunkedFileWriter {

	public static final class Chunk {
		public final int id;
		/** Bytes written into the chunk after its header, children included. */
		public int size;
		long start;

		public Chunk(int id) {
			this.id = id;
		}
	}

	public final RandomAccessFile file;

	public ChunkedFileWriter(RandomAccessFile file) throws IOException {
		this.file = file;
		file.setLength(0);
	}

	/** Writes the header with a length to be filled in by {@link #endChunk(Chunk)}. */
	public final void beginChunk(Chunk chunk) throws IOException {
		chunk.start = file.getFilePointer();
		chunk.size = 0;
		writeRawShort(chunk.id);
		writeRawInt(0);
	}

	public final void endChunk(Chunk chunk) throws IOException {
		long end = file.getFilePointer();
		file.seek(chunk.start + 2);
		writeRawInt(6 + chunk.size);
		file.seek(end);
	}

	/** Counts a finished child chunk into its parent. */
	public static final void addChild(Chunk parent, Chunk child) {
		parent.size += 6 + child.size;
	}

	public final void writeByte(Chunk chunk, int value) throws IOException {
		file.write(value);
		chunk.size++;
	}

	public final void writeShort(Chunk chunk, int value) throws IOException {
		writeRawShort(value);
		chunk.size += 2;
	}

	public final void writeInt(Chunk chunk, int value) throws IOException {
		writeRawInt(value);
		chunk.size += 4;
	}

	public final void writeFloat(Chunk chunk, float value) throws IOException {
		writeInt(chunk, Float.floatToIntBits(value));
	}

	/** Writes a zero terminated string. */
	public final void writeString(Chunk chunk, String value) throws IOException {
		byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
		file.write(bytes);
		file.write(0);
		chunk.size += bytes.length + 1;
	}

	private void writeRawShort(int value) throws IOException {
		file.write(value & 0xFF);
		file.write((value >>> 8) & 0xFF);
	}

	private void writeRawInt(int value) throws IOException {
		writeRawShort(value);
		writeRawShort(value >>> 16);
	}
}
