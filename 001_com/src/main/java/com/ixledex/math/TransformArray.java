/*
 * Keeps many transforms in flat float arrays, one per part, plus a flag array, and allocates each
 * one only when needed. get rebuilds a Transform, reading identity values for absent parts. set
 * allocates a part only when the element leaves the identity. The range copy follows the layout of
 * src, and compress drops parts that hold only identity values. A null part and a part full of
 * identity values read the same.
 */
package com.ixledex.math;

import java.util.Arrays;

/**
 * Packed array of transforms. Each part (positions, rotations, scales, scale rotations, inverse
 * axis flags) is stored only once some element needs it; a missing part holds the identity value
 * for every element.
 */
public final class TransformArray implements Cloneable {

	private static final int POSITION = 0, ROTATION = 1, SCALE = 2, SCALE_ROTATE = 3;
	private static final int[] COMPONENTS = { 3, 4, 3, 4 };
	/**
	 * Identity per part index: zero position, rotation x, y, z, w of 0, 0, 0, 1, unit scale, and
	 * identity scale axes.
	 */
	private static final float[][] IDENTITY = { { 0, 0, 0 }, { 0, 0, 0, 1 }, { 1, 1, 1 }, { 0, 0, 0, 1 } };

	public final int length;
	private final float[][] parts = new float[4][];
	private boolean[] inverseAxis;

	public TransformArray(int length) {
		this.length = length;
	}

	@Override
	public final TransformArray clone() {
		TransformArray copy = new TransformArray(this.length);
		for (int p = 0; p < 4; p++)
			copy.parts[p] = this.parts[p] == null ? null : this.parts[p].clone();
		copy.inverseAxis = this.inverseAxis == null ? null : this.inverseAxis.clone();
		return copy;
	}

	/**
	 * Fills the new part with identity for every element, so elements written before it existed
	 * still read as identity. For example, a rotation part of length 2 becomes 0,0,0,1,0,0,0,1.
	 */
	private final float[] part(int p) {
		if (this.parts[p] == null) {
			final int n = COMPONENTS[p];
			final float[] data = new float[this.length * n];
			for (int i = 0; i < data.length; i += n)
				System.arraycopy(IDENTITY[p], 0, data, i, n);
			this.parts[p] = data;
		}
		return this.parts[p];
	}

	public final Transform get(int index, Transform result) {
		float[] d = this.parts[POSITION];
		int i = index * 3;
		if (d != null)
			result.position.set(d[i], d[i + 1], d[i + 2]);
		else
			result.position.setZero();
		// Scale has the same stride of 3 as position, so i = index * 3 serves both.
		d = this.parts[SCALE];
		if (d != null)
			result.scale.set(d[i], d[i + 1], d[i + 2]);
		else
			result.scale.setUnit();
		i = index * 4;
		d = this.parts[ROTATION];
		if (d != null)
			result.rotation.set(d[i], d[i + 1], d[i + 2], d[i + 3]);
		else
			result.rotation.setIdentity();
		d = this.parts[SCALE_ROTATE];
		if (d != null)
			result.scaleRotate.set(d[i], d[i + 1], d[i + 2], d[i + 3]);
		else
			result.scaleRotate.setIdentity();
		result.inverseAxis = this.inverseAxis != null && this.inverseAxis[index];
		return result;
	}

	public final void set(int index, Transform t) {
		int i = index * 3;
		// A missing part is allocated only when t differs from identity. Once it exists it is
		// always written, even with identity, so no stale value survives.
		if (this.parts[POSITION] != null || t.hasPosition()) {
			final float[] d = part(POSITION);
			d[i] = t.position.x;
			d[i + 1] = t.position.y;
			d[i + 2] = t.position.z;
		}
		if (this.parts[SCALE] != null || t.hasScale()) {
			final float[] d = part(SCALE);
			d[i] = t.scale.x;
			d[i + 1] = t.scale.y;
			d[i + 2] = t.scale.z;
		}
		i = index * 4;
		if (this.parts[ROTATION] != null || t.hasRotation()) {
			final float[] d = part(ROTATION);
			d[i] = t.rotation.x;
			d[i + 1] = t.rotation.y;
			d[i + 2] = t.rotation.z;
			d[i + 3] = t.rotation.w;
		}
		// scaleRotate is tested on its own, so scale axes that are not the identity are kept even
		// with unit scale.
		if (this.parts[SCALE_ROTATE] != null || !t.scaleRotate.isIdentity()) {
			final float[] d = part(SCALE_ROTATE);
			d[i] = t.scaleRotate.x;
			d[i + 1] = t.scaleRotate.y;
			d[i + 2] = t.scaleRotate.z;
			d[i + 3] = t.scaleRotate.w;
		}
		if (this.inverseAxis != null || t.inverseAxis) {
			if (this.inverseAxis == null)
				this.inverseAxis = new boolean[this.length];
			this.inverseAxis[index] = t.inverseAxis;
		}
	}

	/**
	 * Copies the first elements of src, as many as both arrays hold.
	 */
	public final void set(TransformArray src) {
		set(src, 0, 0, Math.min(this.length, src.length));
	}

	/**
	 * Copies count elements of src from srcIndex to dstIndex, as System.arraycopy does; src may be
	 * this, with overlapping ranges.
	 */
	public final void set(TransformArray src, int srcIndex, int dstIndex, int count) {
		for (int p = 0; p < 4; p++) {
			final int n = COMPONENTS[p];
			if (src.parts[p] != null) {
				// System.arraycopy works as if through a temporary copy, so overlapping ranges
				// with src == this stay correct.
				System.arraycopy(src.parts[p], srcIndex * n, part(p), dstIndex * n, count * n);
			} else if (this.parts[p] != null) {
				// src lacks this part and reads as identity, so the destination range is reset to
				// identity to match.
				for (int i = dstIndex * n; i < (dstIndex + count) * n; i += n)
					System.arraycopy(IDENTITY[p], 0, this.parts[p], i, n);
			}
		}
		if (src.inverseAxis != null) {
			if (this.inverseAxis == null)
				this.inverseAxis = new boolean[this.length];
			System.arraycopy(src.inverseAxis, srcIndex, this.inverseAxis, dstIndex, count);
		} else if (this.inverseAxis != null) {
			Arrays.fill(this.inverseAxis, dstIndex, dstIndex + count, false);
		}
	}

	/**
	 * Drops the parts that hold only identity values.
	 */
	public final void compress() {
		for (int p = 0; p < 4; p++) {
			final float[] d = this.parts[p];
			if (d == null)
				continue;
			final int n = COMPONENTS[p];
			boolean identity = true;
			// i % n picks the matching identity component. For example, i 5 in a rotation part
			// checks index 1, value 0. Negative zero also passes, since -0.0 == 0.0.
			for (int i = 0; i < d.length && identity; i++)
				identity = d[i] == IDENTITY[p][i % n];
			if (identity)
				this.parts[p] = null;
		}
		// The flag array is dropped too when no element has the flag set.
		if (this.inverseAxis != null) {
			boolean any = false;
			for (boolean b : this.inverseAxis)
				any |= b;
			if (!any)
				this.inverseAxis = null;
		}
	}
}
