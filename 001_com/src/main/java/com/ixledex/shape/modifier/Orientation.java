package com.ixledex.shape.modifier;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeDelegate;
import com.ixledex.shape.IShapeRepresentation;

/**
 * A shape placed by a matrix: the matrix is pushed on the builder while the shape triangulates.
 */
public class Orientation implements IShapeDelegate<Orientation> {

	/**
	 * A quarter turn about -X: turns the +Y facing of flat shapes (Ellipse, Grid) to -Z, so they
	 * lie in the XY plane.
	 */
	public static final Quat AXIS_MINUS_Z = new Quat().setAxisAngle(Vec3.AXIS_X, (float) (-Math.PI / 2.0));

	private final Mat4x4 matrix;

	private final IShapeRepresentation<?> shape;

	public Orientation(Mat4x4 matrix, IShapeRepresentation<?> shape) {
		this.matrix = matrix;
		this.shape = shape;
	}

	@Override
	public IShapeRepresentation<?> getShapeRepresentation() {
		return shape;
	}

	@Override
	public void triangulate(IShapeBuilder<?> builder) {
		builder.push(matrix);
		shape.triangulate(builder);
		builder.pop();
	}
}
