/*
 * XORs each byte from the source with the key bytes in turn, wrapping back to the first key byte
 * after the last. keyIndex is shared by read, bulk read and skip, so the key stays aligned with
 * the position in the stream.
 */
package app.engine;

import java.io.IOException;
import java.io.InputStream;

/** Repeating-key XOR stream */
public final class XorInputStream extends InputStream
{
    private final InputStream       source;
    private final byte[]            key;
    /**
     * Index of the next key byte to use; it stays in 0..key.length-1.
     */
    private int       keyIndex;

    public XorInputStream(InputStream source, byte[] key)
    {
        this.source = source;
        this.key = key;
        this.keyIndex = 0;
    }

    @Override
    public final int read() throws IOException
    {
        int b = this.source.read();
        if (b >= 0)
        {
            b = this.xorByte((byte)b);
            // The byte returned by xorByte sign-extends, so it is masked back into 0..255.
            b &= 0xFF;
        }
        return b;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException
    {
        // Only the bytes actually read are transformed, so keyIndex advances by exactly that
        // count.
        final int read = this.source.read(b, off, len);
        if (read > 0)
        {
            for (int i = 0, j = off; i < read; i++, j++)
            {
                b[j] = this.xorByte(b[j]);
            }
        }
        return read;
    }

    @Override
    public final long skip(long n) throws IOException
    {
        final long skipped = this.source.skip(n);
        if (skipped > 0)
        {
            // Advances the key position by the number of bytes skipped. For example, with key
            // length 4, index 3 and 6 bytes skipped, (3+6)%4 gives 1.
            this.keyIndex = (int)((this.keyIndex + skipped) % this.key.length);
        }
        return skipped;
    }

    @Override
    public final int available() throws IOException
    {
        return this.source.available();
    }

    @Override
    public final void close() throws IOException
    {
        this.source.close();
    }

    private final byte xorByte(byte b)
    {
        b = (byte)(b ^ this.key[this.keyIndex]);
        this.keyIndex = (this.keyIndex + 1) % this.key.length;
        return b;
    }
}
