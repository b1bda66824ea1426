/*
 * Draws the side wall of a cone or truncated cone around the Y axis, from a bottom ring of
 * bottomRadius at y = 0 to a top ring of topRadius at y = height. It can cover only part of a
 * turn, and it can add flat end caps built from Ellipse. reserve and triangulate both create cap
 * ellipses that copy this shape's color and fill, so their counts match. The wall is either filled
 * with quads between the two rings or drawn as ring edges plus vertical lines.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.modifier.InverseSide;
import com.ixledex.visibility.Cylinder;

public class Cone extends AbstractGeometry<Cone> {
    private float height;

    private float bottomRadius;

    private float topRadius;

    private Vec2 angleRange;

    private int segments;

    private boolean capped;

    public static IShapeRepresentation of(Cylinder other, int segmentCount, boolean capped) {
        return new Cone(other.getHeight(), other.getRadius(), other.getRadius(), null, segmentCount, capped)
                .at(other.getBottom(new Vec3()));
    }

    public Cone(float height, float bottomRadius, float topRadius, Vec2 angleRange, int segments, boolean capped) {
        this.height = height;
        this.bottomRadius = bottomRadius;
        this.topRadius = topRadius;
        this.angleRange = angleRange;
        this.segments = segments;
        this.capped = capped;
    }

    private Batch.PolygonType getPolygonType() {
        return fill ? Batch.PolygonType.TRIANGLES : Batch.PolygonType.LINES;
    }

    @Override
    public void reserve(IShapeBuilder shapeBuilder) {
        // For example, 8 segments reserves 54 vertices and 48 indices: 2 × 8 × 3 when filled, or 3
        // × 8 × 2 as lines.
        int numVertexs = 2 * (segments + 1) * 3;
        int numIndices = fill ? (2 * segments) * 3 : (3 * segments) * 2;
        shapeBuilder.reserve(numVertexs, numIndices, getPolygonType());

        // A radius of 0 means that end is a point, so no cap is reserved or drawn for it.
        if (capped) {
            if (bottomRadius > 0) {
                Ellipse ellipse = Ellipse.circle(bottomRadius, segments).withAttributes(this);
                ellipse.reserve(shapeBuilder);
            }
            if (topRadius > 0) {
                Ellipse ellipse = Ellipse.circle(topRadius, segments).withAttributes(this);
                ellipse.reserve(shapeBuilder);
            }
        }
    }

    @Override
    public void triangulate(IShapeBuilder shapeBuilder) {
        IShapeCuller culler = shapeBuilder.getCuller();
        // The cull test uses a cylinder at the local origin whose radius is the larger of the two
        // radii, so the culler sees the shape before any placement.
        if (culler != null && culler.isCulled(new com.ixledex.visibility.Cylinder(Vec3.ZERO, MathFunc.max(bottomRadius, topRadius), height))) {
            return; // Nothing to draw!
        }
        BatchUtil util = BatchUtil.get();

        int offset = shapeBuilder.offset(getPolygonType());

        // The range is a fraction of a full turn, and null means the whole turn, 0..1. Unlike
        // Ellipse, an end value below the start value is not wrapped here.
        float start = angleRange != null ? angleRange.x : 0.0f;
        float end = angleRange != null ? angleRange.y : 1.0f;

        float startRad = start * 2f * 3.1415927F;

        // Angle step per segment. A full turn with 4 segments gives π/2.
        float delta = (end - start) * 2f * 3.1415927F / segments;

        float diffRadius = topRadius - bottomRadius;

        float stepHeight = height, stepY = 0f;
        float stepRadius = bottomRadius;
        float stepU = 1f / segments, stepV = 0f;
        // The first pass writes the bottom ring at y = 0 with radius bottomRadius and v = 0.
        // Adding the differences then gives the top ring at y = height with radius topRadius and v
        // = 1. Each ring has segments + 1 vertices, so u runs from 0 to 1 and the last column
        // repeats the first position with its own u.
        for (int loops = 0; loops <= 1; loops++) { // Yes this are only two loops
            float u = 0f;
            for (int i = 0; i <= segments; i++) {
                float angleRad = startRad + delta * i;
                float cos = MathFunc.cos(angleRad);
                // Negating sin makes the ring run from +X toward -Z as the angle grows.
                float sin = -MathFunc.sin(angleRad);

                // The normal's Y component tilts it to follow the slope and is not normalized. For
                // example, bottom 1, top 0 and height 1 give (cos, 1, sin).
                shapeBuilder.vertex(
                        util.pos.set(cos * stepRadius, stepY, sin * stepRadius),
                        util.uv(u, stepV),
                        util.nrm.set(cos, (bottomRadius - topRadius) / height, sin),
                        color
                );
                u += stepU;
            }
            stepRadius += diffRadius;
            stepY += stepHeight;
            stepV += 1;
        }

        if (fill) {
            // This loop runs only for i = 0. It joins column j of the bottom ring to column j of
            // the top ring with one quad per segment.
            for (int i = 0; i <= 0; i++) {
                int offStart = i * (segments + 1);
                int offEnd = (i + 1) * (segments + 1);
                for (int j = 0; j < segments; j++) {
                    int off1 = offset + offStart + j;
                    int off2 = offset + offEnd + j;
                    shapeBuilder.quad(off1, off1 + 1, off2 + 1, off2);
                }
            }

        } else {
            // Both rings get their edge lines. Only the bottom ring (i = 0) adds a vertical line
            // to the vertex segments + 1 above it, which is the same column on the top ring.
            for (int i = 0; i <= 1; ++i) {
                int off = i * (segments + 1);
                for (int j = 0; j < segments; ++j) {
                    int id = offset + off + j;
                    shapeBuilder.line(id, id + 1);
                    if (i <= 0) {
                        shapeBuilder.line(id, id + segments + 1);
                    }
                }
            }
        }

        if (capped) {
            if (bottomRadius > 0) {
                // The bottom cap lies at y = 0. Wrapping it in InverseSide makes it face the other
                // way from the top cap.
                IShapeRepresentation ellipse = Ellipse.circle(bottomRadius, segments).withAttributes(this);
                new InverseSide(ellipse).triangulate(shapeBuilder);
            }
            if (topRadius > 0) {
                IShapeRepresentation ellipse = Ellipse.circle(topRadius, segments).withAttributes(this).at(0, height, 0);
                ellipse.triangulate(shapeBuilder);
            }
        }
    }
}
