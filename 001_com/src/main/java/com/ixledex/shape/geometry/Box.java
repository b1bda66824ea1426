/*
 * Builds an axis-aligned box from a minimum corner and a size. reserve sizes the builder's
 * buffers, and triangulate writes the vertices and indices in matching counts. When the builder
 * wants normals or texture coordinates, each face gets its own four vertices. Otherwise the eight
 * corners are shared, and they are joined as quads for a filled box or as twelve lines for a
 * wireframe. The polygon type is chosen from the fill flag, so the flag should stay the same
 * between reserve and triangulate.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

public class Box extends AbstractGeometry<Box> {
    private com.ixledex.visibility.Box box;

    /**
     * Per-axis texture repeat. Null means 1 on every axis. Each face scales its two UV axes by the
     * components of its own two in-plane axes; for example, the +X face uses Z for u and Y for v.
     */
    private Vec3 uvScale;

    /**
     * The new box has no uv scale, so every face's texture coordinates span 0..1.
     */
    public static Box of(com.ixledex.visibility.Box other) {
        return new Box(other.getMin(), other.getSize(new Vec3()), null);
    }

    public Box(Vec3 min, Vec3 size, Vec3 uvScale) {
        box = new com.ixledex.visibility.Box(min, size);
        // Adds min onto the volume's max vector in place. triangulate then reads getMin and getMax
        // as the box's two extreme corners.
        box.getMax().add(min);

        this.uvScale = uvScale;
    }

    /**
     * The same type is passed to reserve and offset, so both work on the same buffer: triangles
     * when filled, lines for a wireframe.
     */
    private Batch.PolygonType getPolygonType() {
        return fill ? Batch.PolygonType.TRIANGLES : Batch.PolygonType.LINES;
    }

    @Override
    public void reserve(IShapeBuilder<?> shapeBuilder) {
        boolean hasUv = shapeBuilder.isHasUv();
        boolean hasNrm = shapeBuilder.isHasNrm();
        boolean hasAttribs = hasNrm || hasUv;

        // With attributes, the box needs 24 vertices (6 faces × 4) and 36 indices (6 quads × 2
        // triangles × 3). Without attributes it needs 8 shared corners, with 36 indices when
        // filled or 24 for 12 edges of 2 indices each.
        shapeBuilder.reserve(hasAttribs ? 24 : 8, hasAttribs || fill ? 36 : 24, getPolygonType());
    }

    @Override
    public void triangulate(IShapeBuilder<?> shapeBuilder) {
        IShapeCuller culler = shapeBuilder.getCuller();
        // The culler tests the whole box at once, so either every vertex is emitted or none is.
        if (culler != null && culler.isCulled(box)) {
            return; // Nothing to draw!
        }
        BatchUtil util = BatchUtil.get();

        // Index of the first vertex this call adds. Every index below is relative to it.
        int offset = shapeBuilder.offset(getPolygonType());

        boolean hasUv = shapeBuilder.isHasUv();
        boolean hasNrm = shapeBuilder.isHasNrm();
        boolean hasAttribs = hasNrm || hasUv;

        float xmin = box.getMin().x, ymin = box.getMin().y, zmin = box.getMin().z;
        float xmax = box.getMax().x, ymax = box.getMax().y, zmax = box.getMax().z;

        float uvScaleX = 1, uvScaleY = 1, uvScaleZ = 1;
        if(uvScale != null) {
            uvScaleX = uvScale.x;
            uvScaleY = uvScale.y;
            uvScaleZ = uvScale.z;
        }

        // Corners on different faces need different normals and UVs, so each face is emitted
        // separately in the order +X, -Z, -X, +Z, +Y, -Y. Within a face the vertices run top,
        // bottom, bottom, top, so four consecutive indices form the face outline.
        if(hasAttribs) {
            shapeBuilder.vertex(util.pos.set(xmax, ymax, zmax), util.uv(0f, uvScaleY), Vec3.AXIS_X, color);
            shapeBuilder.vertex(util.pos.set(xmax, ymin, zmax), util.uv(0f, 0f), Vec3.AXIS_X, color);
            shapeBuilder.vertex(util.pos.set(xmax, ymin, zmin), util.uv(uvScaleZ, 0f), Vec3.AXIS_X, color);
            shapeBuilder.vertex(util.pos.set(xmax, ymax, zmin), util.uv(uvScaleZ, uvScaleY), Vec3.AXIS_X, color);

            shapeBuilder.vertex(util.pos.set(xmax, ymax, zmin), util.uv(0f, uvScaleY), Vec3.AXIS_NEG_Z, color);
            shapeBuilder.vertex(util.pos.set(xmax, ymin, zmin), util.uv(0f, 0f), Vec3.AXIS_NEG_Z, color);
            shapeBuilder.vertex(util.pos.set(xmin, ymin, zmin), util.uv(uvScaleX, 0f), Vec3.AXIS_NEG_Z, color);
            shapeBuilder.vertex(util.pos.set(xmin, ymax, zmin), util.uv(uvScaleX, uvScaleY), Vec3.AXIS_NEG_Z, color);

            shapeBuilder.vertex(util.pos.set(xmin, ymax, zmin), util.uv(0f, uvScaleY), Vec3.AXIS_NEG_X, color);
            shapeBuilder.vertex(util.pos.set(xmin, ymin, zmin), util.uv(0f, 0f), Vec3.AXIS_NEG_X, color);
            shapeBuilder.vertex(util.pos.set(xmin, ymin, zmax), util.uv(uvScaleZ, 0f), Vec3.AXIS_NEG_X, color);
            shapeBuilder.vertex(util.pos.set(xmin, ymax, zmax), util.uv(uvScaleZ, uvScaleY), Vec3.AXIS_NEG_X, color);

            shapeBuilder.vertex(util.pos.set(xmin, ymax, zmax), util.uv(0f, uvScaleY), Vec3.AXIS_Z, color);
            shapeBuilder.vertex(util.pos.set(xmin, ymin, zmax), util.uv(0f, 0f), Vec3.AXIS_Z, color);
            shapeBuilder.vertex(util.pos.set(xmax, ymin, zmax), util.uv(uvScaleX, 0f), Vec3.AXIS_Z, color);
            shapeBuilder.vertex(util.pos.set(xmax, ymax, zmax), util.uv(uvScaleX, uvScaleY), Vec3.AXIS_Z, color);

            shapeBuilder.vertex(util.pos.set(xmin, ymax, zmin), util.uv(0f, uvScaleZ), Vec3.AXIS_Y, color);
            shapeBuilder.vertex(util.pos.set(xmin, ymax, zmax), util.uv(0f, 0f), Vec3.AXIS_Y, color);
            shapeBuilder.vertex(util.pos.set(xmax, ymax, zmax), util.uv(uvScaleX, 0f), Vec3.AXIS_Y, color);
            shapeBuilder.vertex(util.pos.set(xmax, ymax, zmin), util.uv(uvScaleX, uvScaleZ), Vec3.AXIS_Y, color);

            shapeBuilder.vertex(util.pos.set(xmin, ymin, zmax), util.uv(0f, uvScaleZ), Vec3.AXIS_NEG_Y, color);
            shapeBuilder.vertex(util.pos.set(xmin, ymin, zmin), util.uv(0f, 0f), Vec3.AXIS_NEG_Y, color);
            shapeBuilder.vertex(util.pos.set(xmax, ymin, zmin), util.uv(uvScaleX, 0f), Vec3.AXIS_NEG_Y, color);
            shapeBuilder.vertex(util.pos.set(xmax, ymin, zmax), util.uv(uvScaleX, uvScaleZ), Vec3.AXIS_NEG_Y, color);
        } else {
            shapeBuilder.vertex(util.pos.set(xmax, ymin, zmax), null, null, color);
            shapeBuilder.vertex(util.pos.set(xmax, ymax, zmax), null, null, color);
            shapeBuilder.vertex(util.pos.set(xmax, ymin, zmin), null, null, color);
            shapeBuilder.vertex(util.pos.set(xmax, ymax, zmin), null, null, color);
            shapeBuilder.vertex(util.pos.set(xmin, ymin, zmin), null, null, color);
            shapeBuilder.vertex(util.pos.set(xmin, ymax, zmin), null, null, color);
            shapeBuilder.vertex(util.pos.set(xmin, ymin, zmax), null, null, color);
            shapeBuilder.vertex(util.pos.set(xmin, ymax, zmax), null, null, color);
        }

        // Each face quad takes its own four consecutive vertices, offset+0 through offset+23.
        if(hasAttribs) {
            shapeBuilder.quad(offset + 0, offset + 1, offset + 2, offset + 3);
            shapeBuilder.quad(offset + 4, offset + 5, offset + 6, offset + 7);
            shapeBuilder.quad(offset + 8, offset + 9, offset + 10, offset + 11);

            shapeBuilder.quad(offset + 12, offset + 13, offset + 14, offset + 15);
            shapeBuilder.quad(offset + 16, offset + 17, offset + 18, offset + 19);
            shapeBuilder.quad(offset + 20, offset + 21, offset + 22, offset + 23);

        } else {
            if (fill) {
                // Each side quad joins one column pair to the next, and the last one wraps from
                // column 3 back to column 0.
                shapeBuilder.quad(offset, offset + 2, offset + 3, offset + 1);
                shapeBuilder.quad(offset + 2, offset + 4, offset + 5, offset + 3);
                shapeBuilder.quad(offset + 4, offset + 6, offset + 7, offset + 5);
                shapeBuilder.quad(offset + 6, offset + 0, offset + 1, offset + 7);

                // The top face uses the odd (ymax) corners. The bottom face uses the even corners
                // in reverse order so that it faces the opposite way.
                shapeBuilder.quad(offset + 1, offset + 3, offset + 5, offset + 7);
                shapeBuilder.quad(offset + 0, offset + 6, offset + 4, offset + 2);

            } else {
                // Four vertical edges, then the bottom ring over even indices, then the top ring
                // over odd indices: 12 lines.
                shapeBuilder.line(offset + 0, offset + 1);
                shapeBuilder.line(offset + 2, offset + 3);
                shapeBuilder.line(offset + 4, offset + 5);
                shapeBuilder.line(offset + 6, offset + 7);

                shapeBuilder.line(offset + 0, offset + 2);
                shapeBuilder.line(offset + 2, offset + 4);
                shapeBuilder.line(offset + 4, offset + 6);
                shapeBuilder.line(offset + 6, offset + 0);

                shapeBuilder.line(offset + 1, offset + 3);
                shapeBuilder.line(offset + 3, offset + 5);
                shapeBuilder.line(offset + 5, offset + 7);
                shapeBuilder.line(offset + 7, offset + 1);
            }
        }
    }
}
