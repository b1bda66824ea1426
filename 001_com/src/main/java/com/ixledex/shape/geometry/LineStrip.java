/*
 * Draws a polyline through the points in order, optionally closed back to the first point, as
 * indexed line segments. It emits nothing when the builder's culler rejects the points' bounding
 * box.
 */
package com.ixledex.shape.geometry;

import com.ixledex.io.log.Check;
import com.ixledex.math.Vec3Array;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

/**
 * Shape representing a {@link Batch.PolygonType#LINES} from several points.
 *
 */
public class LineStrip extends AbstractGeometry<LineStrip> {

  private final Vec3Array points;
  private final boolean closed;

  private com.ixledex.visibility.Box bounds;

  public LineStrip(Vec3Array points, boolean closed) {
    this.points = points;
    this.closed = closed;
  }

  @Override
  public void reserve(IShapeBuilder<?> builder) {
    // Two points are the minimum; with exactly two, closed adds no segment, because the closing
    // segment would repeat the only one.
    Check.checkArgument(points.length >= 2);
    // Example: 4 points, closed, gives (3 << 1) + 2 = 8 indices, four segments.
    builder.reserve(
        points.length,
        (points.length - 1 << 1) + ((closed && points.length > 2) ? 2 : 0),
        Batch.PolygonType.LINES
    );
  }

  @Override
  public void triangulate(IShapeBuilder<?> builder) {

    IShapeCuller culler;
    if ((culler = builder.getCuller()) != null) {
      // Bounds are computed on the first culled call and cached, so later edits to the point
      // contents are not reflected.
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

    for (int i = 0; i < points.length - 1; i++) {
      builder.line(offset + i, offset + i + 1);
    }

    if (closed && points.length > 2) {
      builder.line(offset + points.length - 1, offset);
    }
  }
}
