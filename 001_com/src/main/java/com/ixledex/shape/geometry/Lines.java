/*
 * Draws independent segments from consecutive point pairs (0-1, 2-3, ...), with the same lazily
 * cached bounding-box culling as the polyline shape.
 */
package com.ixledex.shape.geometry;

import com.ixledex.io.log.Check;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

/**
 * Shape representing a {@link Batch.PolygonType#LINES} from several points.
 *
 */
public class Lines extends AbstractGeometry<Lines> {

  /**
   * Builds a single segment from a to b in a new two-point array.
   */
  public static Lines line(Vec3 a, Vec3 b) {
    Vec3Array points = new Vec3Array(2);
    points.set(0, a);
    points.set(1, b);
    return new Lines(points);
  }

  private final Vec3Array points;

  private com.ixledex.visibility.Box bounds;

  public Lines(Vec3Array points) {
    this.points = points;
  }

  @Override
  public void reserve(IShapeBuilder<?> builder) {
    // An odd count is rejected, since the last point would have no partner; each point is then one
    // vertex and one index.
    Check.checkArgument(points.length % 2 == 0);
    builder.reserve(
        points.length,
        points.length,
        Batch.PolygonType.LINES
    );
  }

  @Override
  public void triangulate(IShapeBuilder<?> builder) {

    IShapeCuller culler;
    if ((culler = builder.getCuller()) != null) {
      if (bounds == null) {
        bounds = Points.computeBounds(points);
      }
      if (culler.isCulled(bounds)) {
        return;
      }
    }

    BatchUtil util = BatchUtil.get();

    int offset = builder.offset(Batch.PolygonType.LINES);

    for (int i = 0; i < points.length; i++) {
      points.get(i, util.pos);
      builder.vertex(util.pos, null, null, color);
    }

    // Steps by two, so each pair forms its own segment and no vertex is shared.
    for (int i = 0; i < points.length; i += 2) {
      builder.line(offset + i, offset + i + 1);
    }
  }
}
