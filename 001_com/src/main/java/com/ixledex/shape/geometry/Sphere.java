/*
 * Generates a sphere or half of one as a latitude-longitude vertex lattice, then joins
 * neighbouring lattice vertices into quads or wire edges depending on fill. Hemisphere mode uses
 * half the rings over half the latitude range, and flipped picks the lower half instead of the
 * upper.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;
import com.ixledex.shape.IShapeRepresentation;

/**
 * Sphere or hemisphere, filled or wireframe.
 *
 */
public class Sphere extends AbstractGeometry<Sphere> {

  /**
   * Wraps a visibility sphere as a full sphere of equal radius, placed at its center.
   */
  public static IShapeRepresentation<?> of(com.ixledex.visibility.Sphere sphere, int segments, int rings) {
    return new Sphere(sphere.getRadius(), segments, rings, false, false).at(sphere.getCenter());
  }

  /** Sphere size and quads count. */
  private float radius;
  private int segments, rings;

  /** Should shape be visualized as hemisphere. */
  private boolean hemisphere;

  /** Flipped, used for {@link #hemisphere}. */
  private boolean flipped;

  private Batch.PolygonType polygonType() {
    return fill ? Batch.PolygonType.TRIANGLES : Batch.PolygonType.LINES;
  }

  @Override
  public void reserve(IShapeBuilder<?> builder) {

    // Integer halving, so 5 rings give 2 in hemisphere mode.
    int rings = hemisphere ? this.rings / 2 : this.rings;

    // Fill needs 6 indices per cell and wire mode 4, two edges per cell; 8 segments by 4 rings
    // gives 192 or 128.
    builder.reserve(
        (rings + 1) * (segments + 1) * 3,
        fill ? (rings * segments << 1) * 3 : rings * segments << 1 << 1,
        polygonType()
    );
  }

  @Override
  public void triangulate(IShapeBuilder<?> builder) {

    IShapeCuller culler;
    if ((culler = builder.getCuller()) != null) {
      // Tests the full sphere around the local origin, even in hemisphere mode.
      if (culler.isCulled(new com.ixledex.visibility.Sphere(Vec3.ZERO, radius))) {
        return;
      }
    }

    BatchUtil util = BatchUtil.get();

    int offset = builder.offset(polygonType());

    int rings = hemisphere ? this.rings / 2 : this.rings;

    float uStep = (float) 1 / segments;
    float vStep = (float) 1 / rings;
    float latStep = (hemisphere ? 0.5f : 1) * 3.1415927F / rings;
    float lonStep = 6.2831855F / segments;
    // Base 0 runs from the top pole (y = 1) to the bottom pole; -pi/2 runs from the equator up to
    // the top; -pi runs from the bottom pole up to the equator.
    float latBase = hemisphere && flipped ? -3.1415927F : hemisphere ? -1.5707964F : 0.0f;

    float v = 1;
    for (int ring = 0; ring <= rings; ring++, v -= vStep) {
      float b = latBase + ring * latStep;
      float y = MathFunc.cos(b), r = MathFunc.sin(b);
      float u = 0;
      // The loop includes segment == segments, so the last column repeats the first position at u
      // = 1 and the texture seam gets its own vertices.
      for (int segment = 0; segment <= segments; segment++, u += uStep) {
        float a = segment * lonStep;
        // Since y = cos b and r = sin b, (x, y, z) has unit length and is used directly as the
        // normal.
        float z = -MathFunc.sin(a) * r, x = MathFunc.cos(a) * r;
        builder.vertex(
            util.pos.set(x * radius, y * radius, z * radius),
            util.uv(u, v),
            util.nrm.set(x, y, z),
            color
        );
      }
    }

    for (int ring = 0; ring < rings; ring++) {
      int ringOffset = ring * (segments + 1);
      for (int segment = 0; segment < segments; segment++) {
        int q;
        int k = offset + ringOffset + segment;
        if (fill) {
          // q is the matching vertex on the next ring, so the quad runs k, k+1, q+1, q.
          builder.quad(k, k + 1, (q = k + (segments + 1)) + 1, q);
        } else {
          builder.line(k, k + 1);
          builder.line(k, k + (segments + 1));
        }
      }
    }
  }

  public Sphere(float radius, int segments, int rings, boolean hemisphere, boolean flipped) {
    this.radius = radius;
    this.segments = segments;
    this.rings = rings;
    this.hemisphere = hemisphere;
    this.flipped = flipped;
  }
}
