/*
 * Reads typed values from a byte stream in length-limited chunks, charging each read to a
 * ChunkHeader. A read that would pass the chunk's length throws IOException before the stream is
 * touched. readHeader starts a chunk by reading a 2-byte id and a 4-byte length. The returned
 * header is then passed to each later read of that chunk, and its consumed count already includes
 * those 6 bytes.
 */
package app.engine;

import com.ixledex.io.IByteInputStream;

import java.io.Closeable;
import java.io.IOException;

public final class BinaryChunkReader implements Closeable {
	public static final class ChunkHeader {
		public int id;
		/**
		 * A length of 0 turns off the bound check in checkSpace; consumed counts every byte read
		 * through this header.
		 */
		int length = 0, consumed = 0;

		ChunkHeader() {
		}
	}

	private final IByteInputStream stream;

	public BinaryChunkReader(IByteInputStream stream) {
		this.stream = stream;
	}
	
	public int readByte(ChunkHeader header) throws IOException {
		// The check runs before consumed changes or the stream is read, so a failed check leaves
		// both untouched.
		checkSpace(header, 1);
		header.consumed++;
		return stream.readByte();
	}

	public int readUnsignedShort(ChunkHeader header) throws IOException {
		checkSpace(header, 2);
		header.consumed += 2;
		return stream.readShort() & 0xFFFF;
	}
	
	public void readUnsignedShorts(ChunkHeader header, int[] values) throws IOException {
		checkSpace(header, 2*values.length);
		header.consumed += 2*values.length;
		
		short[] temp = new short[values.length];
		stream.readShorts(temp, 0, temp.length);
		for(int i=0; i<values.length; i++)
			values[i] = (int) (temp[i] & 0xFFFF);
	}

	public int readInt(ChunkHeader header) throws IOException {
		checkSpace(header, 4);
		header.consumed += 4;
		return stream.readInt();
	}

	public void readInts(ChunkHeader header, long[] values) throws IOException {
		checkSpace(header, 4*values.length);
		header.consumed += 4*values.length;
		
		for(int i=0; i<values.length; i++)
			values[i] = (long) stream.readInt();
	}

	public float readFloat(ChunkHeader header) throws IOException {
		checkSpace(header, 4);
		header.consumed += 4;
		return stream.readFloat();
	}
	
	public void readFloats(ChunkHeader header, float[] values) throws IOException {
		checkSpace(header, 4*values.length);
		header.consumed += 4*values.length;
		stream.readFloats(values, 0, values.length);
	}

	public String readString(ChunkHeader header) throws IOException {
		// zero-terminated string of at most 256 bytes
		byte[] buffer = new byte[256];
		for(int i=0; i<buffer.length; i++) {
			buffer[i] = (byte) readByte(header);
			if (buffer[i] == 0) {
				return new String(buffer, 0, i);
			}
		}
		// With no zero among the 256 bytes, all 256 bytes form the string.
		return new String(buffer);
	}

	public void skip(ChunkHeader header, int num) throws IOException {
		for(int i=0; i<num; i++) 
			readByte(header);
	}
	
	public ChunkHeader readHeader() {
		ChunkHeader h = new ChunkHeader();
		h.consumed = 0;
		// Both reads run while length is still 0, so checkSpace cannot fail here; a stream
		// IOException is rethrown unchecked.
		try { h.id = readUnsignedShort(h); } catch (IOException e) { throw new RuntimeException(e); }
		try { h.length = readInt(h); } catch (IOException e) { throw new RuntimeException(e); }
		return h;
	}

	private final static void checkSpace(ChunkHeader header, int numBytes) throws IOException {
		if (header.length > 0 && (header.consumed + numBytes) > header.length)
			throw new IOException("Chunk space exceed");
	}

	@Override
	public void close() throws IOException {
		this.stream.close();
	}
}
