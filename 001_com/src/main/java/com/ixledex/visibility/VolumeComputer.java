package com.ixledex.visibility;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

/**
 * Fits a bounding volume of the asked type around points. Every shape is centered on the points'
 * axis-aligned box; cylinder and capsule axes are vertical through that center.
 */
public final class VolumeComputer {

	private VolumeComputer() {
	}

	public static IVolume<?> compute(VolumeType type, Vec3Array points) {
		return points == null ? null : compute(type, points, points.length);
	}

	/**
	 * Uses the first count points. Returns null for no points; DEFAULT gives a box.
	 */
	public static IVolume<?> compute(VolumeType type, Vec3Array points, int count) {
		if (points == null || count <= 0) {
			return null;
		}
		final Box box = Box.notInitialized();
		final Vec3 v = new Vec3();
		for (int i = 0; i < count; i++) {
			points.get(i, v);
			box.getMin().min(box.getMin(), v);
			box.getMax().max(box.getMax(), v);
		}
		final Vec3 center = box.getCenter(new Vec3());
		switch (type) {
			case DEFAULT:
			case BOX:
				return box;
			case SPHERE: {
				float maxSqr = 0f;
				for (int i = 0; i < count; i++) {
					maxSqr = MathFunc.max(maxSqr, points.get(i, v).distanceSqr(center));
				}
				return new Sphere(center, MathFunc.sqrt(maxSqr));
			}
			case CYLINDER: {
				final float radius = MathFunc.sqrt(maxHorizontalSqr(points, count, center, v));
				return new Cylinder(v.set(center.x, box.getMin().y, center.z), radius, box.getMax().y - box.getMin().y);
			}
			case CAPSULE: {
				// Each point allows the segment end to stop sqrt(r^2 - h^2) short of it, h being
				// its distance to the axis. If the limits cross, a sphere between them holds all.
				final float radius = MathFunc.sqrt(maxHorizontalSqr(points, count, center, v));
				float segBottom = Float.MAX_VALUE;
				float segTop = -Float.MAX_VALUE;
				for (int i = 0; i < count; i++) {
					points.get(i, v);
					final float dx = v.x - center.x;
					final float dz = v.z - center.z;
					final float slack = MathFunc.sqrt(MathFunc.max(radius * radius - dx * dx - dz * dz, 0f));
					segBottom = MathFunc.min(segBottom, v.y + slack);
					segTop = MathFunc.max(segTop, v.y - slack);
				}
				if (segBottom > segTop) {
					segBottom = segTop = (segBottom + segTop) * 0.5f;
				}
				return new Capsule(v.set(center.x, segBottom - radius, center.z), radius, segTop - segBottom);
			}
			default:
				throw new IllegalArgumentException(String.valueOf(type));
		}
	}

	private static float maxHorizontalSqr(Vec3Array points, int count, Vec3 center, Vec3 v) {
		float maxSqr = 0f;
		for (int i = 0; i < count; i++) {
			points.get(i, v);
			final float dx = v.x - center.x;
			final float dz = v.z - center.z;
			maxSqr = MathFunc.max(maxSqr, dx * dx + dz * dz);
		}
		return maxSqr;
	}
}
