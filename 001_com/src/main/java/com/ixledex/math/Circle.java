package com.ixledex.math;

/**
 * Circle in 3D: center, radius and the normal of its plane.
 */
public final class Circle {

	private final Vec3 center = new Vec3();
	private final Vec3 normal = new Vec3();
	private final float radius;

	public Circle(Vec3 center, float radius, Vec3 normal) {
		this.center.set(center);
		this.normal.normalize(normal);
		this.radius = radius;
	}

	/**
	 * Writes the plane of the circle into result and returns result.
	 */
	public final Plane getPlane(Plane result) {
		return result.setFromNormal(this.normal, this.center);
	}

	/**
	 * Point of the circle nearest to p, written to result. When p lies on the axis, every point is
	 * as near and the center is returned.
	 */
	public final Vec3 projectPoint(Vec3 result, Vec3 p) {
		final Vec3 v = new Vec3().subtract(p, this.center);
		v.addScale(v, this.normal, -v.dot(this.normal));
		if (v.normalize() == 0)
			return result.set(this.center);
		return result.addScale(this.center, v, this.radius);
	}
}
