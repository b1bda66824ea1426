/*
 * Writes a shape into a Batch. Shapes call reserve, then offset, vertex and the point, line,
 * triangle and quad methods, and finally build. Positions and normals pass through the
 * TransformStack fed by push and pop. The batch is allocated on the first vertex or primitive,
 * with the UV count and the normal and color flags from the constructor. When a frustum is given,
 * the builder is also its own culler and tests volumes against that frustum.
 */
package com.ixledex.shape.builder;

import app.engine.TransformStack;

import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;

public class BatchShapeBuilder implements IShapeBuilder<Batch>, IShapeCuller {

    private final Batch batch;
    private final int numUv;
    private final boolean hasNrm;
    private final boolean hasClr;
    private final TransformStack transformer;
    private final IShapeCuller culler;

    public BatchShapeBuilder(Batch batch, int numUv, boolean hasNrm, boolean hasClr, Frustum frustum) {
        this.batch = batch;
        this.numUv = numUv;
        this.hasNrm = hasNrm;
        this.hasClr = hasClr;
        this.transformer = new TransformStack(frustum);
        // With a null frustum getCuller returns null, so shapes have no culler to consult.
        this.culler = frustum == null ? null : this;
    }

    public Batch getBatch() {
        return batch;
    }

    public int getNumUv() {
        return numUv;
    }

    @Override
    public boolean isHasNrm() {
        return hasNrm;
    }

    @Override
    public boolean isHasClr() {
        return hasClr;
    }

    public TransformStack getTransformer() {
        return transformer;
    }

    @Override
    public void reserve(int vertexCount, int indexCount, Batch.PolygonType type) {
        batch.reserve(vertexCount, indexCount, type);
    }

    @Override
    public void push(Mat4x4 matrix) {
        transformer.push(matrix);
    }

    @Override
    public void pop() {
        transformer.pop();
    }

    @Override
    public boolean isCulled(IVolume<?> volume) {
        // With no frustum nothing is ever culled.
        if (transformer.frustum != null) {
            // Test the volume in the space of the current transform, if any
            if (!transformer.modelStack.isEmpty()) {
                // While a model matrix is pushed, the volume is wrapped with the top matrix and
                // tested in that space. The result is returned at once, so the untransformed test
                // below runs only on an empty stack.
                return !OrientedVolume.of(volume, transformer.modelStack.peek()).insideFrustum(transformer.frustum);
            }
            if (!volume.insideFrustum(transformer.frustum)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public IShapeCuller getCuller() {
        return culler;
    }

    @Override
    public int offset(Batch.PolygonType type) {
        // Before allocation no vertex exists, so the offset is 0. After it, the offset is the
        // count already written. For example, after 8 vertices the next shape's first vertex has
        // index 8. The indices given to point, line, triangle and quad reach the batch unchanged,
        // so they must already include this offset.
        if (batch.isAllocated()) {
            return batch.getNumVerticesWritten();
        } else {
            return 0;
        }
    }

    @Override
    public void vertex(Vec3 position, float[] uv, Vec3 normal, Color4b color) {
        BatchUtil util = BatchUtil.get();
        Batch batch = allocatedBatch();
        // The position goes through the current top transform before it is packed.
        float[] p = util.pos(transformer.transform(position));
        // A null normal stays null. Otherwise it goes through the top normal matrix when one is
        // pushed, writing into the shared scratch vector.
        float[] n = normal == null
                ? null
                : util.n(!transformer.normalStack.isEmpty()
                        ? transformer.normalStack.peek().multiply(transformer.scratch, normal)
                        : normal);
        byte[] c = util.c(color);
        batch.putVertex(p, uv, n, c);
    }

    @Override
    public void point(int vertex) {
        allocatedBatch().putPoint(vertex);
    }

    @Override
    public void line(int vertex1, int vertex2) {
        allocatedBatch().putLine(vertex1, vertex2);
    }

    @Override
    public void triangle(int vertex1, int vertex2, int vertex3) {
        allocatedBatch().putTriangle(vertex1, vertex2, vertex3);
    }

    @Override
    public void quad(int vertex1, int vertex2, int vertex3, int vertex4) {
        // A quad is stored as triangles, not as a quad primitive.
        allocatedBatch().putQuadAsTriangle(vertex1, vertex2, vertex3, vertex4);
    }

    private Batch allocatedBatch() {
        if (!batch.isAllocated()) {
            // Allocation uses the constructor settings, so every vertex in this batch has the same
            // layout.
            batch.alloc(numUv, hasNrm, hasClr);
        }
        return batch;
    }

    @Override
    public Batch build() {
        // The batch is rewound before it is returned. The builder keeps and returns the same batch
        // instance.
        batch.rewind();
        return batch;
    }

    @Override
    public boolean isHasUv() {
        // UVs count as present only when numUv is positive; for example, numUv 0 gives false.
        return numUv > 0;
    }
}
