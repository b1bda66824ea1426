package com.ixledex.math;

import com.ixledex.util.IValueCopy;

/**
 * Packed array of 4x4 matrices, 16 floats each in the order of {@link Mat4x4#m}.
 */
public final class Mat4x4Array implements IValueCopy<Mat4x4Array> {

	public final int length;
	private final float[] data;

	public Mat4x4Array(int length) {
		this.length = length;
		this.data = new float[length * 16];
	}

	/**
	 * Returns the backing array itself.
	 */
	public final float[] raw() {
		return this.data;
	}

	public final void set(int index, Mat4x4 matrix) {
		System.arraycopy(matrix.m, 0, this.data, index * 16, 16);
	}

	/**
	 * Copies the first matrices of src, as many as both arrays hold.
	 */
	@Override
	public final Mat4x4Array set(Mat4x4Array src) {
		if (src != this)
			System.arraycopy(src.data, 0, this.data, 0, Math.min(this.data.length, src.data.length));
		return this;
	}
}
