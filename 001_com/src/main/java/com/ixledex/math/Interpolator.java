package com.ixledex.math;

/**
 * Linear interpolation of scalars.
 */
public final class Interpolator {

	private Interpolator() {
	}

	/**
	 * a at t = 0, b at t = 1.
	 */
	public static float interpolate(float a, float b, float t) {
		return a + (b - a) * t;
	}
}
