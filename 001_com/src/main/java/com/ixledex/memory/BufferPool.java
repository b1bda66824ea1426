/*
 * Hands out typed views onto one per-thread scratch ByteBuffer that acts as a bump allocator. Each
 * use call reserves bytes at the current position, returns a view covering exactly those bytes and
 * advances the position. push saves a position and pop returns to it, so everything taken between
 * a matching pair is reclaimed at once, while rewind resets to zero. Views stay backed by the
 * shared buffer and remain valid only until that region is handed out again.
 */
package com.ixledex.memory;

import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public final class BufferPool {

	public static final ByteBuffer wrap(String s) {
		// Uses the platform default charset and adds no terminator.
		byte[] bytes = s.getBytes();
		ByteBuffer buffer = useByteBuffer(bytes.length);
		buffer.put(bytes);
		// Leaves the view at position 0, ready to be read.
		buffer.rewind();
		return buffer;
	}

	public static final IntBuffer wrap(int[] data) {
		IntBuffer buffer = useIntBuffer(data.length);
		buffer.put(data);
		buffer.rewind();
		return buffer;
	}

	public static final FloatBuffer wrap(float[] data) {
		FloatBuffer buffer = useFloatBuffer(data.length);
		buffer.put(data);
		buffer.rewind();
		return buffer;
	}

	/**
	 * Writes into the caller's buffer from its current position and rewinds it; its limit is left
	 * as it was.
	 */
	public static final FloatBuffer wrap(FloatBuffer buffer, float[] data) {
		buffer.put(data);
		buffer.rewind();
		return buffer;
	}

	public static final IntBuffer wrap(int data) {
		IntBuffer buffer = useIntBuffer(1);
		buffer.put(data);
		buffer.rewind();
		return buffer;
	}

	public static final DoubleBuffer useDoubleBuffer(int nDoubles) {
		BufferState state = states.get();
		// Shifting by 3 multiplies by 8 bytes per double, so 10 doubles reserve 80 bytes.
		int numBytes = nDoubles << 3;
		// Runs before the position is read because it may replace the buffer.
		state.ensureCapacity(numBytes);

		int position = state.buffer.position();
		// The temporary limit bounds the view, so it covers exactly numBytes from the current
		// position.
		state.buffer.limit(position + numBytes);
		DoubleBuffer buffer = state.buffer.asDoubleBuffer();

		// Restores the full limit and advances past the reserved region so the next request starts
		// after it.
		state.buffer.limit(state.buffer.capacity());
		state.buffer.position(position + numBytes);

		return buffer;
	}

	public static final FloatBuffer useFloatBuffer(int nFloats) {
		BufferState state = states.get();
		int numBytes = nFloats << 2;
		state.ensureCapacity(numBytes);

		int position = state.buffer.position();
		state.buffer.limit(position + numBytes);
		FloatBuffer buffer = state.buffer.asFloatBuffer();

		state.buffer.limit(state.buffer.capacity());
		state.buffer.position(position + numBytes);

		return buffer;
	}

	public static final IntBuffer useIntBuffer(int nInts) {
		BufferState state = states.get();
		int numBytes = nInts << 2;
		state.ensureCapacity(numBytes);

		int position = state.buffer.position();
		state.buffer.limit(position + numBytes);
		IntBuffer buffer = state.buffer.asIntBuffer();

		state.buffer.limit(state.buffer.capacity());
		state.buffer.position(position + numBytes);

		return buffer;
	}

	public static final ShortBuffer useShortBuffer(int nShorts) {
		BufferState state = states.get();
		int numBytes = nShorts << 1;
		state.ensureCapacity(numBytes);

		int position = state.buffer.position();
		state.buffer.limit(position + numBytes);
		ShortBuffer buffer = state.buffer.asShortBuffer();

		state.buffer.limit(state.buffer.capacity());
		state.buffer.position(position + numBytes);

		return buffer;
	}

	public static final ByteBuffer useByteBuffer(int nBytes) {
		BufferState state = states.get();
		state.ensureCapacity(nBytes);

		int position = state.buffer.position();
		state.buffer.limit(position + nBytes);
		// slice starts at the current position. A slice's byte order is big-endian by default, so
		// native order is set explicitly.
		ByteBuffer buffer = state.buffer.slice();
		buffer.order(ByteOrder.nativeOrder());

		state.buffer.limit(state.buffer.capacity());
		state.buffer.position(position + nBytes);

		return buffer;
	}

	public static final void push() {
		BufferState state = states.get();
		// Records the current position for a later pop, which releases everything reserved since
		// then.
		state.positions.add(state.buffer.position());
	}

	public static final void pop() {
		BufferState state = states.get();
		// A pop without a matching push throws.
		if (state.positions.isEmpty())
			throw new IllegalStateException();

		int pos = state.positions.removeLast();
		state.buffer.position(pos);
	}

	public static final void rewind() {
		BufferState state = states.get();
		// Sets the position to 0 and the limit to capacity; positions saved by push are not
		// removed.
		state.buffer.clear();
		state.buffer.rewind();
	}

	public static ByteBuffer viewBufferElements(ByteBuffer buffer, int offset, int length) {
		// The limit is set before the position because position() throws when the new position
		// exceeds the current limit. The caller's buffer is changed in place and returned.
		buffer.limit(offset + length);
		buffer.position(offset);

		return buffer;
	}

	public static ShortBuffer viewBufferElements(ShortBuffer buffer, int offset, int length) {
		buffer.limit(offset + length);
		buffer.position(offset);

		return buffer;
	}

	public static IntBuffer viewBufferElements(IntBuffer buffer, int offset, int length) {
		buffer.limit(offset + length);
		buffer.position(offset);

		return buffer;
	}

	public static FloatBuffer viewBufferElements(FloatBuffer buffer, int offset, int length) {
		buffer.limit(offset + length);
		buffer.position(offset);

		return buffer;
	}

	/**
	 * Reports only the current thread's buffer capacity.
	 */
	public static final int getMemoryUsage() {
		return states.get().buffer.capacity();
	}


	private BufferPool() {
	}

	/**
	 * One state per thread, so calls from different threads never share a buffer and need no
	 * locking.
	 */
	private static final ThreadLocal<BufferState> states = ThreadLocal.withInitial(BufferState::new);

	static final class BufferState {
		ByteBuffer buffer;
		/**
		 * Positions saved by push, consumed last-in first-out by pop.
		 */
		final Array<Integer> positions;

		public BufferState() {
			int initialSize = 1024;
			buffer = BufferAllocator.newByteBuffer(initialSize);
			positions = new Array<>();
		}

		public final void ensureCapacity(int nBytes) {
			// When too few bytes remain, a buffer sized position plus at least 64 bytes replaces
			// the old one and the position is restored. At position 1000 in a 1024-byte buffer, a
			// 40-byte request finds 24 remaining, so a 1064-byte buffer is made. Views handed out
			// earlier still point into the previous buffer.
			if (buffer.remaining() < nBytes) {
				int pos = buffer.position();
				buffer = BufferAllocator.newByteBuffer(pos + MathFunc.max(nBytes, 64));
				buffer.position(pos);
			}
		}
	}
}
