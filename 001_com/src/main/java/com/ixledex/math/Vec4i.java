/*
 * Four public int fields with a readable toString. Since equals is not overridden, instances
 * compare by identity.
 */
package com.ixledex.math;

/**
 * Four component int vector.
 */
public final class Vec4i {

	public int x, y, z, w;

	public Vec4i(int x, int y, int z, int w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	@Override
	public final String toString() {
		return "Vec4i(" + this.x + ", " + this.y + ", " + this.z + ", " + this.w + ")";
	}
}
