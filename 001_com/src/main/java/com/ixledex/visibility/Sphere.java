/*
 * Bounding sphere stored as a center vector and a radius, both changed in place by most
 * operations, which write into this instance and return it for chaining. It maps itself through a
 * matrix, merges with another sphere, clamps points, tests containment against spheres, frustum
 * planes and single planes, and finds exact intersections with spheres and lines. Scratch vectors
 * and matrices are borrowed from MemoryStack and freed before the method returns.
 */
package com.ixledex.visibility;

import com.ixledex.math.Circle;
import com.ixledex.math.Interpolator;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;

public final class Sphere implements IVolume<Sphere> {

	/**
	 * The constructor takes its own copy, but getCenter() hands out this same object, so edits
	 * made through it move the sphere.
	 */
	private final Vec3 center;
	
	private float radius;
	
	public static Sphere empty() {
		return new Sphere(Vec3.ZERO, 0f);
	}
	
	public static Sphere max() {
		return new Sphere(Vec3.ZERO, Float.MAX_VALUE);
	}
	
	public Sphere(Vec3 center, float radius) {
		this.center = center.clone();
		this.radius = radius;
	}
	
	@Override
	public String toString() {
		return "Sphere("+ center.x +", "+ center.y +", "+ center.z +"; "+ radius +")";
	}
	
	@Override
	public Sphere clone() {
		return new Sphere(center, radius);
	}
	
	@Override
	public Sphere set(Sphere other) {
		center.set(other.center);
		this.radius = other.radius;
		return this;
	}

	@Override
	public float getVolume() {
		// r^3 * 4/3 * PI
		return radius * radius * radius * 4.1887903f;
	}

	@Override
	public Sphere transform(Sphere volume, Mat4x4 mat) {
		final Vec3 scale = MemoryStack.useVec3();
		final Mat4x4 m = MemoryStack.useMat();
		scale.set(volume.radius, volume.radius, volume.radius);
		mat.multiply(this.center, volume.center);
		m.set(mat);
		m.abs3x3();
		m.transform(scale, scale);
		radius = MathFunc.max(scale.x, MathFunc.max(scale.y, scale.z));
		MemoryStack.freeVec3(scale);
		MemoryStack.freeMat(m);
		return this;
	}

	/**
	 * Returns a new sphere enclosing both, leaving this and other unchanged.
	 */
	@Override
	public Sphere concatenate(Sphere other) {
		final Vec3 d = MemoryStack.useVec3();
		d.subtract(other.center, center);
		final Sphere concat = empty();
		float centDist = d.magnitude();
		// One sphere already holds the other, so a copy of the larger one is enough; with equal
		// radii and centers, other is copied.
		if (centDist <= MathFunc.abs(this.radius - other.radius)) {
			if (other.radius < this.radius) {
				concat.set(this);
			} else {
				concat.set(other);
			}
		} else {
			// Example: centers (0,0,0) and (4,0,0) with radii 1 and 1 give radius 3, and d
			// rescaled to length 2 puts the center at (2,0,0), spanning -1 to 5.
			final float radius = (centDist + this.radius + other.radius) * 0.5f;
			d.magnitude(radius - this.radius);
			concat.center.add(this.center, d);
			concat.radius = radius;
		}
		MemoryStack.freeVec3(d);
		return concat;
	}
	
	@Override
	public Vec3 limitInVolume(Vec3 out, Vec3 p) {
		final Vec3 d = MemoryStack.useVec3();
		d.set(this.center);
		d.subtract(p, d);
		if (d.magnitudeSqr() > this.radius*this.radius) {
			d.magnitude(this.radius);
			out.add(this.center, d);
		} else {
			out.set(p);
		}
		MemoryStack.freeVec3(d);
		return out;
	}
	
	@Override
	public IntersectTest intersectTest(Sphere sphere) {
		final float dist = this.center.distance(sphere.center);
		if (dist > this.radius + sphere.radius) {
			return IntersectTest.Outside;
		} else if (dist < MathFunc.max(this.radius, sphere.radius) - MathFunc.min(this.radius, sphere.radius)){
			return IntersectTest.Inside;
		} else {
			return IntersectTest.Intersect;
		}
	}

	@Override
	public Sphere interpolate(Sphere start, Sphere end, float time) {
		this.center.interpolate(start.center, end.center, time);
		this.radius = Interpolator.interpolate(start.radius, end.radius, time);
		return this;
	}
	
	@Override
	public Sphere addScale(Sphere a, Sphere b, float scale) {
		this.center.addScale(a.center, b.center, scale);
		this.radius = a.radius + b.radius * scale;
		return this;
	}
	
	@Override
	public Sphere subtract(Sphere a, Sphere b) {
		this.center.subtract(a.center, b.center);
		this.radius = a.radius - b.radius;
		return this;
	}
	
	@Override
	public boolean insideFrustum(Frustum frustum) {
		float dist;
		for (int p = 0; p < 6; p++) {
			dist = frustum.getPlane(p).distance(center);
			if (dist + radius <= 0.0f)
				return false;
		}
		return true;
	}
	
	@Override
	public IntersectTest intersectTest(Frustum frustum) {
		float dist;
		IntersectTest test = IntersectTest.Inside;
		for (int p = 0; p < 6; p++) {
			dist = frustum.getPlane(p).distance(center);
			if (dist + radius <= 0.0f)
				return IntersectTest.Outside;
			else if (dist - radius < 0.0f)
				test = IntersectTest.Intersect;
		}
		return test;
	}
	
	@Override
	public IntersectTest intersectTest(Plane plane) {
		final float dist = plane.distance(center); 
		if (dist + radius <= 0.0f)
			return IntersectTest.Outside;
		else if (dist - radius < 0.0f)
			return IntersectTest.Intersect;
		else
        	return IntersectTest.Inside;
	}
	
	@Override
	public float distanceToPlane(Plane plane, boolean near) {
		float dist = plane.distance(center);
		if (near)
			return dist - radius;
		else
			return dist + radius;
	}
	
	/**
	 * a is the distance from this center to the circle's plane along the line of centers, and h is
	 * the circle radius; radii 5 and 5 set 6 apart give a = 3 and h = 4, and the normal points
	 * toward other.
	 */
	public Circle intersection(Sphere other) {
		final float rA = this.radius;
		final float rB = other.radius;
		final float d = center.distance(other.center);
		final float a = (d * d - rB * rB + rA * rA) / (2 * d);
		final float h = MathFunc.sqrt((-d + rB - rA) * (-d - rB + rA) * (-d + rB + rA) * (d + rB + rA)) / (2 * d);
		final Vec3 normal = new Vec3();
		normal.subtract(other.center, this.center);
		normal.normalize();
		final Vec3 center = new Vec3();
		center.addScale(this.center, normal, a);
		return new Circle(center, h, normal);
	}
	
	/**
	 * With a unit direction, aux0 is the line parameter nearest the center and aux2 the half
	 * chord, giving 0, 1 or 2 points; a unit sphere at the origin with origin (-3,0,0) and
	 * direction (1,0,0) gives parameters 4 and 2, that is, points (1,0,0) and (-1,0,0).
	 */
	public Vec3[] intersection(Line line) {
		final Vec3 t = new Vec3();
		t.subtract(this.center, line.getOrigin());
		final float aux0 = line.getDirection().dot(t);
		final float aux1 = aux0 * aux0 - t.dot(t) + this.radius * this.radius;
		if (aux1 < 0) {
			return new Vec3[] {};
		}
		final float aux2 = MathFunc.sqrt(aux1);
		if (aux2 > 0) {
			return new Vec3[] {
				new Vec3().addScale(line.getOrigin(), line.getDirection(), aux0 + aux2),
				new Vec3().addScale(line.getOrigin(), line.getDirection(), aux0 - aux2)
			};
		} else {
			return new Vec3[] {
				new Vec3().addScale(line.getOrigin(), line.getDirection(), aux0)
			};
		}
	}
	
	public Sphere set(Vec3 center, float radius) {
		this.center.set(center);
		this.radius = radius;
		return this;
	}
	
	public Vec3 getCenter() {
		return this.center;
	}
	
	public Vec3 getCenter(Vec3 out) {
		out.set(this.center);
		return out;
	}
	
	public void setCenter(Vec3 center) {
		this.center.set(center);
	}
	
	public float getRadius() {
		return this.radius;
	}
	
	public void setRadius(float radius) {
		this.radius = radius;
	}
	
}
