/*
 * Buffers primitive writes in one direct ByteBuffer kept in write mode, encodes them in the given
 * byte order and passes them to a WritableByteChannel. Each write first calls flushIfFull, which
 * empties the buffer to the channel when the value would not fit. The buffer's position is
 * therefore always the number of pending bytes. Large byte arrays skip the buffer when it is
 * empty. Data reaches the channel only through flush or close.
 */
package app.engine;

import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.MathFunc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.WritableByteChannel;

public final class BufferedChannelOutput implements IByteOutputStream {

    private final WritableByteChannel channel;

    private final ByteBuffer buffer;

    public BufferedChannelOutput(WritableByteChannel channel, ByteOrder order, int bufferSize) {
        this.channel = channel;
        // The size must be at least eight bytes, or a long or double still does not fit after a
        // flush and the view put throws BufferOverflowException.
        this.buffer = ByteBuffer.allocateDirect(bufferSize);
        this.buffer.order(order);
    }

    @Override
    public final void writeByte(byte value) throws IOException {
        flushIfFull(1);
        this.buffer.put(value);
    }

    @Override
    public final void writeBytes(byte[] buffer, int offset, int len) throws IOException {
        int count;
        while (len > 0) {
            // This flushes only when the buffer is full, so pending bytes reach the channel ahead
            // of any direct write and the byte order of the stream is kept.
            flushIfFull(1);
            if (this.buffer.position() == 0) {// Buffer is empty: write straight to the channel.
                // count is what one channel write accepted, which may be less than len; the loop
                // writes the rest.
                count = this.channel.write(ByteBuffer.wrap(buffer, offset, len));
            } else {
                // For example, an 8192-byte buffer holding 100 pending bytes takes 8092 bytes of a
                // 10000-byte array here; the next pass flushes and writes the other 1908 straight
                // to the channel.
                count = MathFunc.min(len, this.buffer.remaining());
                this.buffer.put(buffer, offset, count);
            }
            offset += count;
            len -= count;
        }
    }

    @Override
    public final void writeChar(char value) throws IOException {
        flushIfFull(2);
        // The view starts at the buffer's position and uses its byte order, but putting through it
        // leaves the buffer's position unchanged, so the position is moved by two here.
        this.buffer.asCharBuffer().put(value);
        this.buffer.position(this.buffer.position() + 2);
    }

    @Override
    public final void writeChars(char[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            flushIfFull(2);
            CharBuffer charBuffer = this.buffer.asCharBuffer();
            // The view holds remaining/2 chars: with 7 bytes of room, 3 chars go in, and the next
            // pass flushes for the rest.
            int count = MathFunc.min(len, charBuffer.remaining());
            charBuffer.put(buffer, offset, count);
            offset += count;
            len -= count;
            this.buffer.position(this.buffer.position() + (count << 1));
        }
    }

    @Override
    public final void writeShort(short value) throws IOException {
        flushIfFull(2);
        this.buffer.asShortBuffer().put(value);
        this.buffer.position(this.buffer.position() + 2);
    }

    @Override
    public final void writeShorts(short[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            flushIfFull(2);
            ShortBuffer shortBuffer = this.buffer.asShortBuffer();
            // The leftover room is counted in whole shorts, so one odd spare byte stays unused
            // when the next pass flushes.
            int count = MathFunc.min(len, shortBuffer.remaining());
            shortBuffer.put(buffer, offset, count);
            offset += count;
            len -= count;
            this.buffer.position(this.buffer.position() + (count << 1));
        }
    }

    @Override
    public final void writeInt(int value) throws IOException {
        flushIfFull(4);
        this.buffer.asIntBuffer().put(value);
        this.buffer.position(this.buffer.position() + 4);
    }

    @Override
    public final void writeInts(int[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            flushIfFull(4);
            IntBuffer intBuffer = this.buffer.asIntBuffer();
            int count = MathFunc.min(len, intBuffer.remaining());
            intBuffer.put(buffer, offset, count);
            offset += count;
            len -= count;
            this.buffer.position(this.buffer.position() + (count << 2));
        }
    }

    @Override
    public final void writeFloat(float value) throws IOException {
        flushIfFull(4);
        this.buffer.asFloatBuffer().put(value);
        this.buffer.position(this.buffer.position() + 4);
    }

    @Override
    public final void writeFloats(float[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            flushIfFull(4);
            FloatBuffer floatBuffer = this.buffer.asFloatBuffer();
            int count = MathFunc.min(len, floatBuffer.remaining());
            floatBuffer.put(buffer, offset, count);
            offset += count;
            len -= count;
            this.buffer.position(this.buffer.position() + (count << 2));
        }
    }

    @Override
    public final void writeLong(long value) throws IOException {
        flushIfFull(8);
        this.buffer.asLongBuffer().put(value);
        this.buffer.position(this.buffer.position() + 8);
    }

    @Override
    public final void writeLongs(long[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            flushIfFull(8);
            LongBuffer longBuffer = this.buffer.asLongBuffer();
            // Eight bytes per long: 20 bytes of room take 2 longs, and the 4 spare bytes stay
            // unused when the next pass flushes.
            int count = MathFunc.min(len, longBuffer.remaining());
            longBuffer.put(buffer, offset, count);
            offset += count;
            len -= count;
            this.buffer.position(this.buffer.position() + (count << 3));
        }
    }

    @Override
    public final void writeDouble(double value) throws IOException {
        flushIfFull(8);
        this.buffer.asDoubleBuffer().put(value);
        this.buffer.position(this.buffer.position() + 8);
    }

    @Override
    public final void writeDoubles(double[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            flushIfFull(8);
            DoubleBuffer doubleBuffer = this.buffer.asDoubleBuffer();
            int count = MathFunc.min(len, doubleBuffer.remaining());
            doubleBuffer.put(buffer, offset, count);
            offset += count;
            len -= count;
            this.buffer.position(this.buffer.position() + (count << 3));
        }
    }

    @Override
    public final void close() throws IOException {
        // The flush comes first so that pending bytes are written before the channel is closed.
        flush();
        this.channel.close();
    }

    @Override
    public final void flush() throws IOException {// Flush pending data from the buffer to the channel.
        int count;
        // With no pending bytes, no write is made.
        if ((count = this.buffer.position()) > 0) {
            /*
			 * Current position (set to the amount of valid, unwritten data).
			 * Set position to zero, and limit to the old position.
			 * Write out data between position and limit.
			 * Repeat while any unwritten data remains.
			 */
            this.buffer.position(0);
            this.buffer.limit(count);
            while (this.buffer.hasRemaining()) {
                this.channel.write(this.buffer);
            }
            // Return the buffer to a write state.
            this.buffer.clear();
        }
    }

    private void flushIfFull(int sizeof) throws IOException {/* Check if buffer overflow would occur. */
        // For example, with 3 bytes of room, writeInt flushes first but writeShort does not.
        if (sizeof > this.buffer.remaining()) {
            flush();
        }
    }
}
