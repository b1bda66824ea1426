/*
 * Fits a bounding volume of the given type around a shape's vertices. reserve calls add up the
 * vertex count. The position array is created with that total on the first vertex, so all reserves
 * must come before any vertex. Each vertex is transformed by the pushed matrices and stored in
 * call order. build passes the positions to VolumeComputer.
 */
package com.ixledex.shape.builder;

import app.engine.TransformStack;

import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.renderer.Batch;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeComputer;
import com.ixledex.visibility.VolumeType;

public class VolumeShapeBuilder implements IShapeBuilder<IVolume<?>> {

    private final VolumeType type;
    private final TransformStack transformer = new TransformStack(null);
    private Vec3Array positions;
    private int vertexCount;
    private int index;

    public VolumeShapeBuilder(VolumeType type) {
        this.type = type;
    }

    @Override
    public boolean isHasUv() {
        return false;
    }

    @Override
    public boolean isHasNrm() {
        return false;
    }

    @Override
    public boolean isHasClr() {
        return false;
    }

    public TransformStack getTransformer() {
        return transformer;
    }

    @Override
    public void reserve(int vertexCount, int indexCount, Batch.PolygonType type) {
        // Counts from several parts add up. For example, reserves of 8 and 12 give an array of 20.
        this.vertexCount += vertexCount;
    }

    @Override
    public void push(Mat4x4 transform) {
        transformer.push(transform);
    }

    @Override
    public void pop() {
        transformer.pop();
    }

    @Override
    public IShapeCuller getCuller() {
        return null;
    }

    @Override
    public int offset(Batch.PolygonType type) {
        // Primitives are ignored, so indices never need an offset.
        return 0;
    }

    @Override
    public void vertex(Vec3 position, float[] uv, Vec3 normal, Color4b color) {
        if (positions == null) {
            // Sized once from the total reserved so far; later reserve calls do not resize it.
            positions = new Vec3Array(vertexCount);
        }
        // The transform is applied here, so the volume is fitted in the space of the pushed
        // matrices.
        positions.set(index++, transformer.transform(position));
    }

    @Override
    public void point(int vertex) {
    }

    @Override
    public void line(int vertex1, int vertex2) {
    }

    @Override
    public void triangle(int vertex1, int vertex2, int vertex3) {
    }

    @Override
    public void quad(int vertex1, int vertex2, int vertex3, int vertex4) {
    }

    @Override
    public IVolume<?> build() {
        // If no vertex was added, positions is still null when passed on.
        return VolumeComputer.compute(type, positions);
    }
}
