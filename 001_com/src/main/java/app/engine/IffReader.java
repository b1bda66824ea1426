/*
 * Reads IFF data from a byte stream, with each read charged to an IffChunk that bounds it by the
 * chunk's size. readFileHeader and readChunkHeader open a file or a sub-chunk, reading a 4-byte ID
 * followed by a 4-byte or 2-byte size. They store that size plus the header length and set
 * consumed to match. Callers pass the chunk to the typed reads, use skipRemaining to finish it,
 * and use addConsumed to charge a finished sub-chunk to its parent. A read past the size throws a
 * RuntimeException.
 */
package app.engine;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.log.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads IFF chunks (a four-character ID followed by a size) and keeps track
 * of how many bytes of each chunk have been consumed.
 */
public final class IffReader implements Closeable {
	public static final class IffChunk {
		public String id;
		int size = 0, consumed = 0;

		IffChunk() {
		}
	}
	private final IByteInputStream stream;

	public IffReader(IByteInputStream stream) {
		this.stream = stream;
	}

	private int readUnsignedByte(IffChunk chunk) throws IOException {
		checkSpace(chunk, 1);
		chunk.consumed++;
		return stream.readByte() & 0x000000FF;
	}

	int readUnsignedShort(IffChunk chunk) throws IOException {
		checkSpace(chunk, 2);
		chunk.consumed += 2;
		return stream.readShort() & 0x0000FFFF;
	}

	int readInt(IffChunk chunk) throws IOException {
		checkSpace(chunk, 4);
		chunk.consumed += 4;
		return stream.readInt();
	}

	float readFloat(IffChunk chunk) throws IOException {
		return Float.intBitsToFloat(readInt(chunk));
	}
	
	public void readBytes(IffChunk chunk, byte[] dst) throws IOException {
		checkSpace(chunk, 4);
		chunk.consumed += 4;
		stream.readBytes(dst, 0, 4);
	}

	int readVariableLengthInt(IffChunk chunk) throws IOException {
		int value = readUnsignedShort(chunk);
		// A first short whose high byte is 0xFF marks the 4-byte form: with 0xFF01 then 0x0203,
		// the low byte 0x01 is shifted to bits 16–23 and combined with the second short, giving
		// 0x010203.
		if ((value & 0xFF00) == 0xFF00) {
			value = (value & 0x000000FF) << 16;
			value |= readUnsignedShort(chunk) & 0x0000FFFF;
		}
		return value;
	}

	String readZeroTerminatedString(IffChunk chunk) throws IOException {
		byte[] buffer = new byte[256];
		for(int i=0; i<buffer.length; i++) {
			buffer[i] = (byte) readUnsignedByte(chunk);
			if (buffer[i] == 0) {
				// strings are padded to an even length
				if (i % 2 == 0) {
					if (readUnsignedByte(chunk) != 0) {
						throw new RuntimeException("The byte read should be 0.");
					}
				}
				return new String(buffer, 0, i);
			}
		}
		return new String(buffer);
	}

	String readFourCC(IffChunk chunk) throws IOException {
		byte[] b = new byte[4];
		readBytes(chunk, b);
		return new String(b);
	}

	/**
	 * Each remaining byte passes through readUnsignedByte, so afterwards consumed equals size.
	 */
	void skipRemaining(IffChunk chunk) throws IOException {
		int l = chunk.size - chunk.consumed;
		for(int i=0; i<l; i++) 
			readUnsignedByte(chunk);

	}

	/**
	 * Adds every byte read through a sub-chunk to the enclosing chunk, so the parent's own bound
	 * check and skipRemaining stay correct.
	 */
	static void addConsumed(IffChunk target, IffChunk source) {
		target.consumed += source.consumed;
	}

	public IffChunk readFileHeader() throws IOException {
		IffChunk h = new IffChunk();
		try {
			h.id = readFourCC(h);
		} catch(RuntimeException e) {
			Log.printStack(e);
		}
		try {
			h.size = readInt(h) + 8; // the stored size excludes the 8 header bytes (ID and size)
		} catch(RuntimeException e) {
			Log.printStack(e);
		}
		// The size was 0 during the header reads, so checkSpace allowed them. Setting consumed
		// afterwards makes the header bytes count against the new size.
		h.consumed = 8;
		return h;
	}

	final IffChunk readChunkHeader() throws IOException {
		IffChunk h = new IffChunk();
		try {
			byte[] buffer = new byte[4];
			readBytes(h, buffer);
			h.id = new String(buffer);
		} catch (RuntimeException e) {
			Log.printStack(e);
		}
		try {
			h.size = readUnsignedShort(h) + 6; // the stored size excludes the 6 header bytes (4 bytes ID, 2 bytes size)
		} catch (RuntimeException e) {
			Log.printStack(e);
		}
		h.consumed = 6;
		return h;
	}

	private static void checkSpace(IffChunk header, int num) {
		if (header.size > 0 && (header.consumed + num) > header.size)
			throw new RuntimeException("Chunk space exceed");
	}

	@Override
	public void close() throws IOException {
		this.stream.close();
	}
}
