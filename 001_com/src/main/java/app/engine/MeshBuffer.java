/*
 * Combines several LwoLoader parts into one vertex store and one IndexBuffer and uploads the store
 * to OpenGL. The constructor sums the parts' counts, allocate sizes the store from indexCount, and
 * vertexBytes, aliasBytes, indexShorts and indexInts reposition shared view objects to hand out
 * windows. upload does nothing until createGlBuffer has obtained a vertex buffer name, and the
 * index buffer is sent through its own upload.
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

public final class MeshBuffer implements IDestroyable {
    final LwoLoader[] parts;
    final IndexBuffer indices;
    final int vertexCount;
    final int indexCount;
    private ByteBuffer storage;
    private ByteBuffer storageView;
    private ByteBuffer storageAlias;
    int glBuffer;

    MeshBuffer(LwoLoader[] parts) {
        this.parts = parts;
        this.indices = new IndexBuffer();

        // Calculate buffer sizes

        int numBones = 0;
        int numVertices = 0;
        int numPolygons = 0;

        for (LwoLoader part : parts) {
            numBones += part.boneCount;
            numVertices += part.vertexCount;
            numPolygons += part.polygonCount;
        }

        this.indices.indexCount = numBones;
        this.vertexCount = numVertices;
        this.indexCount = numPolygons;
    }

    final IndexBuffer sliceIndices(int offset, int length) {
        return this.indices.slice(offset, length);
    }

    /**
     * Offset and length are in shorts; shortsView is non-null only after a 16-bit
     * IndexBuffer.allocate and before its upload, so pick the method matching indices.glType.
     */
    final ShortBuffer indexShorts(int offset, int length) {
        this.indices.shortsView.limit(offset + length);
        this.indices.shortsView.position(offset);
        return this.indices.shortsView;
    }

    final IntBuffer indexInts(int offset, int length) {
        this.indices.intsView.limit(offset + length);
        this.indices.intsView.position(offset);
        return this.indices.intsView;
    }

    /**
     * Offset is in bytes, length in 4-byte units; e.g. vertexBytes(16, 3) gives position 16, limit
     * 28. storageView and storageAlias are separate objects, so repositioning one leaves the other
     * alone.
     */
    final ByteBuffer vertexBytes(int offset, int length) {
        this.storageView.limit(offset + (length << 2));
        this.storageView.position(offset);
        return this.storageView;
    }

    final ByteBuffer aliasBytes(int offset, int length) {
        this.storageAlias.limit(offset + (length << 2));
        this.storageAlias.position(offset);
        return this.storageAlias;
    }

    final void allocate() {
        // Eight bytes per indexCount; e.g. 100 needs 800 bytes. A larger existing store is kept
        // with only its limit lowered.
        int sizeInBytes = (this.indexCount << 2) << 1;

        if (this.storage == null || this.storage.capacity() < sizeInBytes) {
            this.storage = BufferAllocator.newByteBuffer(sizeInBytes);
            this.storageView = Renderer.copyBuffer(this.storage);
            this.storageAlias = Renderer.copyBuffer(this.storage);
        }
        else if (this.storage.capacity() > sizeInBytes) {
            this.storage.limit(sizeInBytes);
        }
    }

    private void releaseBuffers() {
        this.storage = null;
        this.storageView = null;
        this.storageAlias = null;
    }

    final boolean createGlBuffer(IGL gl) {
        // create index buffer
        boolean result = this.indices.createGlBuffer(gl);

        // create vertex buffer
        if (result && this.glBuffer == 0) {
            // This name is requested only after the index buffer has one, so a false result means
            // either step failed.
            this.glBuffer = gl.glGenBuffer();
            result = this.glBuffer != 0;
        }

        return result;
    }

    final void upload(IGL gl) {
        if (this.glBuffer == 0) {
            return;
        }

        // Sends up to storage.limit(), which allocate lowers to the requested size when reusing a
        // larger store.
        int numBytes = this.storage.limit();

        // GL_ARRAY_BUFFER, GL_STATIC_DRAW
        gl.glBindBuffer(34962, this.glBuffer);
        gl.glBufferData(34962, numBytes, this.storage, 35044);
        gl.glBindBuffer(34962, 0);

        // All three views are dropped, so the window methods need a new allocate before use.
        this.releaseBuffers();
    }

    @Override
    public final void destroy(IGLApi iglApi) {
        // destroy index buffer
        this.indices.destroy(iglApi);

        // destroy vertex buffer
        IGL gl = iglApi.getGL();

        if (this.glBuffer != 0) {
            gl.glDeleteBuffer(this.glBuffer);
        }

        this.glBuffer = 0;
        this.storage = null;
        this.storageView = null;
        this.storageAlias = null;
    }
}
