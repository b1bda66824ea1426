package com.ixledex.visibility;

import com.ixledex.math.Interpolator;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;

/**
 * Upright capsule whose axis is the world Y axis: all points within radius of the segment from
 * bottom.y + radius to bottom.y + radius + height. bottom is the lowest point of the lower cap, so
 * the capsule spans height + 2 * radius; height 0 is a sphere.
 */
public final class Capsule implements IVolume<Capsule> {

	public static Capsule empty() {
		return new Capsule(Vec3.ZERO, 0f, 0f);
	}

	private final Vec3 bottom;

	private float radius;

	private float height;

	public Capsule(Vec3 bottom, float radius, float height) {
		this.bottom = bottom.clone();
		this.radius = radius;
		this.height = height;
	}

	@Override
	public String toString() {
		return "Capsule(" + bottom.x + ", " + bottom.y + ", " + bottom.z + "; " + height + "; " + radius + ")";
	}

	@Override
	public Capsule clone() {
		return new Capsule(bottom, radius, height);
	}

	@Override
	public Capsule set(Capsule data) {
		bottom.set(data.bottom);
		radius = data.radius;
		height = data.height;
		return this;
	}

	@Override
	public float getVolume() {
		// Cylinder body plus one whole sphere: radius 1 and height 2 give about 10.47.
		return (float) Math.PI * radius * radius * (height + radius * 4f / 3f);
	}

	/**
	 * The center goes through the matrix and the half extents (r, h/2 + r, r) through its absolute
	 * 3x3 part; the wider horizontal extent becomes the radius.
	 */
	@Override
	public Capsule transform(Capsule origin, Mat4x4 matrix) {
		final Vec3 center = MemoryStack.useVec3();
		final Vec3 extent = MemoryStack.useVec3();
		final Mat4x4 m = MemoryStack.useMat();
		origin.getCenter(center);
		extent.set(origin.radius, origin.height / 2f + origin.radius, origin.radius);
		matrix.multiply(center, center);
		m.set(matrix);
		m.abs3x3();
		m.transform(extent, extent);
		radius = MathFunc.max(extent.x, extent.z);
		height = MathFunc.max(extent.y * 2f - radius * 2f, 0f);
		bottom.set(center.x, center.y - height / 2f - radius, center.z);
		MemoryStack.freeVec3(center);
		MemoryStack.freeVec3(extent);
		MemoryStack.freeMat(m);
		return this;
	}

	/**
	 * Returns a new capsule: the radius encloses both axes' horizontal circles and the segment
	 * spans both segments, so every point of either input stays inside.
	 */
	@Override
	public Capsule concatenate(Capsule volume) {
		final Vec3 delta = MemoryStack.useVec3();
		delta.set(volume.bottom.x - bottom.x, 0f, volume.bottom.z - bottom.z);
		final float segMin = MathFunc.min(getSegmentBottom(), volume.getSegmentBottom());
		final float segMax = MathFunc.max(getSegmentTop(), volume.getSegmentTop());
		final Capsule retval = empty();
		final float centerDistance = delta.magnitude();
		if (centerDistance <= MathFunc.abs(radius - volume.radius)) {
			retval.set(volume.radius < radius ? this : volume);
		} else {
			final float newRadius = (centerDistance + radius + volume.radius) * .5f;
			delta.magnitude(newRadius - radius);
			retval.bottom.add(bottom, delta);
			retval.radius = newRadius;
		}
		retval.bottom.y = segMin - retval.radius;
		retval.height = segMax - segMin;
		MemoryStack.freeVec3(delta);
		return retval;
	}

	@Override
	public Vec3 limitInVolume(Vec3 retval, Vec3 pos) {
		final Vec3 axisPoint = MemoryStack.useVec3();
		final Vec3 delta = MemoryStack.useVec3();
		axisPoint.set(bottom.x, MathFunc.clamp(pos.y, getSegmentBottom(), getSegmentTop()), bottom.z);
		delta.subtract(pos, axisPoint);
		if (delta.magnitudeSqr() > radius * radius) {
			delta.magnitude(radius);
			retval.add(axisPoint, delta);
		} else {
			retval.set(pos);
		}
		MemoryStack.freeVec3(axisPoint);
		MemoryStack.freeVec3(delta);
		return retval;
	}

	/**
	 * The axes are parallel, so the segment distance is the horizontal axis distance combined
	 * with the vertical gap between the segments.
	 */
	@Override
	public IntersectTest intersectTest(Capsule volume) {
		final float dx = bottom.x - volume.bottom.x;
		final float dz = bottom.z - volume.bottom.z;
		final float horizontal = MathFunc.sqrt(dx * dx + dz * dz);
		final float gap = MathFunc.max(0f, MathFunc.max(getSegmentBottom(), volume.getSegmentBottom())
				- MathFunc.min(getSegmentTop(), volume.getSegmentTop()));
		if (MathFunc.sqrt(horizontal * horizontal + gap * gap) > radius + volume.radius) {
			return IntersectTest.Outside;
		} else if (contains(volume, horizontal) || volume.contains(this, horizontal)) {
			return IntersectTest.Inside;
		} else {
			return IntersectTest.Intersect;
		}
	}

	/**
	 * True when both segment ends of other lie within radius - other.radius of this segment.
	 */
	private boolean contains(Capsule other, float horizontal) {
		final float margin = radius - other.radius;
		if (margin < 0f) {
			return false;
		}
		final float below = MathFunc.max(0f, getSegmentBottom() - other.getSegmentBottom());
		final float above = MathFunc.max(0f, other.getSegmentTop() - getSegmentTop());
		return MathFunc.sqrt(horizontal * horizontal + below * below) <= margin
				&& MathFunc.sqrt(horizontal * horizontal + above * above) <= margin;
	}

	@Override
	public Capsule interpolate(Capsule a, Capsule b, float v) {
		bottom.interpolate(a.bottom, b.bottom, v);
		radius = Interpolator.interpolate(a.radius, b.radius, v);
		height = Interpolator.interpolate(a.height, b.height, v);
		return this;
	}

	@Override
	public Capsule addScale(Capsule a, Capsule b, float s) {
		bottom.addScale(a.bottom, b.bottom, s);
		radius = a.radius + s * b.radius;
		height = a.height + s * b.height;
		return this;
	}

	@Override
	public Capsule subtract(Capsule a, Capsule b) {
		bottom.subtract(a.bottom, b.bottom);
		radius = a.radius - b.radius;
		height = a.height - b.height;
		return this;
	}

	/**
	 * Half the capsule's extent along the plane normal: the radius plus the half segment
	 * projected on it.
	 */
	private float extentAlong(Plane p) {
		return radius + height / 2f * MathFunc.abs(p.getNormal().y);
	}

	@Override
	public boolean insideFrustum(Frustum f) {
		final Vec3 center = MemoryStack.useVec3();
		getCenter(center);
		boolean retval = true;
		for (int k = 0; k < Frustum.NUM_PLANES; ++k) {
			final Plane p = f.getPlane(k);
			if (p.distance(center) + extentAlong(p) <= 0.0f) {
				retval = false;
				break;
			}
		}
		MemoryStack.freeVec3(center);
		return retval;
	}

	@Override
	public IntersectTest intersectTest(Frustum f) {
		IntersectTest retval = IntersectTest.Inside;
		for (int k = 0; k < Frustum.NUM_PLANES; ++k) {
			final IntersectTest test = intersectTest(f.getPlane(k));
			if (test == IntersectTest.Outside) {
				return IntersectTest.Outside;
			} else if (test == IntersectTest.Intersect) {
				retval = IntersectTest.Intersect;
			}
		}
		return retval;
	}

	@Override
	public IntersectTest intersectTest(Plane p) {
		final Vec3 center = MemoryStack.useVec3();
		getCenter(center);
		final float dist = p.distance(center);
		final float extent = extentAlong(p);
		MemoryStack.freeVec3(center);
		if (dist + extent <= 0.0f) {
			return IntersectTest.Outside;
		} else if (dist - extent < 0.0f) {
			return IntersectTest.Intersect;
		} else {
			return IntersectTest.Inside;
		}
	}

	@Override
	public float distanceToPlane(Plane p, boolean inside) {
		final Vec3 center = MemoryStack.useVec3();
		getCenter(center);
		final float dist = p.distance(center);
		MemoryStack.freeVec3(center);
		return inside ? dist - extentAlong(p) : dist + extentAlong(p);
	}

	private float getSegmentBottom() {
		return bottom.y + radius;
	}

	private float getSegmentTop() {
		return bottom.y + radius + height;
	}

	public void set(Vec3 bottom, float radius, float height) {
		this.bottom.set(bottom);
		this.radius = radius;
		this.height = height;
	}

	public Vec3 getBottom(Vec3 vec) {
		vec.set(bottom);
		return vec;
	}

	public Vec3 getCenter(Vec3 vec) {
		vec.set(bottom);
		vec.y += radius + height / 2f;
		return vec;
	}

	public float getRadius() {
		return radius;
	}

	/**
	 * Length of the segment between the cap centers, without the caps.
	 */
	public float getHeight() {
		return height;
	}
}
