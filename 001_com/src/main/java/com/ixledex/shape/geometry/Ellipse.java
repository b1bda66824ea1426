/*
 * Emits a flat ellipse or elliptical arc in the XZ plane at y = 0 with an upward normal. Filled,
 * it is a triangle fan around a centre vertex that comes after the rim. Otherwise it is a line
 * strip along the rim. circle and arc create the common cases, and only arc checks its range.
 * reserve must use the same fill flag as triangulate, because both the counts and the polygon type
 * depend on it.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;
import com.ixledex.visibility.Cylinder;

public class Ellipse extends AbstractGeometry<Ellipse> {
    private float radiusX;

    private float radiusY;

    /**
     * Start and end as fractions of a full turn. Null means the whole turn.
     */
    private Vec2 angleRange; //0..1

    private int segments;

    public static Ellipse circle(float radius, int segments) {
        return new Ellipse(radius, radius, null, segments);
    }

    /**
     * Each bound is checked against 0..1 here. circle and the constructor do no such check.
     */
    public static Ellipse arc(float radius, Vec2 angleRange, int segments) {
        float start = angleRange.x;
        if (start < 0 || start > 1) {
            throw new IllegalArgumentException("Invalid start angle (" + start + "), must be in range 0..1");
        }
        float end = angleRange.y;
        if (end < 0 || end > 1) {
            throw new IllegalArgumentException("Invalid end angle (" + end + "), must be in range 0..1");
        }
        return new Ellipse(radius, radius, angleRange, segments);
    }

    public Ellipse(float radiusX, float radiusY, Vec2 angleRange, int segments) {
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.angleRange = angleRange;
        this.segments = segments;
    }

    private Batch.PolygonType getPolygonType() {
        return fill ? Batch.PolygonType.TRIANGLES : Batch.PolygonType.LINES;
    }

    @Override
    public void reserve(IShapeBuilder<?> shapeBuilder) {
        int numVerteces;
        int numIndices;

        // Filled, the shape needs segments + 1 rim vertices plus the centre, and 3 indices per
        // triangle. For example, 8 segments needs 10 vertices and 24 indices, or 9 vertices and 16
        // indices as an outline.
        if (fill) {
            numVerteces = segments + 2;
            numIndices = segments * 3;
        } else {
            numVerteces = segments + 1;
            numIndices = segments * 2;
        }

        shapeBuilder.reserve(numVerteces, numIndices, getPolygonType());
    }

    @Override
    public void triangulate(IShapeBuilder<?> shapeBuilder) {
        IShapeCuller culler = shapeBuilder.getCuller();
        // A thin cylinder at the origin, 0.01 high, stands in for the flat shape in the cull test.
        if (culler != null && culler.isCulled(new com.ixledex.visibility.Cylinder(Vec3.ZERO, MathFunc.max(radiusX, radiusY), 0.01f))) {
            return; // Nothing to draw!
        }
        BatchUtil util = BatchUtil.get();

        int offset = shapeBuilder.offset(getPolygonType());

        float start = angleRange != null ? angleRange.x : 0.0f;
        float end = angleRange != null ? angleRange.y : 1.0f;

        // Wraps across angle 0. For example, start 0.75 and end 0.25 become 0.75..1.25, which is a
        // half turn through +X.
        if(end < start) {
            end += 1;
        }

        float startRad = start * 2f * 3.1415927F;

        float delta = (end - start) * 2f * 3.1415927F / segments;

        // Using <= writes segments + 1 rim vertices, so on a full turn the last one repeats the
        // first and closes the outline.
        for (int i = 0; i <= segments; ++i) {
            float angleRad = startRad + delta * i;
            float cos = MathFunc.cos(angleRad);
            float sin = MathFunc.sin(angleRad);

            // The UVs map the unit circle onto the texture square around (0.5, 0.5), with v
            // decreasing as sin grows.
            shapeBuilder.vertex(
                    util.pos.set(cos * radiusX, 0, sin * radiusY),
                    util.uv(0.5f + (cos / 2f), 0.5f - (sin / 2f)),
                    Vec3.AXIS_Y,
                    color
            );
        }
        if (fill) {
            // The centre vertex comes after the rim, so its index is offset + segments + 1.
            shapeBuilder.vertex(Vec3.ZERO, util.uv(0.5f, 0.5f), Vec3.AXIS_Y, color);
        }

        if (fill) {
            for (int i = 0; i < segments; ++i) {
                // Each fan triangle joins the centre to rim vertices i and i + 1.
                shapeBuilder.triangle(offset + segments + 1, offset + i, offset + i + 1);
            }
        } else {
            for (int i = 0; i < segments; ++i) {
                shapeBuilder.line(offset + i, offset + i + 1);
            }
        }
    }
}
