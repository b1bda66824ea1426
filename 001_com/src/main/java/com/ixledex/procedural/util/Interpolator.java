package com.ixledex.procedural.util;

/**
 * Curves that blend lattice values of a noise between two grid points.
 */
public enum Interpolator {
	/** Cubic Hermite curve 3t^2 - 2t^3: zero slope at both ends. */
	HERMITE;

	/** Returns the blend weight at t, in 0..1. */
	public float interpolate(float t) {
		return t * t * (3 - 2 * t);
	}

	/** Returns the derivative of {@link #interpolate(float)} at t. */
	public float derivative(float t) {
		return 6 * t * (1 - t);
	}
}
