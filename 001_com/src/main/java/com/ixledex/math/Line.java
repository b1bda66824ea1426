package com.ixledex.math;

/**
 * Line through an origin along a unit direction.
 */
public final class Line {

	private final Vec3 origin = new Vec3();
	private final Vec3 direction = new Vec3(0, 0, 1);

	/**
	 * Sets the origin and the direction, normalized.
	 */
	public final Line setDirection(Vec3 origin, Vec3 direction) {
		this.origin.set(origin);
		this.direction.normalize(direction);
		return this;
	}

	/**
	 * The line's own origin; changing it changes the line.
	 */
	public final Vec3 getOrigin() {
		return this.origin;
	}

	/**
	 * The line's own unit direction; changing it changes the line.
	 */
	public final Vec3 getDirection() {
		return this.direction;
	}

	/**
	 * Signed distance from the origin to the projection of p on the line.
	 */
	public final float distanceAlongLine(Vec3 p) {
		return (p.x - this.origin.x) * this.direction.x + (p.y - this.origin.y) * this.direction.y
				+ (p.z - this.origin.z) * this.direction.z;
	}

	@Override
	public final String toString() {
		return "Line(" + this.origin + ", " + this.direction + ")";
	}
}
