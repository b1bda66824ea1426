/*
 * Builds an index array in memory, choosing 16- or 32-bit entries from the vertex count, and sends
 * it to an OpenGL element array buffer. The calls work only in order: allocate sets up the store
 * and typed views, createGlBuffer obtains a buffer name, and upload, which returns at once without
 * a name, sends bytesView and then drops the typed views while keeping the byte store for reuse.
 * slice makes IndexBuffers over a sub-range of the same store and GL buffer name, and destroy
 * deletes the GL buffer and clears every reference.
 */
package app.engine;

import com.ixledex.memory.BufferAllocator;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public final class IndexBuffer implements IDestroyable {
    int indexCount;
    int glBuffer;
    int glType;
    ShortBuffer shorts;
    IntBuffer ints;
    private ByteBuffer bytes;
    ShortBuffer shortsView;
    IntBuffer intsView;
    private ByteBuffer bytesView;

    IndexBuffer() {}

    final void allocate(int indexCount, int maxVertexCount) {
        this.indexCount = indexCount;

        // Vertex counts up to 65534 keep 16-bit indices; e.g. 70000 vertices switch to 32-bit, so
        // 1000 indices take 4000 bytes instead of 2000.
        if (maxVertexCount > 0xfffe) {
            this.glType = 5125; // GL_UNSIGNED_INT

            int sizeInBytes = (indexCount << 2);

            // The store is replaced only when absent or too small; otherwise it is reused with its
            // limit lowered to the new size and fresh typed views taken from it.
            if (this.bytes == null || this.bytes.capacity() < sizeInBytes) {
                this.bytes = BufferAllocator.newByteBuffer(sizeInBytes);
                this.bytesView = Renderer.copyBuffer(this.bytes);
                this.ints = Renderer.copyBuffer(this.bytes).asIntBuffer();
                this.intsView = Renderer.copyBuffer(this.bytes).asIntBuffer();
            }
            else {
                this.bytes.limit(sizeInBytes);
                this.bytesView.limit(sizeInBytes);
                this.ints = Renderer.copyBuffer(this.bytes).asIntBuffer();
                this.intsView = Renderer.copyBuffer(this.bytes).asIntBuffer();
            }
            // Only the active width keeps non-null views, so glType tells whether shorts or ints
            // is usable.
            this.shorts = null;
            this.shortsView = null;
        }
        else {
            this.glType = 5123; // GL_UNSIGNED_SHORT

            int sizeInBytes = (indexCount << 1);

            if (this.bytes == null || this.bytes.capacity() < sizeInBytes) {
                this.bytes = BufferAllocator.newByteBuffer(sizeInBytes);
                this.bytesView = Renderer.copyBuffer(this.bytes);
                this.shorts = Renderer.copyBuffer(this.bytes).asShortBuffer();
                this.shortsView = Renderer.copyBuffer(this.bytes).asShortBuffer();
            }
            else {
                this.bytes.limit(sizeInBytes);
                this.bytesView.limit(sizeInBytes);
                this.shorts = Renderer.copyBuffer(this.bytes).asShortBuffer();
                this.shortsView = Renderer.copyBuffer(this.bytes).asShortBuffer();
            }

            this.ints = null;
            this.intsView = null;
        }
    }

    private void reset() {
        this.shorts = null;
        this.shortsView = null;
        this.ints = null;
        this.intsView = null;
    }

    /**
     * The slice shares glBuffer and glType with this buffer, so destroying a slice deletes the GL
     * buffer the parent also uses.
     */
    final IndexBuffer slice(int indexStart, int indexCount) {
        IndexBuffer indexBufferSlice = new IndexBuffer();
        indexBufferSlice.indexCount = indexCount;
        indexBufferSlice.glBuffer = this.glBuffer;
        indexBufferSlice.glType = this.glType;

        if (this.glType == 5123) {
            // Index units become bytes; e.g. a 16-bit slice(10, 6) positions at byte 20 with limit
            // 20 + 12 = 32.
            indexStart <<= 1;

            indexBufferSlice.bytes = Renderer.copyBuffer(this.bytes);
            indexBufferSlice.bytes.limit(indexStart + (indexCount << 1));
            indexBufferSlice.bytes.position(indexStart);

            indexBufferSlice.bytesView = Renderer.copyBuffer(indexBufferSlice.bytes);

            indexBufferSlice.shorts = Renderer.copyBuffer(indexBufferSlice.bytes).asShortBuffer();
            indexBufferSlice.shortsView = Renderer.copyBuffer(indexBufferSlice.bytes).asShortBuffer();
        }
        else {
            indexStart <<= 2;

            indexBufferSlice.bytes = Renderer.copyBuffer(this.bytes);
            indexBufferSlice.bytes.limit(indexStart + (indexCount << 2));
            indexBufferSlice.bytes.position(indexStart);

            indexBufferSlice.bytesView = Renderer.copyBuffer(indexBufferSlice.bytes);

            indexBufferSlice.ints = Renderer.copyBuffer(indexBufferSlice.bytes).asIntBuffer();
            indexBufferSlice.intsView = Renderer.copyBuffer(indexBufferSlice.bytes).asIntBuffer();
        }

        return indexBufferSlice;
    }

    final boolean createGlBuffer(IGL gl) {
        if (this.glBuffer == 0) {
            this.glBuffer = gl.glGenBuffer();
        }
        // A name is generated only once; false means generation returned 0, and upload will then
        // do nothing.
        return this.glBuffer != 0;
    }

    final void upload(IGL gl) {
        if (this.glBuffer == 0) {
            return;
        }

        // The byte count comes from indexCount and the entry width, not from the buffer's limit.
        int numBytes = this.indexCount * (this.glType == 5123 ? 2 : 4);

        // GL_ELEMENT_ARRAY_BUFFER, GL_STATIC_DRAW
        gl.glBindBuffer(34963, this.glBuffer);
        gl.glBufferData(34963, numBytes, this.bytesView, 35044);
        gl.glBindBuffer(34963, 0);

        // bytes and bytesView survive so a later allocate can reuse the capacity, but shorts and
        // ints stay null until allocate runs again.
        this.reset();
    }

    @Override
    public final void destroy(IGLApi iglApi) {
        if (this.glBuffer != 0) {
            iglApi.getGL().glDeleteBuffer(this.glBuffer);
        }

        this.glBuffer = 0;
        this.bytes = null;
        this.bytesView = null;
        this.shorts = null;
        this.shortsView = null;
        this.ints = null;
        this.intsView = null;
        this.glType = 0;
    }
}
