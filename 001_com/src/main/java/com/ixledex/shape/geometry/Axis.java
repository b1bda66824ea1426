/*
 * Builds an axis marker as one shape: three Lines segments from the origin are colored separately,
 * grouped by Aggregation and handed out as this delegate's representation.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Color4b;
import com.ixledex.math.Vec3;
import com.ixledex.shape.IShapeDelegate;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.modifier.Aggregation;

/**
 * The three axes from the origin, size long: X red, Y green, Z blue.
 */
public class Axis implements IShapeDelegate<Axis> {

	private final IShapeRepresentation<?> axes;

	/**
	 * size is the length of every axis line; each line gets its color before grouping, so the
	 * colors stay per axis.
	 */
	public Axis(float size) {
		axes = Aggregation.of(
				Lines.line(Vec3.ZERO, new Vec3(size, 0f, 0f)).withColor(Color4b.RED),
				Lines.line(Vec3.ZERO, new Vec3(0f, size, 0f)).withColor(Color4b.GREEN),
				Lines.line(Vec3.ZERO, new Vec3(0f, 0f, size)).withColor(Color4b.BLUE));
	}

	@Override
	public IShapeRepresentation<?> getShapeRepresentation() {
		return axes;
	}
}
