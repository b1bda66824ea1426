package com.ixledex.math;

/**
 * Two component vectors array in which one element is stored sequentially as x, y; the pattern of
 * {@link Vec3Array}.
 */
public final class Vec2Array implements IndexedData<Vec2>, Cloneable {

	public final int length;

	private final float[] elements;

	public Vec2Array(int length) {
		this.length = length;
		this.elements = new float[length * 2];
	}

	/**
	 * Wraps the given array without copying it.
	 */
	public Vec2Array(float[] elements) {
		if (elements.length % 2 != 0)
			throw new IllegalArgumentException();
		this.length = elements.length / 2;
		this.elements = elements;
	}

	@Override
	public final Vec2Array clone() {
		return new Vec2Array(this.elements.clone());
	}

	/**
	 * Returns the backing array itself.
	 */
	public final float[] raw() {
		return this.elements;
	}

	@Override
	public final Vec2 get(int index, Vec2 result) {
		index *= 2;
		result.x = this.elements[index];
		result.y = this.elements[index + 1];
		return result;
	}

	public final void set(int index, Vec2 value) {
		index *= 2;
		this.elements[index] = value.x;
		this.elements[index + 1] = value.y;
	}

	/**
	 * Copies vector sourceIndex of another into vector destinationIndex of this.
	 */
	public final void set(Vec2Array another, int sourceIndex, int destinationIndex) {
		int i = sourceIndex * 2;
		float x = another.elements[i], y = another.elements[i + 1];
		i = destinationIndex * 2;
		this.elements[i] = x;
		this.elements[i + 1] = y;
	}

	/**
	 * As {@link Vec3Array#setElements(Vec3Array, int, int)}: reads other from vector thisStart,
	 * writes this from vector otherStart, other.length vectors.
	 */
	public final void setElements(Vec2Array other, int thisStart, int otherStart) {
		System.arraycopy(other.elements, thisStart * 2, this.elements, otherStart * 2, other.length * 2);
	}

	public final void setElements(float[] values) {
		System.arraycopy(values, 0, this.elements, 0, this.length * 2);
	}

	public final boolean isIndexEquals(int i0, int i1) {
		i0 *= 2;
		i1 *= 2;
		return this.elements[i0] == this.elements[i1] && this.elements[i0 + 1] == this.elements[i1 + 1];
	}

	/**
	 * Hash of vector i, by the formula of {@link Vec3Array#indexHashCode(int)} over two components.
	 */
	public final int indexHashCode(int i) {
		i *= 2;
		long result = 1 + (31 + Float.floatToIntBits(this.elements[i]));
		result += 31 * result + Float.floatToIntBits(this.elements[i + 1]);
		return (int) (result ^ (result >> 32));
	}

	/**
	 * @throws IllegalArgumentException if other's length differs.
	 */
	public final void subtract(Vec2Array other) {
		if (this.length != other.length)
			throw new IllegalArgumentException();
		for (int i = 0; i < this.elements.length; i++)
			this.elements[i] -= other.elements[i];
	}

	/**
	 * Linear blend of v1 and v2 (which must hold at least v1.length vectors) into this.
	 */
	public final Vec2Array interpolate(Vec2Array v1, Vec2Array v2, float k) {
		if (v1 == v2) {
			if (this != v1)
				setElements(v1.elements);
			return this;
		}
		for (int i = 0; i < v1.length * 2; i++)
			this.elements[i] = v1.elements[i] + (v2.elements[i] - v1.elements[i]) * k;
		return this;
	}

	/**
	 * Moves vector i to slot indices[i] of a new array of newLength vectors; negative entries are
	 * dropped and unmapped slots stay zero.
	 */
	public final Vec2Array mapIndices(int[] indices, int newLength) {
		Vec2Array mapped = new Vec2Array(newLength);
		for (int i = 0; i < this.length; i++) {
			int mappedIndex = indices[i];
			if (mappedIndex >= 0) {
				mapped.elements[mappedIndex * 2] = this.elements[i * 2];
				mapped.elements[mappedIndex * 2 + 1] = this.elements[i * 2 + 1];
			}
		}
		return mapped;
	}

	/**
	 * Vectors array builder.
	 */
	public static class Builder extends AbstractFloatBuilder<Vec2Array> {

		private static final int COMPONENTS = 2;

		public Builder(int initialCapacity) {
			super(COMPONENTS, Vec2Array::new, initialCapacity);
		}

		public void add(Vec2 vec2) {
			this.add(vec2.x, vec2.y);
		}

		public void add(float x, float y) {
			this.ensureCapacity(count + 1);
			int i = count * COMPONENTS;
			this.data[i] = x;
			this.data[i + 1] = y;
			this.count++;
		}
	}
}
