/*
 * Makes a Stream seekable by reading it through a buffered channel and opening it again from the
 * start whenever a seek goes backward.
 */
package app.engine;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.channels.Channels;

public final class StreamSeekableInput extends BufferedChannelInput implements IByteInputStream.Seekable {

    private final Stream stream;

    public StreamSeekableInput(Stream streamInput, ByteOrder order) throws IOException {
        super(null, order, 1 << 20);// Use a 1MB buffer.
        this.stream = streamInput;
        reopen();
    }

    @Override
    public final void close() throws IOException {
        try {
            super.close();
        } finally {
            this.stream.close();
        }
    }

    private void reopen() throws IOException {
        // This class's close also closes the Stream, so each reopen, the one in the constructor
        // included, closes the Stream before opening it again and resets the position to zero.
        close();

        this.channel = Channels.newChannel(this.stream.open());
    }

    @Override
    public final void seek(long target) throws IOException {
        long currentPosition;
        if (target < (currentPosition = getPosition())) {// Moving backward.
            reopen();// Reopen the input, and skip to the desired location.
            currentPosition = getPosition();
        }
        // For example, at position 500, seek(200) reopens and skips 200, while seek(800) skips
        // 300.
        skip(target - currentPosition);// Move forward to the desired location.
    }

    @Override
    public final long tell() {
        return getPosition();
    }
}
