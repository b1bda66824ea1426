/*
 * Builds an axis-aligned box whose six faces are mapped onto one texture laid out as a cross of 4
 * columns by 3 rows. In the middle row (v 1/3..2/3), the faces run +Z, +X, -Z, -X from left to
 * right. +Y sits above +X, and -Y sits below it. It always writes 24 vertices with normals and
 * UVs, and 6 quads as triangles, whatever the fill flag or the builder's attribute flags say.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

public class Cubemap2d extends AbstractGeometry<Cubemap2d> {
    private com.ixledex.visibility.Box box;

    public Cubemap2d(Vec3 min, Vec3 size) {
        box = new com.ixledex.visibility.Box(min, size);
        // Adds min onto the volume's max vector in place. triangulate reads getMin and getMax as
        // the two extreme corners.
        box.getMax().add(min);
    }

    @Override
    public void reserve(IShapeBuilder<?> shapeBuilder) {
        // These fixed counts, 6 faces × 4 vertices and 6 quads × 6 indices, must match what
        // triangulate writes.
        shapeBuilder.reserve(24, 36, Batch.PolygonType.TRIANGLES);
    }

    @Override
    public void triangulate(IShapeBuilder<?> shapeBuilder) {
        IShapeCuller culler = shapeBuilder.getCuller();
        if (culler != null && culler.isCulled(box)) {
            return; // Nothing to draw!
        }
        BatchUtil util = BatchUtil.get();

        // The polygon type is fixed at triangles, so the fill flag inherited from AbstractGeometry
        // has no effect here.
        int offset = shapeBuilder.offset(Batch.PolygonType.TRIANGLES);

        float xmin = box.getMin().x, ymin = box.getMin().y, zmin = box.getMin().z;
        float xmax = box.getMax().x, ymax = box.getMax().y, zmax = box.getMax().z;

        // Faces are written in the order +X, -Z, -X, +Z, +Y, -Y, four vertices each. The +X face
        // takes the cell u 0.25..0.5 in the middle row.
        shapeBuilder.vertex(util.pos.set(xmax, ymax, zmax), util.uv(0.25f, (1f / 3f) * 2), Vec3.AXIS_X, color);
        shapeBuilder.vertex(util.pos.set(xmax, ymin, zmax), util.uv(0.25f, (1f / 3f)), Vec3.AXIS_X, color);
        shapeBuilder.vertex(util.pos.set(xmax, ymin, zmin), util.uv(0.5f, (1f / 3f)), Vec3.AXIS_X, color);
        shapeBuilder.vertex(util.pos.set(xmax, ymax, zmin), util.uv(0.5f, (1f / 3f) * 2), Vec3.AXIS_X, color);

        shapeBuilder.vertex(util.pos.set(xmax, ymax, zmin), util.uv(0.5f, (1f / 3f) * 2), Vec3.AXIS_NEG_Z, color);
        shapeBuilder.vertex(util.pos.set(xmax, ymin, zmin), util.uv(0.5f, (1f / 3f)), Vec3.AXIS_NEG_Z, color);
        shapeBuilder.vertex(util.pos.set(xmin, ymin, zmin), util.uv(0.75f, (1f / 3f)), Vec3.AXIS_NEG_Z, color);
        shapeBuilder.vertex(util.pos.set(xmin, ymax, zmin), util.uv(0.75f, (1f / 3f) * 2), Vec3.AXIS_NEG_Z, color);

        shapeBuilder.vertex(util.pos.set(xmin, ymax, zmin), util.uv(0.75f, (1f / 3f) * 2), Vec3.AXIS_NEG_X, color);
        shapeBuilder.vertex(util.pos.set(xmin, ymin, zmin), util.uv(0.75f, (1f / 3f)), Vec3.AXIS_NEG_X, color);
        shapeBuilder.vertex(util.pos.set(xmin, ymin, zmax), util.uv(1f, (1f / 3f)), Vec3.AXIS_NEG_X, color);
        shapeBuilder.vertex(util.pos.set(xmin, ymax, zmax), util.uv(1f, (1f / 3f) * 2), Vec3.AXIS_NEG_X, color);

        // +Z takes the leftmost cell, u 0..0.25. Its right edge, at xmax, meets the +X cell at u =
        // 0.25.
        shapeBuilder.vertex(util.pos.set(xmin, ymax, zmax), util.uv(0f, (1f / 3f) * 2), Vec3.AXIS_Z, color);
        shapeBuilder.vertex(util.pos.set(xmin, ymin, zmax), util.uv(0f, (1f / 3f)), Vec3.AXIS_Z, color);
        shapeBuilder.vertex(util.pos.set(xmax, ymin, zmax), util.uv(0.25f, (1f / 3f)), Vec3.AXIS_Z, color);
        shapeBuilder.vertex(util.pos.set(xmax, ymax, zmax), util.uv(0.25f, (1f / 3f) * 2), Vec3.AXIS_Z, color);

        // The +Y cell is u 0.25..0.5, v 2/3..1. Its edge at ymax matches the top edge of the +X
        // cell, where (xmax, ymax, zmax) sits at u 0.25, v 2/3 in both faces.
        shapeBuilder.vertex(util.pos.set(xmin, ymax, zmax), util.uv(0.25f, 1f), Vec3.AXIS_Y, color);
        shapeBuilder.vertex(util.pos.set(xmax, ymax, zmax), util.uv(0.25f, (1f / 3f) * 2), Vec3.AXIS_Y, color);
        shapeBuilder.vertex(util.pos.set(xmax, ymax, zmin), util.uv(0.5f, (1f / 3f) * 2), Vec3.AXIS_Y, color);
        shapeBuilder.vertex(util.pos.set(xmin, ymax, zmin), util.uv(0.5f, 1f), Vec3.AXIS_Y, color);

        shapeBuilder.vertex(util.pos.set(xmax, ymin, zmax), util.uv(0.25f, (1f / 3f)), Vec3.AXIS_NEG_Y, color);
        shapeBuilder.vertex(util.pos.set(xmin, ymin, zmax), util.uv(0.25f, 0f), Vec3.AXIS_NEG_Y, color);
        shapeBuilder.vertex(util.pos.set(xmin, ymin, zmin), util.uv(0.5f, 0f), Vec3.AXIS_NEG_Y, color);
        shapeBuilder.vertex(util.pos.set(xmax, ymin, zmin), util.uv(0.5f, (1f / 3f)), Vec3.AXIS_NEG_Y, color);

        // Each quad uses the next four vertices, so offset advances by 4 per face.
        for (int i = 0; i < 6; i++) {
            shapeBuilder.quad(offset, offset + 1, offset + 2, offset + 3);
            offset += 4;
        }
    }
}
