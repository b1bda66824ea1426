package com.ixledex.math;

import java.util.Arrays;
import java.util.function.Function;

/**
 * Growable float storage for vectors of a fixed number of components, turned into an array type
 * T by {@link #build()}.
 */
public abstract class AbstractFloatBuilder<T> {

	private final int components;
	private final Function<float[], T> factory;

	/**
	 * Packed components; only the first count * components floats are in use.
	 */
	protected float[] data;

	/**
	 * Number of vectors added.
	 */
	protected int count;

	/**
	 * @param components Floats per vector.
	 * @param factory Builds the array from exactly count * components floats.
	 * @param initialCapacity Initial capacity in vectors.
	 */
	protected AbstractFloatBuilder(int components, Function<float[], T> factory, int initialCapacity) {
		this.components = components;
		this.factory = factory;
		this.data = new float[initialCapacity * components];
	}

	/**
	 * Grows the storage, at least doubling it, to hold the given number of vectors.
	 */
	protected final void ensureCapacity(int vectors) {
		if (vectors * this.components > this.data.length)
			this.data = Arrays.copyOf(this.data, Math.max(vectors, this.data.length / this.components * 2) * this.components);
	}

	/**
	 * Appends n zero vectors, to be filled by index.
	 */
	public final void allocate(int n) {
		ensureCapacity(this.count + n);
		Arrays.fill(this.data, this.count * this.components, (this.count + n) * this.components, 0);
		this.count += n;
	}

	/**
	 * A new array holding a copy of the vectors added so far.
	 */
	public final T build() {
		return this.factory.apply(Arrays.copyOf(this.data, this.count * this.components));
	}

	/**
	 * Removes every vector; the capacity stays.
	 */
	public final void clear() {
		this.count = 0;
	}

	public final boolean isEmpty() {
		return this.count == 0;
	}

	public final int size() {
		return this.count;
	}
}
