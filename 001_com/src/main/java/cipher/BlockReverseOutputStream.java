/*
 * XORs each written byte with a repeating key before passing it to the wrapped stream. The key
 * position carries over between calls, so single-byte and array writes share one key sequence, and
 * a split write encodes the same as one write of the whole array. An empty key fails on the first
 * write with an ArrayIndexOutOfBoundsException.
 */
package cipher;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Repeating-key XOR output stream: the write side of {@code app.engine.XorInputStream}, which
 * decodes what it writes.
 */
public final class BlockReverseOutputStream extends OutputStream
{
    private final OutputStream      out;
    private final byte[]            key;
    private int                     keyIndex;
    private final byte[]            buffer = new byte[4096];

    public BlockReverseOutputStream(OutputStream out, byte[] key)
    {
        this.out = out;
        this.key = key;
    }

    @Override
    public final void write(int b) throws IOException
    {
        this.out.write((b ^ this.nextKey()) & 0xFF);
    }

    @Override
    public final void write(byte[] data, int off, int len) throws IOException
    {
        while (len > 0)
        {
            // Encodes in chunks of at most 4096 bytes through the reused buffer, so the caller's
            // array is never modified.
            final int count = Math.min(len, this.buffer.length);
            for (int i = 0; i < count; i++)
            {
                this.buffer[i] = (byte)(data[off + i] ^ this.nextKey());
            }
            this.out.write(this.buffer, 0, count);
            off += count;
            len -= count;
        }
    }

    @Override
    public final void flush() throws IOException
    {
        this.out.flush();
    }

    @Override
    public final void close() throws IOException
    {
        this.out.close();
    }

    private final byte nextKey()
    {
        final byte k = this.key[this.keyIndex];
        // Wraps around: with a 3-byte key the index runs 0, 1, 2, 0, 1.
        this.keyIndex = (this.keyIndex + 1) % this.key.length;
        return k;
    }
}
