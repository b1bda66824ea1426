/*
 * Manages one float vertex store with a float view, a lazily made byte view, an OpenGL buffer name
 * and its usage. attach and allocate replace the store and null the byte view so it is rebuilt
 * over the new store; slice, positionAt and byteViewAt reposition shared views; destroy deletes
 * the GL buffer and detaches the store.
 */
package app.engine;

import com.ixledex.memory.BufferAllocator;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class VertexBuffer implements IDestroyable {
    private FloatBuffer floatView;
    @Deprecated ByteBuffer legacyBytes;
    private ByteBuffer byteView;
    long byteOffset;
    long byteLength;
    int glBuffer;
    int glUsage;
    boolean dirty;
    int dirtyOffset;
    int floatsPerVertex;
    /**
     * Byte size handed to newByteBuffer by allocate; zero or less makes allocate drop the store.
     */
    int capacity;
    int positionLocation;
    int normalLocation;
    int colorLocation;
    int texCoordLocation;
    int boneLocation;
    int tangentLocation;

    VertexBuffer() {
        super();
        this.legacyBytes = null;
        this.floatView = null;
        this.byteView = null;
        this.byteOffset = 0L;
        this.byteLength = 0L;
        this.glBuffer = 0;
        // Starts as GL_STATIC_DRAW, the same value destroy restores.
        this.glUsage = 35044;
        this.floatsPerVertex = 0;
        this.dirtyOffset = 0;
        this.capacity = 0;

        this.resetAttributes();
    }

    final void attach(ByteBuffer floats) {
        if (floats != null) {
            this.legacyBytes = floats;
            this.floatView = Renderer.copyBuffer(this.legacyBytes).asFloatBuffer();
            this.byteView = null;
        }
        else {
            this.legacyBytes = null;
            this.floatView = null;
            this.byteView = null;
        }
    }

    final void allocate() {
        if (this.capacity > 0) {
            // Only grows; a larger existing store is kept as it is, with no limit adjusted.
            if (legacyBytes == null || legacyBytes.capacity() < capacity) {
                this.legacyBytes = BufferAllocator.newByteBuffer(capacity);
                this.floatView = Renderer.copyBuffer(legacyBytes).asFloatBuffer();
                this.byteView = null;
            }
        }
        else {
            this.legacyBytes = null;
            this.floatView = null;
            this.byteView = null;
        }
    }

    final FloatBuffer slice(int offset, int length) {
        // Offset is in floats, length in vertices; e.g. floatsPerVertex 8 and slice(16, 2) give
        // position 16, limit 32.
        this.floatView.limit(offset + this.floatsPerVertex * length);
        this.floatView.position(offset);
        return this.floatView;
    }

    final FloatBuffer positionAt(int floatOffset) {
        // Opening the view to full capacity first keeps a limit from an earlier slice from
        // blocking the new position.
        this.floatView.limit(this.floatView.capacity());
        this.floatView.position(floatOffset);
        return this.floatView;
    }

    final ByteBuffer byteViewAt(int vertexOffset) {
        if (this.byteView == null) {
            this.byteView = Renderer.copyBuffer(this.legacyBytes);
        }
        // vertexOffset counts floats and the window spans one vertex; e.g. offset 8 with 6 floats
        // per vertex gives bytes 32 to 56.
        this.byteView.limit((vertexOffset << 2) + (this.floatsPerVertex << 2));
        this.byteView.position(vertexOffset << 2);
        return this.byteView;
    }

    final void resetAttributes() {
        this.positionLocation = -1;
        this.normalLocation = -1;
        this.colorLocation = -1;
        this.texCoordLocation = -1;
        this.boneLocation = -1;
        this.tangentLocation = -1;
        this.dirty = false;
    }

    final boolean createGlBuffer(IGL gl, boolean staticUsage) {
        // Usage is chosen only when the name is first created; later calls cannot switch it.
        if (this.glBuffer == 0) {
            this.glBuffer = gl.glGenBuffer();
            // GL_STATIC_DRAW : GL_DYNAMIC_DRAW
            this.glUsage = staticUsage ? 35044 : 35048;
        }
        return this.glBuffer != 0;
    }

    @Override
    public final void destroy(IGLApi iglApi) {
        if (glBuffer != 0) {
            iglApi.getGL().glDeleteBuffer(this.glBuffer);
        }

        this.glBuffer = 0;
        this.glUsage = 35044;
        this.attach(null);
    }
}
