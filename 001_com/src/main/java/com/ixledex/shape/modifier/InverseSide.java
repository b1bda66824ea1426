/*
 * Turns a shape inside out at build time. triangulate hands the wrapped shape an Inverter that
 * forwards every builder call. On the way it negates each vertex normal and swaps vertex order, so
 * triangles and quads wind the other way. Points, lines, transforms, reservations and offsets pass
 * through unchanged, so the indices the wrapped shape computes stay valid.
 */
package com.ixledex.shape.modifier;

import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;
import com.ixledex.shape.IShapeDelegate;
import com.ixledex.shape.IShapeRepresentation;

/**
 * Builds the wrapped shape facing the other way: triangles and quads with reversed winding and
 * normals negated.
 */
public class InverseSide implements IShapeDelegate<InverseSide> {

	private final IShapeRepresentation<?> shape;

	public InverseSide(IShapeRepresentation<?> shape) {
		this.shape = shape;
	}

	@Override
	public IShapeRepresentation<?> getShapeRepresentation() {
		return shape;
	}

	@Override
	public void triangulate(IShapeBuilder<?> builder) {
		shape.triangulate(new Inverter<>(builder));
	}

	private static final class Inverter<T> implements IShapeBuilder<T> {

		private final IShapeBuilder<T> builder;

		/**
		 * One scratch vector is reused for every vertex, so the normal passed on is overwritten by
		 * the next vertex call; a null normal stays null.
		 */
		private final Vec3 normal = new Vec3();

		Inverter(IShapeBuilder<T> builder) {
			this.builder = builder;
		}

		@Override
		public boolean isHasUv() {
			return builder.isHasUv();
		}

		@Override
		public boolean isHasNrm() {
			return builder.isHasNrm();
		}

		@Override
		public boolean isHasClr() {
			return builder.isHasClr();
		}

		@Override
		public IShapeCuller getCuller() {
			return builder.getCuller();
		}

		@Override
		public void reserve(int vertexCount, int indexCount, Batch.PolygonType type) {
			builder.reserve(vertexCount, indexCount, type);
		}

		@Override
		public void push(Mat4x4 transform) {
			builder.push(transform);
		}

		@Override
		public void pop() {
			builder.pop();
		}

		@Override
		public int offset(Batch.PolygonType type) {
			return builder.offset(type);
		}

		@Override
		public void vertex(Vec3 position, float[] uv, Vec3 normal, Color4b color) {
			builder.vertex(position, uv, normal == null ? null : this.normal.set(-normal.x, -normal.y, -normal.z), color);
		}

		@Override
		public void point(int vertex) {
			builder.point(vertex);
		}

		@Override
		public void line(int vertex1, int vertex2) {
			builder.line(vertex1, vertex2);
		}

		@Override
		public void triangle(int vertex1, int vertex2, int vertex3) {
			// Keeping the first vertex and swapping the other two reverses the winding:
			// triangle(0, 1, 2) is sent as (0, 2, 1).
			builder.triangle(vertex1, vertex3, vertex2);
		}

		@Override
		public void quad(int vertex1, int vertex2, int vertex3, int vertex4) {
			// Quads follow the same idea: (0, 1, 2, 3) becomes (0, 3, 2, 1), the same corners
			// walked backwards from the first.
			builder.quad(vertex1, vertex4, vertex3, vertex2);
		}

		@Override
		public T build() {
			return builder.build();
		}
	}
}
