package com.ixledex.math;

/**
 * Mutable three component int vector.
 */
public final class Vec3i implements Cloneable {

	public int x, y, z;

	public Vec3i(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Component by index: 0, 1 or 2 for x, y or z.
	 */
	public final int get(int i) {
		switch (i) {
		case 0:
			return this.x;
		case 1:
			return this.y;
		case 2:
			return this.z;
		default:
			throw new IllegalArgumentException(Integer.toString(i));
		}
	}

	@Override
	public final Vec3i clone() {
		return new Vec3i(this.x, this.y, this.z);
	}

	@Override
	public final String toString() {
		return "Vec3i(" + this.x + ", " + this.y + ", " + this.z + ")";
	}
}
