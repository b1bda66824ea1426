/*
 * Decodes a byte stream in blocks whose size is the key length. fillBlock gathers raw bytes from
 * the source until a block is full or the stream ends, and decodeBlock writes the decoded bytes
 * into output. read and skip then consume output through outputPos and available. Each full block
 * after the first is also XORed with the raw bytes of the block before it, so blocks must be
 * decoded in order, and previousBlock carries that state between calls.
 */
package app.engine;

import java.io.IOException;
import java.io.InputStream;

/** Simple block cipher */
public final class BlockCipherInputStream extends InputStream
{
    private final InputStream       source;
    private final byte[]            key;
    /**
     * block holds raw input bytes as read, output holds the decoded bytes, and previousBlock keeps
     * the raw bytes of the last decoded block for chaining.
     */
    private final byte[]            block,
                                    output,
                                    previousBlock;
    private int                     outputPos;
    /**
     * Count of decoded bytes not yet returned; inside fillBlock it briefly counts the raw bytes
     * gathered so far.
     */
    private int                     available;
    /**
     * Zero means the next block has no predecessor to chain with.
     */
    private int                     blockCount;

    public BlockCipherInputStream(InputStream source, byte[] key)
    {
        this.source = source;
        this.key = key;

        this.block          = new byte[key.length];
        this.previousBlock  = new byte[key.length];
        this.output         = new byte[key.length];
        this.outputPos      = 0;
        this.available      = 0;
        this.blockCount     = 0;
    }

    @Override
    public final int read() throws IOException
    {
        // fillBlock returns at once while decoded bytes remain, so calling it on every read only
        // refills when output is used up.
        this.fillBlock();
        if (this.available == 0)
            return -1;
        // Masking keeps the result in 0..255, so a 0xFF byte is not confused with the -1 end
        // marker.
        final int res = this.output[this.outputPos++] & 0xFF;
        this.available--;
        return res;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        int writtenBytes = 0;
        while (len > 0)
        {
            this.fillBlock();
            if (this.available == 0)
                break;
            // Copies the smaller of the request and the buffered bytes, then loops to refill. For
            // example, a request of 10 with 4 buffered and 16-byte blocks copies 4, then 6 from
            // the next block.
            final int ab = len > this.available ? this.available : len;
            System.arraycopy(this.output, this.outputPos, b, off, ab);
            writtenBytes += ab;
            len -= ab;
            off += ab;
            this.available -= ab;
            this.outputPos += ab;
        }
        // Returns -1 only when nothing at all was copied, as the InputStream contract requires.
        if (writtenBytes == 0)
            return -1;
        return writtenBytes;
    }

    @Override
    public final long skip(long skip) throws IOException
    {
        if (skip == 0)
            return 0;
        int skipped = 0;
        while (skip > 0)
        {
            this.fillBlock();
            if (this.available == 0)
                break;
            // Skipped bytes are still read and decoded, so the chaining state stays in step with
            // the stream position.
            final int as = skip > this.available ? this.available : (int)skip;
            skipped += as;
            skip -= as;
            this.available -= as;
            this.outputPos += as;
        }
        if (skipped == 0)
            return 0;
        return skipped;
    }

    @Override
    public final int available() throws IOException
    {
        final int available = this.available;
        int b = this.source.available();
        if (b <= 0 && available <= 0)
            return b;
        // Adds the bytes the source reports to the bytes already decoded here, counting negative
        // values as zero.
        return (b > 0 ? b : 0) + (available > 0 ? available : 0);

    }

    @Override
    public final void close() throws IOException
    {
        this.source.close();
    }

    private final void fillBlock() throws IOException
    {
        if (this.available > 0)
            return;
        // Loops because a source read may return fewer bytes than asked. It stops at end of
        // stream, leaving a short final block.
        while (this.available < this.block.length)
        {
            int read = this.source.read(this.block, this.available, this.block.length - this.available);
            if (read < 0)
                break;
            this.available += read;
        }
        this.decodeBlock();
    }

    private final void decodeBlock()
    {
        final int length = this.available;
        // The first block and a short final block are XORed with the key and then reversed. Other
        // blocks are also XORed, after reversal, with the previous raw block.
        if (this.blockCount == 0 || length < this.block.length)
        {
            xorBlock(this.output, this.block, this.key, length);
            reverseBlock(this.output, this.output, length);
        }
        else
        {
            xorBlock(this.output, this.block, this.key, length);
            reverseBlock(this.output, this.output, length);
            xorBlock(this.output, this.output, this.previousBlock, length);
        }
        // The raw bytes are saved, not the decoded ones, so the next block chains on the input
        // bytes.
        System.arraycopy(this.block, 0, this.previousBlock, 0, length);
        this.outputPos = 0;
        this.blockCount++;
    }

    private static final void reverseBlock(byte[] out, byte[] in, int length)
    {
        // Reverses both the byte order and the bits within each byte. For example,
        // [0x01,0x02,0x03] becomes [0xC0,0x40,0x80]. Both bytes of a pair are read before either
        // is written, so in and out may be the same array.
        final int half = length / 2;
        for (int i = 0; i < half; i++)
        {
            final int j = length - 1 - i;
            final byte bi = in[i];
            final byte bj = in[j];
            final byte bi2 = reverseBits(bi);
            final byte bj2 = reverseBits(bj);
            out[i] = bj2;
            out[j] = bi2;
        }
        // With an odd length, the middle byte stays in place but still has its bits reversed.
        if (length % 2 == 1)
            out[half] = reverseBits(in[half]);
    }

    private static final byte reverseBits(byte b)
    {
        // Mirrors the bits so that bit 0 swaps with bit 7, bit 1 with bit 6, and so on. For
        // example, 0x01 becomes 0x80 and 0x0F becomes 0xF0.
        return (byte)(
            (0x00 |
            (b & 0x01) << 7 |
            (b & 0x02) << 5 |
            (b & 0x04) << 3 |
            (b & 0x08) << 1 |
            (b & 0x10) >> 1 |
            (b & 0x20) >> 3 |
            (b & 0x40) >> 5 |
            (b & 0x80) >> 7));
    }

    private static final void xorBlock(byte[] out, byte[] block1, byte[] block2, int length)
    {
        for (int i = 0; i < length; i++)
            out[i] = (byte)(block1[i] ^ block2[i]);
    }
}
