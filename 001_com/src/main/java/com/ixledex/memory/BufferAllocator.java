package com.ixledex.memory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Factory of direct buffers in native byte order, as native APIs need them.
 */
public final class BufferAllocator {

	private BufferAllocator() {
	}

	public static ByteBuffer newByteBuffer(int nBytes) {
		return ByteBuffer.allocateDirect(nBytes).order(ByteOrder.nativeOrder());
	}

	public static FloatBuffer newFloatBuffer(int nFloats) {
		return newByteBuffer(nFloats << 2).asFloatBuffer();
	}

	public static IntBuffer newIntBuffer(int nInts) {
		return newByteBuffer(nInts << 2).asIntBuffer();
	}

	/**
	 * Decodes length bytes from offset as ISO-8859-1 text, without moving the buffer's position.
	 */
	public static String toString(ByteBuffer buffer, int offset, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
			bytes[i] = buffer.get(offset + i);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
}
