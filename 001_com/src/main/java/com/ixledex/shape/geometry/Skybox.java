package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

public class Skybox extends AbstractGeometry<Skybox> {

  private com.ixledex.visibility.Box bounds;

  /**
   * size is the full edge length: center 0 and size 10 give a box from -5 to 5 on each axis.
   */
  public Skybox(Vec3 center, float size) {
    this.bounds = new com.ixledex.visibility.Box(
        new Vec3().add(center, new Vec3(-size / 2, -size / 2, -size / 2)),
        new Vec3().add(center, new Vec3(size / 2, size / 2, size / 2))
    );
  }

  @Override
  public void reserve(IShapeBuilder<?> builder) {
    // Each face gets its own four corners so they can carry that face's normal: 6 × 4 = 24
    // vertices and 6 quads × 6 = 36 indices.
    builder.reserve(24, 36, Batch.PolygonType.TRIANGLES);
  }

  @Override
  public void triangulate(IShapeBuilder<?> builder) {

    IShapeCuller culler;
    if (
        (culler = builder.getCuller()) != null &&
            culler.isCulled(bounds)
    ) {
      return;
    }

    int offset = builder.offset(Batch.PolygonType.TRIANGLES);

    BatchUtil util = BatchUtil.get();

    // Positions come from the box. The three-component uv is the corner's direction, always ±1 per
    // axis whatever the size.
    float x1 = bounds.getMin().x, y1 = bounds.getMin().y, z1 = bounds.getMin().z;
    float x2 = bounds.getMax().x, y2 = bounds.getMax().y, z2 = bounds.getMax().z;

    // Left Bottom Near
    builder.vertex(util.pos.set(x1, y1, z1), util.uv(-1, -1, -1), Vec3.AXIS_NEG_X, color);

    // Left Top Near
    builder.vertex(util.pos.set(x1, y2, z1), util.uv(-1, 1, -1), Vec3.AXIS_NEG_X, color);

    // Left Top Far

    builder.vertex(util.pos.set(x1, y2, z2), util.uv(-1, 1, 1), Vec3.AXIS_NEG_X, color);

    // Left Bottom Far
    builder.vertex(util.pos.set(x1, y1, z2), util.uv(-1, -1, 1), Vec3.AXIS_NEG_X, color);

    // Right Bottom Near
    builder.vertex(util.pos.set(x2, y1, z1), util.uv(1, -1, -1), Vec3.AXIS_X, color);

    // Right Bottom Far
    builder.vertex(util.pos.set(x2, y1, z2), util.uv(1, -1, 1), Vec3.AXIS_X, color);

    // Right Top Far
    builder.vertex(util.pos.set(x2, y2, z2), util.uv(1, 1, 1), Vec3.AXIS_X, color);

    // Right Top Near
    builder.vertex(util.pos.set(x2, y2, z1), util.uv(1, 1, -1), Vec3.AXIS_X, color);

    // Left Bottom Near
    builder.vertex(util.pos.set(x1, y1, z1), util.uv(-1, -1, -1), Vec3.AXIS_NEG_Y, color);

    // Left Bottom Far
    builder.vertex(util.pos.set(x1, y1, z2), util.uv(-1, -1, 1), Vec3.AXIS_NEG_Y, color);

    // Right Bottom Far
    builder.vertex(util.pos.set(x2, y1, z2), util.uv(1, -1, 1), Vec3.AXIS_NEG_Y, color);

    // Right Bottom Near
    builder.vertex(util.pos.set(x2, y1, z1), util.uv(1, -1, -1), Vec3.AXIS_NEG_Y, color);

    // Left Top Near
    builder.vertex(util.pos.set(x1, y2, z1), util.uv(-1, 1, -1), Vec3.AXIS_Y, color);

    // Right Top Near
    builder.vertex(util.pos.set(x2, y2, z1), util.uv(1, 1, -1), Vec3.AXIS_Y, color);

    // Right Top Far
    builder.vertex(util.pos.set(x2, y2, z2), util.uv(1, 1, 1), Vec3.AXIS_Y, color);

    // Left Top Far
    builder.vertex(util.pos.set(x1, y2, z2), util.uv(-1, 1, 1), Vec3.AXIS_Y, color);

    // Left Bottom Near
    builder.vertex(util.pos.set(x1, y1, z1), util.uv(-1, -1, -1), Vec3.AXIS_NEG_Z, color);

    // Right Bottom Near
    builder.vertex(util.pos.set(x2, y1, z1), util.uv(1, -1, -1), Vec3.AXIS_NEG_Z, color);

    // Right Top Near
    builder.vertex(util.pos.set(x2, y2, z1), util.uv(1, 1, -1), Vec3.AXIS_NEG_Z, color);

    // Left Top Near
    builder.vertex(util.pos.set(x1, y2, z1), util.uv(-1, 1, -1), Vec3.AXIS_NEG_Z, color);

    // Left Bottom Far
    builder.vertex(util.pos.set(x1, y1, z2), util.uv(-1, -1, 1), Vec3.AXIS_Z, color);

    // Left Top Far
    builder.vertex(util.pos.set(x1, y2, z2), util.uv(-1, 1, 1), Vec3.AXIS_Z, color);

    // Right Top Far
    builder.vertex(util.pos.set(x2, y2, z2), util.uv(1, 1, 1), Vec3.AXIS_Z, color);

    // Right Bottom Far
    builder.vertex(util.pos.set(x2, y1, z2), util.uv(1, -1, 1), Vec3.AXIS_Z, color);

    // One quad per face, four vertices each
    for (int i = 0; i < 6; i++) {
      // Vertices come in blocks of four per face (-X, +X, -Y, +Y, -Z, +Z), each going around its
      // face. Adding or removing a vertex in any face shifts every later quad.
      builder.quad(offset, offset + 1, offset + 2, offset + 3);
      offset += 4;
    }
  }

  /**
   * The given box is stored as is and also used for culling.
   */
  public Skybox(com.ixledex.visibility.Box bounds) {
    this.bounds = bounds;
  }
}
