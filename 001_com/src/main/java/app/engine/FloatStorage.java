/*
 * Keeps a byte store of sixteen floats per element with a float view over it: allocate grows the
 * store only when it is too small, slice repositions that one shared float view, and reset drops
 * both buffers and zeroes gpuOffset.
 */
package app.engine;

import com.ixledex.memory.BufferAllocator;
import com.ixledex.renderer.Renderer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class FloatStorage {
    private FloatBuffer floats;
    private ByteBuffer bytes;
    public long gpuOffset;

    FloatStorage() {}

    final FloatBuffer slice(int offset, int length) {
        this.floats.limit(offset + (length << 4));
        this.floats.position(offset);
        return this.floats;
    }

    final void allocate(int bufferSize) {
        // Example: bufferSize 3 gives 3 << 4 = 48 floats, times 4 = 192 bytes.
        int newSize = (bufferSize << 4) << 2;

        if (this.bytes == null || this.bytes.capacity() < newSize) {
            this.bytes = BufferAllocator.newByteBuffer(newSize);
            this.floats = Renderer.copyBuffer(this.bytes).asFloatBuffer();
        }
        else if (this.bytes.capacity() > newSize) {
            this.bytes.limit(newSize);
        }
    }

    public final void reset() {
        this.floats = null;
        this.bytes = null;
        this.gpuOffset = 0L;
    }
}
