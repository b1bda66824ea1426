package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;

/**
 * Axis-aligned bounding box from min to max. Both vectors belong to this instance: the
 * constructor copies them, and getMin/getMax return the live vectors.
 */
public final class Box implements IVolume<Box> {

	private final Vec3 min;

	private final Vec3 max;

	public static Box empty() {
		return new Box(Vec3.ZERO, Vec3.ZERO);
	}

	/**
	 * An inverted box (min at +MAX_VALUE, max at -MAX_VALUE) that grows to the first point
	 * merged into it with component-wise min and max.
	 */
	public static Box notInitialized() {
		return new Box(new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE),
				new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE));
	}

	public Box(Vec3 min, Vec3 max) {
		this.min = min.clone();
		this.max = max.clone();
	}

	@Override
	public String toString() {
		return "Box(" + min.x + ", " + min.y + ", " + min.z + "; " + max.x + ", " + max.y + ", " + max.z + ")";
	}

	@Override
	public Box clone() {
		return new Box(min, max);
	}

	@Override
	public Box set(Box other) {
		min.set(other.min);
		max.set(other.max);
		return this;
	}

	@Override
	public float getVolume() {
		return (max.x - min.x) * (max.y - min.y) * (max.z - min.z);
	}

	/**
	 * The center goes through the matrix and the half size through its absolute 3x3 part, so the
	 * result encloses the rotated box.
	 */
	@Override
	public Box transform(Box volume, Mat4x4 mat) {
		final Vec3 center = MemoryStack.useVec3();
		final Vec3 extent = MemoryStack.useVec3();
		final Mat4x4 m = MemoryStack.useMat();
		volume.getCenter(center);
		extent.subtract(volume.max, volume.min).multiply(0.5f);
		mat.multiply(center, center);
		m.set(mat);
		m.abs3x3();
		m.transform(extent, extent);
		min.subtract(center, extent);
		max.add(center, extent);
		MemoryStack.freeVec3(center);
		MemoryStack.freeVec3(extent);
		MemoryStack.freeMat(m);
		return this;
	}

	/**
	 * Returns a new box holding both; this one is unchanged.
	 */
	@Override
	public Box concatenate(Box volume) {
		final Box concat = clone();
		concat.min.min(min, volume.min);
		concat.max.max(max, volume.max);
		return concat;
	}

	@Override
	public Vec3 limitInVolume(Vec3 out, Vec3 pos) {
		out.set(MathFunc.clamp(pos.x, min.x, max.x),
				MathFunc.clamp(pos.y, min.y, max.y),
				MathFunc.clamp(pos.z, min.z, max.z));
		return out;
	}

	/**
	 * Outside when the boxes are apart on an axis, Inside when either holds the other.
	 */
	@Override
	public IntersectTest intersectTest(Box box) {
		if (min.x > box.max.x || max.x < box.min.x
				|| min.y > box.max.y || max.y < box.min.y
				|| min.z > box.max.z || max.z < box.min.z) {
			return IntersectTest.Outside;
		} else if (contains(box) || box.contains(this)) {
			return IntersectTest.Inside;
		} else {
			return IntersectTest.Intersect;
		}
	}

	private boolean contains(Box box) {
		return min.x <= box.min.x && min.y <= box.min.y && min.z <= box.min.z
				&& max.x >= box.max.x && max.y >= box.max.y && max.z >= box.max.z;
	}

	@Override
	public Box interpolate(Box a, Box b, float v) {
		min.interpolate(a.min, b.min, v);
		max.interpolate(a.max, b.max, v);
		return this;
	}

	@Override
	public Box addScale(Box a, Box b, float s) {
		min.addScale(a.min, b.min, s);
		max.addScale(a.max, b.max, s);
		return this;
	}

	@Override
	public Box subtract(Box a, Box b) {
		min.subtract(a.min, b.min);
		max.subtract(a.max, b.max);
		return this;
	}

	/**
	 * Distance of the corner furthest along the plane normal (near false) or least far along it
	 * (near true).
	 */
	@Override
	public float distanceToPlane(Plane p, boolean near) {
		final Vec3 n = p.getNormal();
		final Vec3 corner = MemoryStack.useVec3();
		if (near) {
			corner.set(n.x >= 0f ? min.x : max.x, n.y >= 0f ? min.y : max.y, n.z >= 0f ? min.z : max.z);
		} else {
			corner.set(n.x >= 0f ? max.x : min.x, n.y >= 0f ? max.y : min.y, n.z >= 0f ? max.z : min.z);
		}
		final float dist = p.distance(corner);
		MemoryStack.freeVec3(corner);
		return dist;
	}

	/**
	 * Planes face inward. A box that only touches a plane from outside counts as outside.
	 */
	@Override
	public boolean insideFrustum(Frustum f) {
		for (int p = 0; p < Frustum.NUM_PLANES; p++) {
			if (distanceToPlane(f.getPlane(p), false) <= 0f) {
				return false;
			}
		}
		return true;
	}

	@Override
	public IntersectTest intersectTest(Frustum f) {
		IntersectTest test = IntersectTest.Inside;
		for (int p = 0; p < Frustum.NUM_PLANES; p++) {
			final IntersectTest planeTest = intersectTest(f.getPlane(p));
			if (planeTest == IntersectTest.Outside) {
				return IntersectTest.Outside;
			} else if (planeTest == IntersectTest.Intersect) {
				test = IntersectTest.Intersect;
			}
		}
		return test;
	}

	@Override
	public IntersectTest intersectTest(Plane p) {
		if (distanceToPlane(p, false) <= 0f) {
			return IntersectTest.Outside;
		} else if (distanceToPlane(p, true) < 0f) {
			return IntersectTest.Intersect;
		} else {
			return IntersectTest.Inside;
		}
	}

	/**
	 * Returns this box, so it can be chained after empty().
	 */
	public Box setCenterAndSize(Vec3 center, Vec3 size) {
		min.set(center.x - size.x * 0.5f, center.y - size.y * 0.5f, center.z - size.z * 0.5f);
		max.set(center.x + size.x * 0.5f, center.y + size.y * 0.5f, center.z + size.z * 0.5f);
		return this;
	}

	/**
	 * Returns the live vector; changing it changes the box.
	 */
	public Vec3 getMin() {
		return min;
	}

	/**
	 * Returns the live vector; changing it changes the box.
	 */
	public Vec3 getMax() {
		return max;
	}

	public Vec3 getCenter(Vec3 out) {
		return out.add(min, max).multiply(0.5f);
	}

	public Vec3 getSize(Vec3 out) {
		return out.subtract(max, min);
	}
}
