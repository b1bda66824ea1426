/*
 * Mutable int pair whose set returns this for chaining. equals is not overridden, so two instances
 * compare by identity.
 */
package com.ixledex.math;

/**
 * Mutable two component int vector.
 */
public final class Vec2i {

	public int x, y;

	public Vec2i() {
	}

	public Vec2i(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final Vec2i set(int x, int y) {
		this.x = x;
		this.y = y;
		return this;
	}

	@Override
	public final String toString() {
		return "Vec2i(" + this.x + ", " + this.y + ")";
	}
}
