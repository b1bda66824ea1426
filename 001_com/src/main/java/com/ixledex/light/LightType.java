package com.ixledex.light;

/**
 * Kind of light source.
 */
public enum LightType {
	/** infinitely far away, only a direction */
	Directional,
	/** a point radiating in every direction */
	Positional,
	/** a point radiating inside a cone */
	Spot;

	public final boolean isDirectional() {
		return this == Directional;
	}

	public final boolean isPositional() {
		return this == Positional;
	}

	public final boolean isSpot() {
		return this == Spot;
	}
}
