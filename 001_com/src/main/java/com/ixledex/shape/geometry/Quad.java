package com.ixledex.shape.geometry;

import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

/**
 * Basic {@link Batch.PolygonType#TRIANGLES} or {@link Batch.PolygonType#LINES} quad.
 *
 */
public class Quad extends AbstractGeometry<Quad> {

  private Vec3 edgeU, edgeV;
  private Vec2 uvSize;

  private Batch.PolygonType polygonType() {
    return fill ? Batch.PolygonType.TRIANGLES : Batch.PolygonType.LINES;
  }

  @Override
  public void reserve(IShapeBuilder<?> builder) {
    // Four corners. Filled takes 6 indices for two triangles; wireframe takes 8 for four lines.
    builder.reserve(
        4,
        fill ? 6 : 8,
        polygonType()
    );
  }

  @Override
  public void triangulate(IShapeBuilder<?> builder) {

    IShapeCuller culler;
    if ((culler = builder.getCuller()) != null) {
      // The cull box spans the component-wise min and max of all four corners.
      if (culler.isCulled(
          new com.ixledex.visibility.Box(
              new Vec3().add(new Vec3().min(Vec3.ZERO, edgeU), new Vec3().min(Vec3.ZERO, edgeV)),
              new Vec3().add(new Vec3().max(Vec3.ZERO, edgeU), new Vec3().max(Vec3.ZERO, edgeV))
          )
      )) {
        return;
      }
    }

    int offset = builder.offset(polygonType());

    // Without uvSize the texture spans the quad once.
    float u = 1, v = 1;

    if (uvSize != null) {
      u = uvSize.x;
      v = uvSize.y;
    }

    BatchUtil util = BatchUtil.get();

    // One normal from the two edges, shared by all four corners.
    Vec3 nrm = util.nrm.normal(edgeU, edgeV);

    // Corners go around the perimeter: edgeV (top left), origin, edgeU, then edgeU + edgeV. Both
    // the filled quad and the outline rely on this order.
    builder.vertex(edgeV, util.uv(0, v), nrm, color);
    builder.vertex(Vec3.ZERO, util.uv(0, 0), nrm, color);
    builder.vertex(edgeU, util.uv(u, 0), nrm, color);
    builder.vertex(util.pos.add(edgeU, edgeV), util.uv(u, v), nrm, color);

    if (fill) {
      builder.quad(
          offset, offset + 1, offset + 2, offset + 3
      );
    } else {
      builder.line(offset, offset + 1);
      builder.line(offset + 1, offset + 2);
      builder.line(offset + 2, offset + 3);
      builder.line(offset + 3, offset);
    }
  }

  /**
   * Bottom left quad corner is always [0,0], right bottom is edge vec of plane side U, top left is edge vec of plane
   * side V.
   *
   * @param edgeU edge vec of plane side U
   * @param edgeV edge vec of plane side V
   * @param uvSize quad texture UV repeat.
   */
  public Quad(Vec3 edgeU, Vec3 edgeV, Vec2 uvSize) {
    this.edgeU = edgeU;
    this.edgeV = edgeV;
    this.uvSize = uvSize;
  }
}
