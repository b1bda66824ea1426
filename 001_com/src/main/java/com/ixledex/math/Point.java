/*
 * Mutable int pair whose equals and hashCode both use x and y, so changing the fields of a point
 * held in a hash set or map key changes its hash.
 */
package com.ixledex.math;

/**
 * Mutable int point.
 */
public final class Point implements Cloneable {

	public int x, y;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	public final Point set(int x, int y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public final Point set(Point p) {
		return set(p.x, p.y);
	}

	@Override
	public final Point clone() {
		return new Point(this.x, this.y);
	}

	public final boolean equals(Point p) {
		return p != null && p.x == this.x && p.y == this.y;
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof Point && equals((Point) o);
	}

	@Override
	public final int hashCode() {
		// Different points can share a hash: (1, 0) and (0, 31) both give 31.
		return 31 * this.x + this.y;
	}

	@Override
	public final String toString() {
		return "Point(" + this.x + ", " + this.y + ")";
	}
}
