/*
 * Holds a float rectangle as origin plus extent; getX2 and getY2 give the far edges, so x 2 and
 * width 3 yield 5.
 */
package com.ixledex.math;

/**
 * Mutable float rectangle.
 */
public final class Rectangle {

	public float x, y, width, height;

	public final float getX2() {
		return this.x + this.width;
	}

	public final float getY2() {
		return this.y + this.height;
	}

	@Override
	public final String toString() {
		return "Rectangle(" + this.x + ", " + this.y + ", " + this.width + ", " + this.height + ")";
	}
}
