/*
 * A mutable int pair whose set returns this for chaining. equals and hashCode use both fields, so
 * a Size used as a hash key must not change.
 */
package com.ixledex.math;

/**
 * Mutable int width and height.
 */
public final class Size {

	public int width, height;

	public Size() {
	}

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	public final Size set(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof Size && ((Size) o).width == this.width && ((Size) o).height == this.height;
	}

	@Override
	public final int hashCode() {
		// For example, width 2 and height 3 hash to 31 * 2 + 3 = 65.
		return 31 * this.width + this.height;
	}

	@Override
	public final String toString() {
		return this.width + "x" + this.height;
	}
}
