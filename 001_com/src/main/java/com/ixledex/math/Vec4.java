/*
 * Mutable four-float vector whose setters and arithmetic write into this and return it for
 * chaining. Each set overload ends in set(x, y, z, w).
 */
package com.ixledex.math;

import com.ixledex.util.IValueCopy;

/**
 * 4D vector structure, in the style of {@link Vec3}.
 */
public final class Vec4 implements IValueCopy<Vec4>, Cloneable {

	public float x, y, z, w;

	public Vec4() {
	}

	public Vec4(float x, float y, float z, float w) {
		set(x, y, z, w);
	}

	public Vec4(Vec3 v, float w) {
		set(v.x, v.y, v.z, w);
	}

	public final Vec4 set(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}

	@Override
	public final Vec4 set(Vec4 v) {
		return set(v.x, v.y, v.z, v.w);
	}

	/**
	 * Reads the first four elements.
	 */
	public final Vec4 set(float[] v) {
		// Throws ArrayIndexOutOfBoundsException when v has fewer than four elements.
		return set(v[0], v[1], v[2], v[3]);
	}

	public final Vec4 multiply(Vec4 v, float s) {
		return set(v.x * s, v.y * s, v.z * s, v.w * s);
	}

	public final Vec4 divide(Vec4 v, float d) {
		// Multiplies by the reciprocal, so d of 0 gives infinite or NaN components instead of an
		// exception.
		return multiply(v, 1f / d);
	}

	@Override
	public final Vec4 clone() {
		return new Vec4(this.x, this.y, this.z, this.w);
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		Vec4 v = (Vec4) o;
		return v.x == this.x && v.y == this.y && v.z == this.z && v.w == this.w;
	}

	@Override
	public final int hashCode() {
		// Adding 0.0f turns -0.0 into 0.0, so vectors that equals treats as the same, such as (-0,
		// 1, 1, 1) and (0, 1, 1, 1), also hash alike.
		int h = Float.floatToIntBits(this.x + 0.0f);
		h = 31 * h + Float.floatToIntBits(this.y + 0.0f);
		h = 31 * h + Float.floatToIntBits(this.z + 0.0f);
		return 31 * h + Float.floatToIntBits(this.w + 0.0f);
	}

	@Override
	public final String toString() {
		return "Vec4(" + this.x + ", " + this.y + ", " + this.z + ", " + this.w + ")";
	}
}
