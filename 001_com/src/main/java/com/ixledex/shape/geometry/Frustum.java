/*
 * Draws the edges of a view volume as a wireframe box. The constructor inverts the combined
 * projection and modelview matrices once. Triangulate maps each corner of the normalized cube from
 * -1 to 1 back through that inverse, divides it by w, and joins the eight results with twelve line
 * segments. Since the inverse is fixed at construction, a new camera setup needs a new instance.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;

/**
 * Shape representing the frustum.
 *
 */
public class Frustum extends AbstractGeometry<Frustum> {

  private final Mat4x4 inverseMatrix = new Mat4x4();

  public Frustum(Mat4x4 projection, Mat4x4 modelview) {
    inverseMatrix.multiplyProjectionModelview(projection, modelview);
    // Inverts in place, so the product just computed is replaced by its inverse; every corner
    // below is mapped through this inverse, not the forward matrix.
    inverseMatrix.inverse(inverseMatrix);
  }

  @Override
  public void reserve(IShapeBuilder<?> builder) {
    // Eight corners and twelve edges at two indices each give 8 and 24, matching exactly what
    // triangulate emits.
    builder.reserve(8, 24, Batch.PolygonType.LINES);
  }

  @Override
  public void triangulate(IShapeBuilder<?> builder) {

    // Vertices are numbered from this base in emission order: near corners 0 to 3, then far
    // corners 4 to 7, each group going bottom-left, top-left, top-right, bottom-right.
    int offset = builder.offset(Batch.PolygonType.LINES);

    BatchUtil util = BatchUtil.get();

    Mat4x4 inverse = inverseMatrix;

    // Left Bottom Near
    builder.vertex(perspectiveDivide(
        util.pos,
        inverse.multiply(
            util.v4,
            util.v4.set(-1, -1, -1, 1)
        )
    ), null, null, color);

    // Left Top Near
    builder.vertex(perspectiveDivide(
        util.pos,
        inverse.multiply(
            util.v4,
            util.v4.set(-1, 1, -1, 1)
        )
    ), null, null, color);

    // Right Top Near
    builder.vertex(perspectiveDivide(
        util.pos,
        inverse.multiply(
            util.v4,
            util.v4.set(1, 1, -1, 1)
        )
    ), null, null, color);

    // Right Bottom Near
    builder.vertex(perspectiveDivide(
        util.pos,
        inverse.multiply(
            util.v4,
            util.v4.set(1, -1, -1, 1)
        )
    ), null, null, color);

    // Left Bottom Far
    builder.vertex(perspectiveDivide(
        util.pos,
        inverse.multiply(
            util.v4,
            util.v4.set(-1, -1, 1, 1)
        )
    ), null, null, color);

    // Left Top Far
    builder.vertex(perspectiveDivide(
        util.pos,
        inverse.multiply(
            util.v4,
            util.v4.set(-1, 1, 1, 1)
        )
    ), null, null, color);

    // Right Top Far
    builder.vertex(perspectiveDivide(
        util.pos,
        inverse.multiply(
            util.v4,
            util.v4.set(1, 1, 1, 1)
        )
    ), null, null, color);

    // Right Bottom Far
    builder.vertex(perspectiveDivide(
        util.pos,
        inverse.multiply(
            util.v4,
            util.v4.set(1, -1, 1, 1)
        )
    ), null, null, color);

    // Near rectangle as a closed loop 0-1-2-3-0.
    builder.line(offset, offset + 1);
    builder.line(offset + 1, offset + 2);
    builder.line(offset + 2, offset + 3);
    builder.line(offset + 3, offset);

    // Far rectangle, the same loop over 4 to 7.
    builder.line(offset + 4, offset + 5);
    builder.line(offset + 5, offset + 6);
    builder.line(offset + 6, offset + 7);
    builder.line(offset + 7, offset + 4);

    // Side edges join each near corner to the far corner four indices later.
    builder.line(offset, offset + 4);
    builder.line(offset + 1, offset + 5);
    builder.line(offset + 2, offset + 6);
    builder.line(offset + 3, offset + 7);
  }

  /**
   * Divides every component of vec1 by its own w, overwriting vec1, then copies it into vec and
   * returns vec; for example (4, 2, 6, 2) becomes (2, 1, 3).
   */
  private static Vec3 perspectiveDivide(Vec3 vec, Vec4 vec1) {
    vec1.divide(vec1, vec1.w);
    return vec.set(vec1);
  }

}
