/*
 * Reads an entire InputStream into memory at construction, then serves primitive reads and seeks
 * from the resulting ByteBuffer in the given byte order. The position field mirrors the buffer's
 * position. Single reads move both through the buffer's relative getters, while bulk reads go
 * through typed views and then set the buffer's position from the field, so the two must stay
 * equal. Reading past the data throws the buffer's BufferUnderflowException, not EOFException.
 */
package app.engine;

import com.ixledex.io.ByteArray;
import com.ixledex.io.IByteInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteArrayInput implements IByteInputStream.Seekable {

    private final InputStream stream;

    private final ByteOrder order;

    private ByteBuffer buffer;

    private long position;

    public ByteArrayInput(InputStream inputStream, ByteOrder byteOrder) {
        this.stream = inputStream;
        this.order = byteOrder;
        // Any failure while reading the stream, checked or not, is rethrown as RuntimeException,
        // so the constructor declares no IOException.
        try {
            ByteArray ByteArray = new ByteArray(inputStream);

            ByteArray.fetchFully();

            this.buffer = ByteArray.toByteBuffer(byteOrder);
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    @Override
    public final void close() throws IOException {
        // After close the buffer is null: available returns 0 and any read throws
        // NullPointerException.
        this.buffer = null;
        this.position = 0L;
        this.stream.close();
    }

    @Override
    public final int readByte() {
        int value = this.buffer.get() & 255;
        this.position += 1L;
        return value;
    }

    @Override
    public final void readBytes(byte[] buffer, int offset, int len) {
        this.buffer.get(buffer, offset, len);
        this.position += len;
    }

    @Override
    public final char readChar() {
        char value = this.buffer.getChar();
        this.position += 2L;
        return value;
    }

    @Override
    public final void readChars(char[] buffer, int offset, int len) {
        // The view reads from the current position without moving the buffer, so the buffer is set
        // to the advanced field value; 3 chars read from position 10 leave both at 16.
        this.buffer.asCharBuffer().get(buffer, offset, len);
        this.position += (long) (len << 1);
        this.buffer.position((int) this.position);
    }

    @Override
    public final short readShort() {
        short value = this.buffer.getShort();
        this.position += 2L;
        return value;
    }

    @Override
    public final void readShorts(short[] buffer, int offset, int len) {
        this.buffer.asShortBuffer().get(buffer, offset, len);
        this.position += (long) (len << 1);
        this.buffer.position((int) this.position);
    }

    @Override
    public final int readInt() {
        int value = this.buffer.getInt();
        this.position += 4L;
        return value;
    }

    @Override
    public final void readInts(int[] buffer, int offset, int len) {
        this.buffer.asIntBuffer().get(buffer, offset, len);
        this.position += (long) (len << 2);
        this.buffer.position((int) this.position);
    }

    @Override
    public final float readFloat() {
        this.position += 4L;
        return buffer.getFloat();
    }

    @Override
    public final void readFloats(float[] buffer, int offset, int len) {
        this.buffer.asFloatBuffer().get(buffer, offset, len);
        this.position += (long) (len << 2);
        this.buffer.position((int) this.position);
    }

    @Override
    public final long readLong() {
        long value = this.buffer.getLong();
        this.position += 8L;
        return value;
    }

    @Override
    public final void readLongs(long[] buffer, int offset, int len) {
        this.buffer.asLongBuffer().get(buffer, offset, len);
        this.position += (long) (len << 3);
        this.buffer.position((int) this.position);
    }

    @Override
    public final double readDouble() {
        double value = this.buffer.getDouble();
        this.position += 8L;
        return value;
    }

    @Override
    public final void readDoubles(double[] buffer, int offset, int len) {
        this.buffer.asDoubleBuffer().get(buffer, offset, len);
        this.position += (long) (len << 3);
        this.buffer.position((int) this.position);
    }

    @Override
    public final byte[] readFully() {
        // The array is sized to what remains after the current position, so it holds everything up
        // to the end.
        byte[] array = new byte[available()];
        readBytes(array, 0, array.length);
        return array;
    }

    @Override
    public final void skip(long count) {
        // A negative count moves backward; a target outside the buffer's limit makes position()
        // throw IllegalArgumentException.
        this.position += count;
        this.buffer.position((int) this.position);
    }

    @Override
    public final int available() {
        return (this.buffer == null) ? 0 : this.buffer.remaining();
    }

    @Override
    public final void seek(long position) {
        // The buffer is moved before the field, so a position outside the data throws and the
        // field keeps its old value.
        this.buffer.position((int) position);
        this.position = position;
    }

    @Override
    public final long tell() {
        return this.position;
    }

    @Override
    public final ByteOrder getOrder() {
        return this.order;
    }
}
