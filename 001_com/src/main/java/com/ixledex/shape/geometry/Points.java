/*
 * Draws each array point as a point primitive. It also holds the bounding-box routine that the
 * line shapes in this package use for culling.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

/**
 * Shape representing a {@link Batch.PolygonType#POINTS} from several points.
 *
 */
public class Points extends AbstractGeometry<Points> {

  public static Points point(Vec3 a) {
    Vec3Array points = new Vec3Array(1);
    points.set(0, a);
    return new Points(points);
  }

  private final Vec3Array points;

  private com.ixledex.visibility.Box bounds;

  public Points(Vec3Array points) {
    this.points = points;
  }

  /**
   * Starts from an uninitialized box and widens min and max component-wise per point; points
   * (1,5,0) and (3,2,-1) give a box from (1,2,-1) to (3,5,0). With no points, the uninitialized
   * box is returned unchanged.
   */
  static com.ixledex.visibility.Box computeBounds(Vec3Array points) {

    com.ixledex.visibility.Box box = com.ixledex.visibility.Box.notInitialized();

    Vec3 v = new Vec3();

    for (int i = 0; i < points.length; i++) {
      points.get(i, v);
      box.getMin().min(box.getMin(), v);
      box.getMax().max(box.getMax(), v);
    }

    return box;
  }

  @Override
  public void reserve(IShapeBuilder<?> builder) {
    builder.reserve(
        points.length,
        points.length,
        Batch.PolygonType.POINTS
    );
  }

  @Override
  public void triangulate(IShapeBuilder<?> builder) {

    IShapeCuller culler;
    if ((culler = builder.getCuller()) != null) {
      // Computed once and cached; later edits to the points are not reflected.
      if (bounds == null) {
        bounds = computeBounds(points);
      }
      if (culler.isCulled(bounds)) {
        return;
      }
    }

    BatchUtil util = BatchUtil.get();

    int offset = builder.offset(Batch.PolygonType.POINTS);

    for (int i = 0; i < points.length; i++) {
      points.get(i, util.pos);
      builder.vertex(util.pos, null, null, color);
      builder.point(offset + i);
    }
  }
}
