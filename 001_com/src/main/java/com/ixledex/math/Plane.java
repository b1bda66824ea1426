package com.ixledex.math;

/**
 * Plane of the points p with normal · p + d = 0. Distances are signed, positive on the side the
 * normal points to, and metric when the normal has unit length.
 */
public final class Plane {

	private final Vec3 normal = new Vec3(0, 0, 1);
	private float d;

	public final Plane set(Plane p) {
		this.normal.set(p.normal);
		this.d = p.d;
		return this;
	}

	/**
	 * The plane's own normal; changing it changes the plane.
	 */
	public final Vec3 getNormal() {
		return this.normal;
	}

	public final Plane setNormal(Vec3 n) {
		this.normal.set(n);
		return this;
	}

	public final Plane setD(float d) {
		this.d = d;
		return this;
	}

	public final float getA() {
		return this.normal.x;
	}

	public final float getB() {
		return this.normal.y;
	}

	public final float getC() {
		return this.normal.z;
	}

	public final float getD() {
		return this.d;
	}

	/**
	 * Plane through point with the direction of normal, normalized.
	 */
	public final Plane setFromNormal(Vec3 normal, Vec3 point) {
		this.normal.normalize(normal);
		this.d = -this.normal.dot(point);
		return this;
	}

	/**
	 * Plane through point spanned by the directions a and b; the normal is a x b, normalized.
	 */
	public final Plane setFromDirections(Vec3 a, Vec3 b, Vec3 point) {
		this.normal.cross(a, b);
		this.normal.normalize();
		this.d = -this.normal.dot(point);
		return this;
	}

	public final float distance(Vec3 p) {
		return this.normal.dot(p) + this.d;
	}

	/**
	 * Orthogonal projection of p onto the plane, written to result.
	 */
	public final Vec3 projectPoint(Vec3 result, Vec3 p) {
		float t = distance(p) / this.normal.magnitudeSqr();
		return result.set(p.x - this.normal.x * t, p.y - this.normal.y * t, p.z - this.normal.z * t);
	}

	/**
	 * Where the ray from p along dir meets the plane, written to result. See
	 * {@link #projectAlongDirection(Vec3, Vec3, Vec3, boolean)}; the line is not extended backward.
	 */
	public final boolean projectAlongDirection(Vec3 result, Vec3 p, Vec3 dir) {
		return projectAlongDirection(result, p, dir, false);
	}

	/**
	 * Where the line from p along dir meets the plane, written to result. With bothWays, points
	 * behind p (against dir) count too. Returns false, with result set to p, when dir is parallel to
	 * the plane or the plane is only behind p. dir may be result.
	 */
	public final boolean projectAlongDirection(Vec3 result, Vec3 p, Vec3 dir, boolean bothWays) {
		final float dx = dir.x, dy = dir.y, dz = dir.z;
		final float denominator = this.normal.x * dx + this.normal.y * dy + this.normal.z * dz;
		final float t = denominator == 0 ? Float.NaN : -distance(p) / denominator;
		if (Float.isNaN(t) || Float.isInfinite(t) || (!bothWays && t < 0)) {
			result.set(p);
			return false;
		}
		result.set(p.x + dx * t, p.y + dy * t, p.z + dz * t);
		return true;
	}

	/**
	 * Mirror image of p across the plane, written to result.
	 */
	public final Vec3 mirrorPoint(Vec3 result, Vec3 p) {
		float t = 2 * distance(p) / this.normal.magnitudeSqr();
		return result.set(p.x - this.normal.x * t, p.y - this.normal.y * t, p.z - this.normal.z * t);
	}

	/**
	 * Rotation seen in the mirror, M * R * M for the reflection M, written to result.
	 */
	public final Quat mirrorOrientation(Quat result, Quat q) {
		float t = 2 * (q.x * this.normal.x + q.y * this.normal.y + q.z * this.normal.z) / this.normal.magnitudeSqr();
		return result.set(this.normal.x * t - q.x, this.normal.y * t - q.y, this.normal.z * t - q.z, q.w);
	}

	@Override
	public final String toString() {
		return "Plane(" + this.normal.x + ", " + this.normal.y + ", " + this.normal.z + ", " + this.d + ")";
	}
}
