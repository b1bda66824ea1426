package com.ixledex.math;

import com.ixledex.util.IValueCopy;

/**
 * 2D vector structure, in the style of {@link Vec3}.
 */
public final class Vec2 implements IValueCopy<Vec2>, Cloneable {

	/**
	 * Shared instances. Never pass one as the target of a mutating method.
	 */
	public static final Vec2 ZERO = new Vec2(0, 0), ONE = new Vec2(1, 1);

	public float x, y;

	public Vec2() {
	}

	public Vec2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public final Vec2 set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	@Override
	public final Vec2 set(Vec2 v) {
		this.x = v.x;
		this.y = v.y;
		return this;
	}

	public final Vec2 subtract(Vec2 v) {
		this.x -= v.x;
		this.y -= v.y;
		return this;
	}

	/**
	 * Linear blend v1 + (v2 - v1) * k. A null end copies the other one.
	 */
	public final Vec2 interpolate(Vec2 v1, Vec2 v2, float k) {
		if (v1 == null || v2 == null) {
			if (v1 != null || v2 != null)
				set(v1 != null ? v1 : v2);
			return this;
		}
		this.x = v1.x + (v2.x - v1.x) * k;
		this.y = v1.y + (v2.y - v1.y) * k;
		return this;
	}

	/**
	 * Blends from this toward v2 into result[offset], result[offset + 1]; this is unchanged.
	 */
	public final void interpolateNoCheck(Vec2 v2, float k, float[] result, int offset) {
		result[offset] = this.x + (v2.x - this.x) * k;
		result[offset + 1] = this.y + (v2.y - this.y) * k;
	}

	/**
	 * Like {@link #interpolateNoCheck(Vec2, float, float[], int)}, then each component is scaled
	 * and offset: x * scaleX + addX, y * scaleY + addY.
	 */
	public final void interpolateScaleAddNoCheck(Vec2 v2, float k, float scaleX, float scaleY, float addX, float addY,
			float[] result, int offset) {
		result[offset] = (this.x + (v2.x - this.x) * k) * scaleX + addX;
		result[offset + 1] = (this.y + (v2.y - this.y) * k) * scaleY + addY;
	}

	@Override
	public final Vec2 clone() {
		return new Vec2(this.x, this.y);
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		Vec2 v = (Vec2) o;
		return v.x == this.x && v.y == this.y;
	}

	@Override
	public final int hashCode() {
		return 31 * Float.floatToIntBits(this.x + 0.0f) + Float.floatToIntBits(this.y + 0.0f);
	}

	@Override
	public final String toString() {
		return "Vec2(" + this.x + ", " + this.y + ")";
	}
}
