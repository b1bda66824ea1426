/*
 * Mutable int holder that can be copied from another Int through set(Int). equals and hashCode
 * follow the held value, so changing it while the object is a hash key strands the entry.
 */
package com.ixledex.math;

import com.ixledex.util.IValueCopy;

/**
 * Mutable int value, usable as a shader uniform.
 */
public final class Int implements IValueCopy<Int> {

	private int value;

	public Int() {
	}

	public Int(int value) {
		this.value = value;
	}

	public final int get() {
		return this.value;
	}

	public final Int set(int value) {
		this.value = value;
		return this;
	}

	@Override
	public final Int set(Int src) {
		this.value = src.value;
		return this;
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof Int && ((Int) o).value == this.value;
	}

	@Override
	public final int hashCode() {
		// The value itself is the hash, so equal values hash equal.
		return this.value;
	}

	@Override
	public final String toString() {
		return Integer.toString(this.value);
	}
}
