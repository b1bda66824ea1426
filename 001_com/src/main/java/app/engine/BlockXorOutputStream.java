/*
 * Encodes bytes on their way to another stream in blocks as long as the key. Writes fill a pending
 * block, and once it is full processBlock turns it into output. From the second block on,
 * processBlock XORs the block with the previous encoded block. It then reverses the order of the
 * bytes and the bits in each byte, XORs the result with the key and writes it. Only close writes a
 * final partial block, and that block skips the chaining step.
 */
package app.engine;

import java.io.IOException;
import java.io.OutputStream;

public final class BlockXorOutputStream extends OutputStream
{

    private final OutputStream out;
    private final byte[] key;
    private final byte[] buffer;
    /**
     * Holds the last encoded block after each processBlock, and the next full block reads it back
     * as its chaining input.
     */
    private final byte[] temp;
    private int bufferPos, blockCount;


    /**
     * The key length sets the block size of both buffers.
     */
    public BlockXorOutputStream(OutputStream stream, byte[] xorKey)
    {
        out = stream;
        key = xorKey;
        buffer = new byte[xorKey.length];
        temp = new byte[xorKey.length];
        bufferPos = 0;
        blockCount = 0;
    }


	// properties                                                                                                                 =====

    @Override
    public final void write(int b) throws IOException
    {
        buffer[bufferPos++] = (byte)b;
        flushIfFull();
    }

    @Override
    public final void write(byte[] data, int off, int len) throws IOException
    {
        // Each pass copies what fits in the pending block. With a 4-byte key, bufferPos 3 and len
        // 6, it copies 1 byte (filling a block), then 4 (another block), then leaves 1 pending.
        while (len > 0)
        {
            final int maxCount = buffer.length - bufferPos;
            final int count = len > maxCount ? maxCount : len;
            System.arraycopy(data, off, buffer, bufferPos, count);
            bufferPos += count;
            flushIfFull();
            len -= count;
            off += count;
        }
    }

    @Override
    public final void flush() throws IOException
    {
        // A partial block waits for more bytes. Only close writes it, as the last, short block.
        out.flush();
    }

    @Override
    public final void close() throws IOException
    {
        if (bufferPos > 0)
            processBlock();
        flush();
        out.close();
    }

    private final void flushIfFull() throws IOException
    {
        if (bufferPos < buffer.length)
            return;
        processBlock();
    }

    private final void processBlock() throws IOException
    {
        // The chaining XOR must read temp before reverseBlock overwrites it, and a short final
        // block is never chained.
        final int count = bufferPos;
        // perform XOR on previous block, if any
        if (blockCount != 0 && count >= buffer.length)
            xorBlock(buffer, temp, buffer, count);
        // reverse buffer
        reverseBlock(temp, buffer, count);
        // XOR with key
        xorBlock(temp, temp, key, count);
        // output data
        out.write(temp, 0, count);
        bufferPos = 0;
        blockCount++;
    }

    private static final void reverseBlock(byte[] out, byte[] in, int count)
    {
        // Swaps inward from both ends while bit-reversing, so [A,B,C] becomes [r(C),r(B),r(A)];
        // the middle byte of an odd count is handled after the loop.
        int pos1 = 0, pos2 = count-1;
        for (int a=0; a <count / 2; a++)
        {
            final byte b1 = (byte)in[pos1];
            final byte b2 = (byte)in[pos2];
            out[pos1++] = reverseBitsOfByte(b2);
            out[pos2--] = reverseBitsOfByte(b1);
        }
        if (count % 2 == 1)
            out[pos1] = reverseBitsOfByte((byte)in[pos1]);
    }

    private static final byte reverseBitsOfByte(byte b)
    {
        // Mirrors the bit order, so 0x01 becomes 0x80 and 0x0F becomes 0xF0. Masking first keeps
        // the sign-extended high bits of b out of the result.
        return (byte)(
                ((b&0x01) << 7) |
                ((b&0x02) << 5) |
                ((b&0x04) << 3) |
                ((b&0x08) << 1) |
                ((b&0x10) >> 1) |
                ((b&0x20) >> 3) |
                ((b&0x40) >> 5) |
                ((b&0x80) >> 7));
    }

    private static final void xorBlock(byte[] result, byte[] buffer, byte[] key, int count)
    {
        for (int a=0; a <count; a++)
            result[a] = (byte)(buffer[a] ^ key[a]);
    }

}
