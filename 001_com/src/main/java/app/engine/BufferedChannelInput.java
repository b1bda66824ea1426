/*
 * Reads primitive values and arrays from a ReadableByteChannel through one direct ByteBuffer,
 * which stays in read mode and decodes in the byte order given at construction. Before each read,
 * ensureAvailable refills the buffer from the channel and moves up to eight unread bytes to the
 * front, so a value split across two refills stays whole. Single-value reads then go through
 * requireAvailable, which turns a buffer that is still short into EOFException. The position field
 * counts the bytes handed out since construction or the last close.
 */
package app.engine;

import com.ixledex.io.ByteArray;
import com.ixledex.io.IByteInputStream;
import com.ixledex.math.MathFunc;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class BufferedChannelInput implements IByteInputStream {

    /**
     * Not final so a subclass can install a channel after construction; close sets it to null, and
     * a second close then only resets the counters.
     */
    protected ReadableByteChannel channel;

    private final ByteOrder order;

    private final ByteBuffer buffer;

    private long position;

    /**
     * Holds the leftover bytes while the buffer is compacted; eight bytes covers the widest value,
     * a long or double.
     */
    private final byte[] scratch = new byte[8];

    public BufferedChannelInput(ReadableByteChannel channel, ByteOrder order, int bufferSize) {
        this.channel = channel;
        this.order = order;
        // The size must be at least eight bytes, or readLong and readDouble can never find eight
        // bytes after a refill and always end in EOFException.
        this.buffer = ByteBuffer.allocateDirect(bufferSize);
        this.buffer.order(order);
        this.buffer.flip();// Switch to read mode.
    }

    @Override
    public void close() throws IOException {// Reset buffered channel input.
        this.position = 0L;
        // Setting the position to zero and then flipping makes the limit zero, so the buffer is
        // empty and the next read refills from the channel.
        this.buffer.position(0);
        this.buffer.flip();// Switch to read mode.
        if (this.channel != null) {

            this.channel.close();

            this.channel = null;
        }
    }

    @Override
    public int readByte() throws IOException {
        requireAvailable(1);
        byte value = this.buffer.get();
        this.position += 1L;
        // Masking returns the byte unsigned, in the range 0 to 255, instead of a negative value.
        return value & 255;
    }

    @Override
    public void readBytes(byte[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            ensureAvailable(1);
            int count;
            // A zero count after a refill means the channel gave nothing more. For example, len 10
            // with 4 bytes buffered copies 4 bytes, then the next pass refills and copies up to 6.
            if ((count = MathFunc.min(len, this.buffer.remaining())) <= 0) {
                throw new EOFException();
            }
            this.buffer.get(buffer, offset, count);
            this.position += count;
            offset += count;
            len -= count;
        }
    }

    @Override
    public char readChar() throws IOException {
        requireAvailable(2);
        char value = this.buffer.getChar();
        this.position += 2L;
        return value;
    }

    @Override
    public void readChars(char[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            // A request for two bytes refills when zero or one byte is left, so an odd byte from
            // the last read is carried to the front and paired with the next byte from the
            // channel.
            ensureAvailable(2);
            int count;
            // Dividing by two leaves out a trailing odd byte: with 7 bytes left, 3 chars are read
            // and the seventh byte waits for the next pass.
            if ((count = MathFunc.min(len, this.buffer.remaining() / 2)) <= 0) {
                throw new EOFException();
            }
            // The view starts at the buffer's position and uses its byte order, but reading
            // through it does not move the buffer, so the buffer is advanced by hand by two bytes
            // per char.
            this.buffer.asCharBuffer().get(buffer, offset, count);
            this.buffer.position(this.buffer.position() + (count << 1));
            this.position += (long) (count << 1);
            offset += count;
            len -= count;
        }
    }

    @Override
    public short readShort() throws IOException {
        requireAvailable(2);
        short value = this.buffer.getShort();
        this.position += 2L;
        return value;
    }

    @Override
    public void readShorts(short[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            ensureAvailable(2);
            int count;
            if ((count = MathFunc.min(len, this.buffer.remaining() / 2)) <= 0) {
                throw new EOFException();
            }
            this.buffer.asShortBuffer().get(buffer, offset, count);
            this.buffer.position(this.buffer.position() + (count << 1));
            this.position += (long) (count << 1);
            offset += count;
            len -= count;
        }
    }

    @Override
    public int readInt() throws IOException {
        requireAvailable(4);
        int value = this.buffer.getInt();
        this.position += 4L;
        return value;
    }

    @Override
    public void readInts(int[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            ensureAvailable(4);
            int count;
            // Four bytes per int: with 10 bytes left, 2 ints are read and the other 2 bytes are
            // carried over by the next refill.
            if ((count = MathFunc.min(len, this.buffer.remaining() / 4)) <= 0) {
                throw new EOFException();
            }
            this.buffer.asIntBuffer().get(buffer, offset, count);
            this.buffer.position(this.buffer.position() + (count << 2));
            this.position += (long) (count << 2);
            offset += count;
            len -= count;
        }
    }

    @Override
    public float readFloat() throws IOException {
        requireAvailable(4);
        float value = this.buffer.getFloat();
        this.position += 4L;
        return value;
    }

    @Override
    public void readFloats(float[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            ensureAvailable(4);
            int count;
            if ((count = MathFunc.min(len, this.buffer.remaining() / 4)) <= 0) {
                throw new EOFException();
            }
            this.buffer.asFloatBuffer().get(buffer, offset, count);
            this.buffer.position(this.buffer.position() + (count << 2));
            this.position += (long) (count << 2);
            offset += count;
            len -= count;
        }
    }

    @Override
    public long readLong() throws IOException {
        requireAvailable(8);
        long value = this.buffer.getLong();
        this.position += 8L;
        return value;
    }

    @Override
    public void readLongs(long[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            ensureAvailable(8);
            int count;
            // Eight bytes per long; a leftover of up to seven bytes still fits the scratch array
            // during compaction.
            if ((count = MathFunc.min(len, this.buffer.remaining() / 8)) <= 0) {
                throw new EOFException();
            }
            this.buffer.asLongBuffer().get(buffer, offset, count);
            this.buffer.position(this.buffer.position() + (count << 3));
            this.position += (long) (count << 3);
            offset += count;
            len -= count;
        }
    }

    @Override
    public double readDouble() throws IOException {
        requireAvailable(8);
        double value = this.buffer.getDouble();
        this.position += 8L;
        return value;
    }

    @Override
    public void readDoubles(double[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            ensureAvailable(8);
            int count;
            if ((count = MathFunc.min(len, this.buffer.remaining() / 8)) <= 0) {
                throw new EOFException();
            }
            this.buffer.asDoubleBuffer().get(buffer, offset, count);
            this.buffer.position(this.buffer.position() + (count << 3));
            this.position += (long) (count << 3);
            offset += count;
            len -= count;
        }
    }

    @Override
    public byte[] readFully() throws IOException {
        // Unread buffered bytes are drained and passed to onFetch before fetchFully reads the
        // channel through an InputStream view, so the buffer ends empty and the position grows by
        // the whole returned length.
        ByteArray ByteArray = new ByteArray(Channels.newInputStream(channel));
        if (this.buffer.remaining() > 0) {
            byte[] array = new byte[this.buffer.remaining()];
            this.buffer.get(array);
            ByteArray.onFetch(array);
        }
        ByteArray.fetchFully();
        byte[] array = ByteArray.toArray();
        this.position += (long) array.length;
        return array;
    }

    @Override
    public void skip(long len) throws IOException {
        long remaining = len;
        while (remaining > 0L) {
            // Each pass is capped at Integer.MAX_VALUE so the count fits an int; a larger skip
            // loops.
            int skip = (int) (remaining > (long) Integer.MAX_VALUE ? Integer.MAX_VALUE : remaining);
            // A refill happens only when eight bytes or fewer are left. Otherwise the pass drops
            // what is buffered: skip(1000) with 100 bytes buffered moves past those 100, and the
            // next pass refills the empty buffer.
            ensureAvailable(skip);
            int count;
            if ((count = MathFunc.min(skip, this.buffer.remaining())) == 0) {
                throw new EOFException();
            }
            this.buffer.position(this.buffer.position() + count);
            this.position += (long) count;
            remaining -= (long) count;
        }
    }

    @Override
    public int available() throws IOException {
        // An empty buffer gets one refill attempt; zero is returned if that read brought nothing.
        if (this.buffer.remaining() == 0) {
            ensureAvailable(1);
        }
        return this.buffer.remaining();
    }

    /**
     * Like ensureAvailable, but a value that still does not fit ends in EOFException.
     */
    private void requireAvailable(int numBytes) throws IOException {
        ensureAvailable(numBytes);
        if (this.buffer.remaining() < numBytes) {
            throw new EOFException();
        }
    }

    /**
     * For example, with 3 bytes left and a request for 8, the 3 bytes move to offset 0 and the
     * channel fills the space after them.
     */
    private void ensureAvailable(int recommendedBytes) throws IOException {
        int remaining;
        if ((remaining = this.buffer.remaining()) < recommendedBytes && remaining <= 8) {// Refill only when the leftover fits the scratch array.
            if (remaining > 0) {// Move unread data to the begining.
                this.buffer.get(this.scratch, 0, remaining);// Backup unread data.
                this.buffer.clear();// Clear the buffer.
                this.buffer.put(this.scratch, 0, remaining);// Restore unread data.
            } else {
                this.buffer.clear();
            }
            // This is a single read call and may fill less than the space; at the end of the
            // channel nothing is added, and the flip leaves only the carried bytes.
            this.channel.read(this.buffer);// Read data from channel.
            this.buffer.flip();// Switch to read mode.
        }
    }

    @Override
    public ByteOrder getOrder() {
        return this.order;
    }

    public final long getPosition() {
        return this.position;
    }
}
