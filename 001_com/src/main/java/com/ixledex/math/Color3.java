/*
 * Mutable RGB colour whose setters and operations write into this instance and return it for
 * chaining. equals compares the three floats exactly. hashCode adds 0.0f before hashing, so -0.0
 * and 0.0, which compare equal, also hash equal.
 */
package com.ixledex.math;

/**
 * RGB float color, channels nominally in [0, 1].
 */
public final class Color3 implements Cloneable {

	public float r, g, b;

	public Color3() {
	}

	public Color3(float r, float g, float b) {
		set(r, g, b);
	}

	public final Color3 set(float r, float g, float b) {
		this.r = r;
		this.g = g;
		this.b = b;
		return this;
	}

	public final Color3 set(Color3 c) {
		return set(c.r, c.g, c.b);
	}

	/**
	 * Alpha is dropped.
	 */
	public final Color3 set(Color4 c) {
		return set(c.r, c.g, c.b);
	}

	/**
	 * Reads the first three elements.
	 */
	public final Color3 set(float[] c) {
		return set(c[0], c[1], c[2]);
	}

	/**
	 * Sets this to c scaled by s; c may be this.
	 */
	public final Color3 multiply(Color3 c, float s) {
		return set(c.r * s, c.g * s, c.b * s);
	}

	/**
	 * Clamps each channel of this in place.
	 */
	public final Color3 clamp(float min, float max) {
		return set(MathFunc.clamp(this.r, min, max), MathFunc.clamp(this.g, min, max), MathFunc.clamp(this.b, min, max));
	}

	/**
	 * Sets each channel to the absolute difference of the two colors' channels.
	 */
	public final Color3 distance(Color3 c0, Color3 c1) {
		// For example, (1, 0.5, 0) and (0.25, 0.75, 0) give (0.75, 0.25, 0).
		return set(MathFunc.abs(c0.r - c1.r), MathFunc.abs(c0.g - c1.g), MathFunc.abs(c0.b - c1.b));
	}

	public final boolean equals(Color3 c) {
		return c != null && c.r == this.r && c.g == this.g && c.b == this.b;
	}

	@Override
	public final boolean equals(Object o) {
		// NaN channels never compare equal, so a colour holding NaN is not equal to itself.
		return o instanceof Color3 && equals((Color3) o);
	}

	@Override
	public final int hashCode() {
		return (31 * Float.floatToIntBits(this.r + 0.0f) + Float.floatToIntBits(this.g + 0.0f)) * 31 + Float.floatToIntBits(this.b + 0.0f);
	}

	@Override
	public final Color3 clone() {
		// A new instance holding the same channel values.
		return new Color3(this.r, this.g, this.b);
	}

	@Override
	public final String toString() {
		return "Color3(" + this.r + ", " + this.g + ", " + this.b + ")";
	}
}
