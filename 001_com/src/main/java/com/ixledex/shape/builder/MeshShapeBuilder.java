/*
 * Collects only triangle geometry into a new Mesh. Each shape first calls offset with its polygon
 * type, which records the type and returns the count of positions gathered so far. After that,
 * vertex adds transformed positions, and triangle and quad store indexed polygons over them.
 * Points and lines are dropped, along with UVs, normals, colors and reserve counts. The three
 * flags are only reported back. build converts the stored faces into the mesh's geometries.
 */
package com.ixledex.shape.builder;

import app.engine.TransformStack;

import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.model.Mesh;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.VertexDataBuilder;
import com.ixledex.model.reader.util.VertexIndexed;
import com.ixledex.renderer.Batch;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;
import com.ixledex.util.Array;

public class MeshShapeBuilder implements IShapeBuilder<Mesh> {

    private final boolean hasUv;
    private final boolean hasNrm;
    private final boolean hasClr;
    private final TransformStack transformer = new TransformStack(null);
    private final GeometryIndexed.FaceStorage faces = new GeometryIndexed.FaceStorage();
    private final VertexDataBuilder vertexData = new VertexDataBuilder(false, false, false);
    private final VertexIndexed.Array vertices = new VertexIndexed.Array();
    /**
     * Fixed to per-face lighting and passed to the face conversion in build.
     */
    private final LightingMode lighting = LightingMode.PerFace;
    /**
     * Set only by offset. While it is null or not TRIANGLES, vertex and addPolygon do nothing, so
     * offset must come before a shape's vertices.
     */
    private Batch.PolygonType polygonType;

    public MeshShapeBuilder(boolean hasUv, boolean hasNrm, boolean hasClr) {
        this.hasUv = hasUv;
        this.hasNrm = hasNrm;
        this.hasClr = hasClr;
    }

    public TransformStack getTransformer() {
        return transformer;
    }

    @Override
    public void reserve(int vertexCount, int indexCount, Batch.PolygonType type) {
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
    public IShapeCuller getCuller() {
        return null;
    }

    @Override
    public int offset(Batch.PolygonType type) {
        // The type recorded here governs every following vertex and polygon call until the next
        // offset.
        polygonType = type;
        // Positions only grow while the type is TRIANGLES, so this count is the absolute index of
        // the next vertex. For example, after an 8-vertex box, a second shape starts at 8.
        return vertexData.positions.size();
    }

    @Override
    public void vertex(Vec3 position, float[] uv, Vec3 normal, Color4b color) {
        // Only triangle geometry goes into the mesh, and only its positions
        if (polygonType != Batch.PolygonType.TRIANGLES) {
            return;
        }
        vertexData.addPosition(transformer.transform(position));
    }

    @Override
    public void point(int vertex) {
    }

    @Override
    public void line(int vertex1, int vertex2) {
    }

    @Override
    public void triangle(int vertex1, int vertex2, int vertex3) {
        addPolygon(vertex1, vertex2, vertex3);
    }

    @Override
    public void quad(int vertex1, int vertex2, int vertex3, int vertex4) {
        addPolygon(vertex1, vertex2, vertex3, vertex4);
    }

    private void addPolygon(int... vertex) {
        if (polygonType != Batch.PolygonType.TRIANGLES) {
            return;
        }
        for (int v : vertex) {
            // Each index goes in with -1 for all five other arguments; only the position index is
            // meaningful.
            vertices.addVertex(v, -1, -1, -1, -1, -1);
        }
        // Every polygon goes into face storage 0, resolved against the gathered positions.
        faces.getStorage(0).storePolygon(-1, vertices, vertexData.positions);
    }

    @Override
    public Mesh build() {
        Mesh mesh = new Mesh();
        mesh.name = "generated";
        // All faces are converted together, and the resulting geometries are added to the fresh
        // mesh.
        Array geometries = faces.convertGeometry(lighting, 0, vertexData);
        mesh.getGeometries().addAll(geometries);
        return mesh;
    }

    @Override
    public boolean isHasUv() {
        return hasUv;
    }

    @Override
    public boolean isHasNrm() {
        return hasNrm;
    }

    @Override
    public boolean isHasClr() {
        return hasClr;
    }
}
