/*
 * Groups several shapes so that a builder sees them as one. The static of methods gather the given
 * shapes into a new list. Reserve, triangulate and every attribute setter then walk that list in
 * order, so members reserve in the same order they later triangulate. The setters change each
 * member and return the aggregation for chaining.
 */
package com.ixledex.shape.modifier;

import com.ixledex.math.Color4b;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.util.Array;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Several shapes built as one: reserve and triangulate run over each shape in order, and the
 * attribute setters are passed on to every shape.
 */
public class Aggregation implements IShapeRepresentation<Aggregation> {

	/**
	 * The constructor stores this list without copying it, so the list returned by
	 * getShapeRepresentations is the one that later reserve and triangulate calls walk.
	 */
	private final List<IShapeRepresentation<?>> shapes;

	public static IShapeRepresentation<?> of(IShapeRepresentation<?>... shapes) {
		final List<IShapeRepresentation<?>> list = new ArrayList<>(shapes.length);
		Collections.addAll(list, shapes);
		return new Aggregation(list);
	}

	/**
	 * Takes an Array of any representation subtype and copies its elements by index into a fresh
	 * list, so later changes to the Array do not reach the aggregation.
	 */
	public static IShapeRepresentation<?> of(Array<? extends IShapeRepresentation> shapes) {
		final List<IShapeRepresentation<?>> list = new ArrayList<>(shapes.size());
		for (int i = 0; i < shapes.size(); i++) {
			list.add(shapes.get(i));
		}
		return new Aggregation(list);
	}

	private Aggregation(List<IShapeRepresentation<?>> shapes) {
		this.shapes = shapes;
	}

	public List<IShapeRepresentation<?>> getShapeRepresentations() {
		return shapes;
	}

	@Override
	public void reserve(IShapeBuilder<?> builder) {
		for (IShapeRepresentation<?> shape : shapes) {
			shape.reserve(builder);
		}
	}

	@Override
	public void triangulate(IShapeBuilder<?> builder) {
		for (IShapeRepresentation<?> shape : shapes) {
			shape.triangulate(builder);
		}
	}

	@Override
	public Aggregation withColor(Color4b color) {
		for (IShapeRepresentation<?> shape : shapes) {
			shape.withColor(color);
		}
		return this;
	}

	@Override
	public Aggregation withFill(boolean fill) {
		for (IShapeRepresentation<?> shape : shapes) {
			shape.withFill(fill);
		}
		return this;
	}

	@Override
	public Aggregation filled() {
		for (IShapeRepresentation<?> shape : shapes) {
			shape.filled();
		}
		return this;
	}

	@Override
	public Aggregation wired() {
		for (IShapeRepresentation<?> shape : shapes) {
			shape.wired();
		}
		return this;
	}
}
