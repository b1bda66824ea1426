/*
 * Decodes base-128 varints from a byte array, lowest seven bits first, with the high bit of each
 * byte marking that another byte follows, and can also undo the zigzag sign mapping.
 */
package app.engine;

/**
 * @hidden
 * <p>
 * Simple varint & zigzag decoder.
 */
final class VarIntDecoder {
    static int[] decodeZigZagInts(byte[] dataZigZagInts, int offset, int count) {
        final int[] dst = new int[count];
        final int uintsCount = count;
        for (int i = 0; i < uintsCount; ++i) {
            offset = readVarInt(dataZigZagInts, offset, dst, i);
            // Zigzag undo maps odd values to negatives: 4 becomes 2 and 3 becomes -2.
            dst[i] = ((dst[i] >>> 1) ^ (-(1 & dst[i])));
        }
        return dst;
    }

    static int[] decodeVarInts(byte[] dataVarInts, int offset, int count) {
        final int[] dst = new int[count];
        final int uintsCount = count;
        for (int i = 0; i < uintsCount; ++i) {
            offset = readVarInt(dataVarInts, offset, dst, i);
        }
        return dst;
    }

    private static int readVarInt(byte[] data, int position, int[] dst, int intIdx) {
        int bitShift = 0;
        int shift7;
        int val = 0;
        do {
            // At most five bytes are read per value; a sixth continuation byte throws.
            if (bitShift >= Integer.SIZE) {
                throw new IndexOutOfBoundsException();
            }
            shift7 = data[position++];
            val |= (shift7 & 127) << bitShift;
            bitShift += 7;

        } while ((shift7 & 128) != 0);

        dst[intIdx] = val;
        return position;
    }
}
