package com.ixledex.math;

import com.ixledex.util.IData;

/**
 * Mutable float value, usable as a shader uniform and as an animated key value. It is not clamped,
 * so values outside [0, 1] are kept.
 */
public final class Percent implements IData<Percent> {

	private float value;

	public Percent() {
	}

	public Percent(float value) {
		this.value = value;
	}

	public final float get() {
		return this.value;
	}

	public final Percent set(float value) {
		this.value = value;
		return this;
	}

	@Override
	public final Percent set(Percent src) {
		this.value = src.value;
		return this;
	}

	public final Percent add(float v) {
		this.value += v;
		return this;
	}

	public final Percent subtract(float v) {
		this.value -= v;
		return this;
	}

	/**
	 * A null end copies the other one; both null leave this unchanged.
	 */
	@Override
	public final Percent interpolate(Percent a, Percent b, float weight) {
		if (a == null || b == null) {
			if (a != null || b != null)
				this.value = (a != null ? a : b).value;
			return this;
		}
		this.value = a.value + (b.value - a.value) * weight;
		return this;
	}

	@Override
	public final Percent clone() {
		return new Percent(this.value);
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof Percent && ((Percent) o).value == this.value;
	}

	@Override
	public final int hashCode() {
		return Float.floatToIntBits(this.value + 0.0f);
	}

	@Override
	public final String toString() {
		return Float.toString(this.value);
	}
}
