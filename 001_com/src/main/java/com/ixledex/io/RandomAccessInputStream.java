package com.ixledex.io;

import com.ixledex.io.log.Check;
import com.ixledex.math.MathFunc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper to access an input stream with a seek position.
 * The stream is quickly encapsulate into byte array buffer delegate.<br>
 * 
 */
public final class RandomAccessInputStream extends InputStream {

    /**
     * Raw data.
     */
    private final InputStream source;

    /**
     * 建立虚拟缓冲区。映射InputStream的数据，并等候接收
     */
    private final ByteArray buffer; 

    /**
     * Indicate if the source must be closed if this stream is closed.
     */
    private final boolean closeSource;

    /**
     * 管理buffer缓冲的拔出位置
     */
    private int position;
	

    /**
     * Create a new random access input over the provided source and configure management.
     * @param source is raw input stream to adapt for seek mode
     * @param closeSource indicate to close source if the random access input stream is closed as well.
     */
    private RandomAccessInputStream(InputStream source, boolean closeSource, ByteArray buffer) {
        super();
        // Wrapping another RandomAccessInputStream is rejected; use view() to share its buffer
        // instead.
        Check.checkArgument(!(source instanceof RandomAccessInputStream));
        this.source = source;
        this.buffer = buffer;
        this.closeSource = closeSource;
    }

    /**
     * @param source is the input stream to access
     */
    public RandomAccessInputStream(InputStream source) {
        this(source, true, new ByteArray(source));
    }

    /**
     * Create a new view over this raw data. A viewer can release the source
     * and must not close it as well. It only close its own resources . 
     * @return a viewer over this data
     */
    public final RandomAccessInputStream view() {
        // A view shares source and buffer but starts at position 0 and never closes the source.
        return new RandomAccessInputStream(source, false, buffer);
    }

    /**
     * @return source buffered size
     * @throws IOException on buffer fetching
     */
    public final int size() throws IOException {
        // Fetches fully before reading the size, unlike available(), which adds source.available()
        // to the buffered rest.
        buffer.fetchFully();
        return buffer.size();
    }

    /**
     * Set a new position on shared buffer.
     * @param pos is the input stream position to set
     */
    public final void setPosition(final long pos) {
        // The position must be non-negative and fit in an int; 3000000000 is rejected because the
        // cast changes it. It is not checked against the buffer size.
        Check.checkArgument(pos >= 0 && pos == (int) pos, "Wrong position: %s", pos);
        position = (int) pos;
    }

    /**
     * {@inheritDoc}
     * Get a data at a precise position.
     */
    @Override
    public final int read() throws IOException {
        final int data = buffer.readAt(position);
        // The position advances by one on every call, whatever readAt returns.
        position++;
        return data;
    }

    @Override
    public final int read(byte[] bytes, int off, int len) throws IOException {
        final int read = buffer.read(bytes, off, position, len);
        position += read;
        return read;
    }

    @Override
    public final int available() throws IOException {
        // Clamped so a position past the buffered data counts 0. For example, size 100 at position
        // 120 gives 0 + source.available().
        final int sizeLeft = MathFunc.max(buffer.size() - position, 0);
        return sizeLeft + source.available();
    }

    @Override
    public final void close() throws IOException {
        // Only the stream built by the public constructor closes the source. Views sharing it are
        // left reading a closed source.
        if (closeSource) {
            source.close();
        }
    }

    /**
     * @return the random access input stream position.
     */
    public final int getPosition() {
        return position;
    }
}
