/*
 * Builds a flat grid in the XZ plane from the origin to (width, 0, depth), split into columns by
 * rows cells, as filled quads or as a wireframe of cell edges. Vertices are laid out row by row,
 * so the vertex at column x and row y has index y * (columns + 1) + x, and both index modes depend
 * on that layout.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;

/**
 * Simple grid mesh.
 *
 */
public class Grid extends AbstractGeometry<Grid> {

  /** Grid mesh size. */
  private float width, depth;

  /** Grid mesh quads count. */
  private int columns, rows;

  /** UV tex-coords repeat value. */
  private float uRepeat, vRepeat;

  private Batch.PolygonType polygonType() {
    return fill ? Batch.PolygonType.TRIANGLES : Batch.PolygonType.LINES;
  }

  @Override
  public void reserve(IShapeBuilder<?> builder) {
    // Line mode uses two indices per edge: two edges per cell, plus one closing edge per row and
    // one per column; 2 columns by 1 row gives 4 + 1 + 2 = 7 edges, 14 indices. Fill mode uses 6
    // per cell.
    builder.reserve(
        (columns * rows << 2) + (columns << 1) + (rows << 1),
        fill ? columns * rows * 6 : (columns * rows << 2) + (columns << 1) + (rows << 1),
        polygonType()
    );
  }

  @Override
  public void triangulate(IShapeBuilder<?> builder) {

    IShapeCuller culler;
    if ((culler = builder.getCuller()) != null) {
      // The cull box covers the grid's extent, with a Y thickness of 0.01 rather than zero.
      if (culler.isCulled(
          new com.ixledex.visibility.Box(
              Vec3.ZERO,
              new Vec3(width, 0.01f, depth)
          )
      )) {
        return;
      }
    }

    BatchUtil util = BatchUtil.get();

    int offset = builder.offset(polygonType());

    float deltaCol = width / columns;
    float deltaRow = depth / rows;

    for (int y = 0; y <= rows; y++) {
      for (int x = 0; x <= columns; x++) {
        // UVs run from 0 to uRepeat and vRepeat across the grid, so a repeat of 3 tiles the
        // texture three times; every normal is +Y.
        builder.vertex(
            util.pos.set(x * deltaCol, 0, y * deltaRow),
            util.uv(uRepeat * x / columns, vRepeat * y / rows),
            Vec3.AXIS_Y,
            color
        );
      }
    }

    if (fill) {

      for (int y = 0; y < rows; y++) {
        for (int x = 0; x < columns; x++) {
          int i;
          // Cell corners in order are i and i+1 on this row, then i+columns+2 and i+columns+1 on
          // the next; i is reassigned mid-call to the next-row index.
          builder.quad(
              offset + (i = y * (columns + 1) + x),
              offset + i + 1,
              offset + (i = i + columns + 1) + 1,
              offset + i
          );
        }
      }
    } else {

      // Each cell adds only the two edges leaving its first corner; the last column and last row
      // are closed by the two loops below.
      for (int y = 0; y < rows; y++) {
        for (int x = 0; x < columns; x++) {
          int i = y * (columns + 1) + x;
          builder.line(offset + i, offset + i + 1);
          builder.line(offset + i, offset + i + columns + 1);
        }
      }

      for (int y = 0; y < rows; y++) {
        int i = y * (columns + 1) + columns;
        builder.line(offset + i, offset + i + columns + 1);
      }

      for (int x = 0; x < columns; x++) {
        int i = rows * (columns + 1) + x;
        builder.line(offset + i, offset + i + 1);
      }
    }
  }

  public Grid(float width, float depth, int columns, int rows, float uRepeat, float vRepeat) {
    this.width = width;
    this.depth = depth;
    this.columns = columns;
    this.rows = rows;
    this.uRepeat = uRepeat;
    this.vRepeat = vRepeat;
  }
}
