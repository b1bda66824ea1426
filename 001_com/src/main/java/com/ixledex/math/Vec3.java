package com.ixledex.math;

import com.ixledex.memory.MathMemory;
import com.ixledex.util.IData;

/**
 * 3D vector structure.
 */
public class Vec3 implements IData<Vec3> {

	/**
	 * Shared instances whose fields are public and mutable. Never pass one as the target of a
	 * mutating method, or every user sees the change.
	 */
	public static final Vec3
			ZERO = new Vec3(0, 0, 0),
			ONE = new Vec3(1, 1, 1),
			MINUS_ONE = new Vec3(-1, -1, -1),
			AXIS_X = new Vec3(1, 0, 0), 
			AXIS_Y = new Vec3(0, 1, 0), 
			AXIS_Z = new Vec3(0, 0, 1), 
			AXIS_NEG_X = new Vec3(-1, 0, 0),
			AXIS_NEG_Y = new Vec3(0, -1, 0), 
			AXIS_NEG_Z = new Vec3(0, 0, -1), 
			MAX_VALUE = new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE),
			MIN_VALUE = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE),
			PLANE_XY = new Vec3(1, 1, 0), 
			PLANE_XZ = new Vec3(1, 0, 1), 
			PLANE_YZ = new Vec3(0, 1, 1);

	/**
	 * Components are public fields. Every mutating method writes them in place and returns this
	 * for chaining.
	 */
	public float x, y, z;

	/**
	 * Initialize vector by 0;0;0 values
	 */
	public Vec3() {
		this(0, 0, 0);
	}

	/**
	 * Initialize vector by using x, y and z value arguments
	 * 
	 * @param x x value
	 * @param y y value
	 * @param z z value
	 */
	public Vec3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public final Vec3 clone() {
		return new Vec3(x, y, z);
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;
		// Matching uses the exact class, so an instance of a subclass never equals a plain Vec3
		// with the same components.
		if (o == null || getClass() != o.getClass())
			return false;
		final Vec3 vec3 = (Vec3) o;
		// Compared with !=, so a vector with a NaN component equals nothing except itself by
		// reference.
		if (vec3.x != x || vec3.y != y || vec3.z != z)
			return false;
		// Zeros of opposite sign compare equal with != but differ in bits, and hashCode uses the bits.
		if (Float.floatToIntBits(vec3.x) != Float.floatToIntBits(x)
				|| Float.floatToIntBits(vec3.y) != Float.floatToIntBits(y)
				|| Float.floatToIntBits(vec3.z) != Float.floatToIntBits(z))
			return false;
		return true;
	}

	@Override
	public final String toString() {
		return new StringBuilder().append("Vec3").append("(").append(this.x).append(", ").append(this.y).append(", ").append(this.z).append(")").toString();
	}

	/**
	 * Create integer hash code from Vec3. This hash code based on bit representation
	 * of its coordinate components. 
	 */
	@Override
	public final int hashCode() {
		// Each step computes result = 32 * result + bits. For ZERO: 1 + 31 + 0 = 32, then 32 * 32
		// = 1024, then 32 * 1024 = 32768, the returned hash. Vec3Array.indexHashCode repeats this
		// formula and must stay identical.
		long result = 1 + (31 + Float.floatToIntBits(this.x));
		result += 31 * result + Float.floatToIntBits(this.y);
		result += 31 * result + Float.floatToIntBits(this.z);

		// Folds the upper 32 bits of the long into the lower ones before the narrowing cast drops
		// them.
		return (int) (result ^ (result >> 32));
	}
	
	/**
	 * Check if this vector is zero vector.
	 * 
	 * @return <code>true</code> if this vector is zero vector, <code>false</code> otherwise.
	 */
	public final boolean isZeroVector() {
		if (this.x == 0 && this.y == 0 && this.z == 0)
			return true;
		return false;
	}
	
	/**
	 * Set zero components to this vector.
	 * 
	 * @return This vector object.
	 */
	public final Vec3 setZero() {
		this.x = 0;
		this.y = 0;
		this.z = 0;
		return this;
	}
	
	/**
	 * Check if this vector is unit vector.
	 * 
	 * @return <code>true</code> if this vector is unit vector, <code>false</code> otherwise.
	 */
	public final boolean isUnitVector() {
		// Tests for the exact components (1, 1, 1), the value setUnit writes, not for a length of
		// one.
		if (this.x == 1.0f && this.y == 1.0f && this.z == 1.0f)
			return true;
		return false;
	}
	
	/**
	 * Set component values as unit vector.
	 * 
	 * @return This vector object.
	 */
	public final Vec3 setUnit() {
		this.x = 1.0f;
		this.y = 1.0f;
		this.z = 1.0f;
		return this;
	}

	/**
	 * Get vector component value by their array index.
	 * 
	 * @param i Component array index.  
	 * @return Vector component value.
	 */
	public final float get(int i) {
		switch (i) {
		case 0:
			return this.x;
		case 1:
			return this.y;
		case 2:
			return this.z;
		default:
			// Only 0, 1 and 2 are valid, matching x, y and z.
			throw new IllegalArgumentException(Integer.toString(i));
		}
	}

	/**
	 * Get vector component values. This method is reverse to another <code>set(float[] v)</code>.
	 * 
	 * @param v float assigned by X, Y, Z component values.
	 * @return Value which provided by argument.
	 */
	public final float[] get(float v[]) {
		// The array needs at least three elements. A shorter one throws only after the earlier
		// slots have been written.
		v[0] = this.x;
		v[1] = this.y;
		v[2] = this.z;
		return v;
	}

	/**
	 * Set a vector component by their array index.
	 * 
	 * @param i Component index in component array. {0, 1, 2}
	 * @param value New value of a component.
	 */
	public final void set(int i, float value) {
		switch (i) {
		case 0:
			this.x = value;
			break;
		case 1:
			this.y = value;
			break;
		case 2:
			this.z = value;
			break;
		default:
			throw new IllegalArgumentException(Integer.toString(i));
		}
	}

	/**
	 * Set all component at once by separate x, y and z arguments.
	 * 
	 * @param x Value of X component.
	 * @param y Value of Y component.
	 * @param z Value of Z component.
	 * @return Itself.
	 */
	public Vec3 set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}
	
	/**
	 * Set same to all components given value.
	 * 
	 * @param value All component value.
	 * @return Itself.
	 */
	public Vec3 set(float value) {
		this.x = value;
		this.y = value;
		this.z = value;
		return this;
	}

	/**
	 * Get value of X component.
	 * 
	 * @return Copy of X component value.
	 */
	public final float getX() {
		return this.x;
	}

	/**
	 * Set value of the X component.
	 * 
	 * @param x X component value. 
	 * @return Itself.
	 */
	public final Vec3 setX(float x) {
		this.x = x;
		return this;
	}

	/**
	 * Get value of Y component.
	 * 
	 * @return Copy of Y component value.
	 */
	public final float getY() {
		return this.y;
	}

	/**
	 * Set value of the Y component.
	 * 
	 * @param y Y component value.
	 * @return Itself.
	 */
	public final Vec3 setY(float y) {
		this.y = y;
		return this;
	}

	/**
	 * Get value of Z component.
	 * 
	 * @return Copy of Z component value.
	 */
	public final float getZ() {
		return this.z;
	}

	/**
	 * Set value of the Z component.
	 * 
	 * @param z Z component value.
	 * @return Itself.
	 */
	public final Vec3 setZ(float z) {
		this.z = z;
		return this;
	}

	/**
	 * Add given values to this vector components.
	 * 
	 * @param x X component add value. 
	 * @param y Y component add value. 
	 * @param z Z component add value. 
	 * @return Itself.
	 */
	public Vec3 add(float x, float y, float z) {
		this.x += x;
		this.y += y;
		this.z += z;
		return this;
	}

	/**
	 * Add another vector to this vector.
	 * 
	 * @param v Vector to add.
	 * @return Itself.
	 */
	public final Vec3 add(Vec3 v) {
		this.x += v.x;
		this.y += v.y;
		this.z += v.z;
		return this;
	}

	/**
	 * Add two vectors into this vector.
	 * 
	 * @param v0 First vector to add.
	 * @param v1 Second vector to add.
	 * @return Itself.
	 */
	public final Vec3 add(Vec3 v0, Vec3 v1) {
		this.x = v0.x + v1.x;
		this.y = v0.y + v1.y;
		this.z = v0.z + v1.z;
		return this;
	}

	/**
	 * Add two vectors into this vector.
	 * Where second vector increase by scaling factor.
	 * 
	 * @param v0 First vector to add.
	 * @param v1 Second vector to add.
	 * @param s Second vector scaling factor.
	 * @return This vector object.
	 */
	public final Vec3 addScale(Vec3 v0, Vec3 v1, Vec3 s) {
		// The scale is applied per component, so s acts as a second vector rather than a single
		// factor.
		this.x = v0.x + v1.x * s.x;
		this.y = v0.y + v1.y * s.y;
		this.z = v0.z + v1.z * s.z;
		return this;
	}
	
	/**
	 * Add two vectors into this vector.
	 * Where second vector increase by scaling factor.
	 * 
	 * @param v0 First vector to add.
	 * @param v1 Second vector to add.
	 * @param s Scaling factor value.
	 * @return This vector object.
	 */
	public final Vec3 addScale(Vec3 v0, Vec3 v1, float s) {
		this.x = v0.x + v1.x * s;
		this.y = v0.y + v1.y * s;
		this.z = v0.z + v1.z * s;
		return this;
	}

	/**
	 * Subtract argument vector.
	 * 
	 * @param v Vector to subtract.
	 * @return Itself.
	 */
	public final Vec3 subtract(Vec3 v) {
		this.x -= v.x;
		this.y -= v.y;
		this.z -= v.z;
		return this;
	}

	/**
	 * Subtract v1 vector from v0 vector and assign result to this vector.
	 * 
	 * @param v0 First vector, from which v1 vector will subtract.
	 * @param v1 Second vector.
	 * @return Itself.
	 */
	public final Vec3 subtract(Vec3 v0, Vec3 v1) {
		this.x = v0.x - v1.x;
		this.y = v0.y - v1.y;
		this.z = v0.z - v1.z;
		return this;
	}

	/**
	 * Multiply one vector with other (component by component).
	 * 
	 * @param v Vector to multiply.
	 * @return Itself.
	 */
	public final Vec3 multiply(Vec3 v) {
		this.x *= v.x;
		this.y *= v.y;
		this.z *= v.z;
		return this;
	}

	/**
	 * Multiply two vectors (component by component) and assign result to this vector.
	 * 
	 * @param v0 First vector.
	 * @param v1 Second vector.
	 * @return Itself.
	 */
	public final Vec3 multiply(Vec3 v0, Vec3 v1) {
		this.x = v0.x * v1.x;
		this.y = v0.y * v1.y;
		this.z = v0.z * v1.z;
		return this;
	}

	/**
	 * Multiply vector by scalar value.
	 * 
	 * @param s The scalar.
	 * @return Itself.
	 */
	public final Vec3 multiply(float s) {
		this.x *= s;
		this.y *= s;
		this.z *= s;
		return this;
	}

	/**
	 * Set vector to scaled v vector.
	 * 
	 * @param v
	 *            Vector to scale.
	 * @param s
	 *            The scaling factor.
	 * @return This object.
	 */
	public final Vec3 multiply(Vec3 v, float s) {
		this.x = v.x * s;
		this.y = v.y * s;
		this.z = v.z * s;
		return this;
	}

	/**
	 * Divide <code>v</code> vector by scalar <code>d</code>.
	 * 
	 * @param v The Divide vector.
	 * @param d The divisor.
	 * @return This object.
	 */
	public final Vec3 divide(Vec3 v, float d) {
		// Multiplies by the reciprocal. With d == 0, nonzero components become infinite and zero
		// components become NaN (0 * Infinity).
		this.multiply(v, 1f / d);
		return this;
	}

	/**
	 * Divide v0 vector component by component by corresponding component in v1
	 * vector.
	 * 
	 * @param v0 The Divide vector.
	 * @param v1 The vector parameter.
	 * @return This object.
	 */
	public final Vec3 divide(Vec3 v0, Vec3 v1) {
		this.x = v0.x / v1.x;
		this.y = v0.y / v1.y;
		this.z = v0.z / v1.z;
		return this;
	}

	/**
	 * Copy vector to this vector, setting each component by "one divide by its".
	 * 
	 * @param v Vector to invert.
	 * @return Itself.
	 */
	public final Vec3 invert(Vec3 v) {
		// A zero source component becomes positive or negative Infinity. No check is made.
		this.x = 1.0f / v.x;
		this.y = 1.0f / v.y;
		this.z = 1.0f / v.z;
		return this;
	}

	/**
	 * Length of the Vec3.
	 * 
	 * @return The Vec3 length.
	 */
	public final float magnitude() {
		return MathFunc.sqrt(x * x + y * y + z * z);
	}

	/**
	 * Squared length of the Vec3.
	 * 
	 * @return The Vec3 squared length.
	 */
	public final float magnitudeSqr() {
		return x * x + y * y + z * z;
	}

	/**
	 * Set the length of the Vec3.
	 * 
	 * @param l The length.
	 * @return This object.
	 */
	public final Vec3 magnitude(float l) {
		// There is no zero guard. A zero-length vector gives l / 0, and multiplying its zero
		// components by that gives NaN.
		this.multiply(l / magnitude());
		return this;
	}

	/**
	 * Normalizes this vector.
	 *
	 * @return Magnitude of this vector before normalization.
	 */
	public final float normalize() {
		return normalize(this);
	}

	/**
	 * Set this vector to the normalized given vector.
	 * 
	 * @param v Source vector.
	 * @return Magnitude of the given vector.
	 */
	public final float normalize(Vec3 v) {
		// The magnitude is read before any write, so v may be this.
		float m = v.magnitude();
		// A zero-length vector is copied unchanged and 0 is returned, avoiding a division by zero.
		if (m == 0) {
			this.set(v);
			return m;
		}
		// One division and three multiplications instead of three divisions.
		float inv = 1 / m;
		this.x = v.x * inv;
		this.y = v.y * inv;
		this.z = v.z * inv;
		return m;
	}

	/**
	 * Compute the distance of the Vec3 to the specified Vec3 vector.
	 * 
	 * @param v2 The vector to compute the distance to.
	 * @return The distance.
	 */
	public final float distance(Vec3 v2) {
		return MathFunc.sqrt(this.distanceSqr(v2));
	}

	/**
	 * Compute the distance^2 of the Vec3 to the specified Vec3 vector.
	 * 
	 * @param v2 The vector to compute the distance to.
	 * @return The distance.
	 */
	public final float distanceSqr(Vec3 v2) {
		float dx = x - v2.x;
		float dy = y - v2.y;
		float dz = z - v2.z;
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * Return the dot product of this vector with another.
	 * 
	 * @param v2 The vector to do multiply with.
	 * @return The dot product.
	 */
	public final float dot(Vec3 v2) {
		return x * v2.x + y * v2.y + z * v2.z;
	}

	/**
	 * Project <code>v</code> vector onto the direction of <code>u</code> vector.
	 * 
	 * @param u Direction vector.
	 * @param v Projected vector.
	 * @return Projection vector.
	 */
	public Vec3 project(Vec3 u, Vec3 v) {
		// Writes the unit direction of u into this before reading v. So v must not be this, while
		// u may be. A zero u leaves this zero, and the result is zero.
		this.normalize(u);
		this.multiply(this.dot(v));
		return this;
	}

	/**
	 * Compute the cross product of two vectors.
	 * 
	 * Note that a x b is not the same as b x a, as it usual in the linear
	 * algebra. In our case, these vectors can be the same.
	 * 
	 * @param a Vector a.
	 * @param b Vector b.
	 * @return Result of self.
	 */
	public final Vec3 cross(Vec3 a, Vec3 b) {
		// Results go to temporaries first, so a or b may be this without corrupting the later
		// components.
		final float x = (a.y * b.z - a.z * b.y);
		final float y = (a.z * b.x - a.x * b.z);
		final float z = (a.x * b.y - a.y * b.x);
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	/**
	 * Compute normal vector to triangle surface.
	 * 
	 * @param v0 First triangle vector.
	 * @param v1 Second triangle vector.
	 * @param v2 Third triangle vector.
	 * @return Normal vector.
	 */
	public final Vec3 triangleNormal(Vec3 v0, Vec3 v1, Vec3 v2) {
		// Borrows the shared scratch vectors from MathMemory. No argument may be scratch1 or
		// scratch2, and callers must not keep values in them across this call.
		MathMemory memory = MathMemory.get();
		Vec3 a = memory.scratch1, b = memory.scratch2; //v0 - v1, v0 - v2

		// The normal direction follows (v0 - v1) x (v0 - v2). Swapping any two vertices flips its
		// sign. A degenerate triangle yields a zero vector, because normalize leaves zero
		// unchanged.
		a.subtract(v0, v1);
		b.subtract(v0, v2);

		this.normal(a, b);
		return this;
	}

	/**
	 * Compute normal vector to two vectors.
	 * 
	 * @param v1 First vector.
	 * @param v2 Second vector.
	 * @return Normal vector.
	 */
	public final Vec3 normal(Vec3 v1, Vec3 v2) {
		this.cross(v1, v2);
		this.normalize();
		return this;
	}

	/**
	 * Find angle between vectors.
	 * 
	 * @param v Vector to compute angle of.
	 * @return Angle between vectors, or 0 if it is undefined.
	 */
	public final float angle(Vec3 v) {
		// If either vector has zero length, the ratio is 0 / 0 = NaN. A NaN angle is reported as
		// 0.
		float angle = MathFunc.acos(this.dot(v) / (this.magnitude() * v.magnitude()));
		return Float.isNaN(angle) ? 0 : angle;
	}

	/**
	 * Find signed angle between two vectors. The <code>axis</code> vector
	 * performs as guide vector, which determines the angle sign.
	 * 
	 * @param v Input vector.
	 * @param axis Guide vector.
	 * @return Signed angle.
	 */
	public final float angleOriented(Vec3 v, Vec3 axis) {
		float angle = angle(v);

		// A zero angle needs no sign, so the cross product is skipped.
		if (angle == 0)
			return 0;

		// Overwrites the shared scratch1. axis must not be that same vector, or it is replaced
		// before the dot product.
		Vec3 cross = MathMemory.get().scratch1;
		cross.cross(this, v);

		float rotateSense = MathFunc.sign(cross.dot(axis));
		return angle * rotateSense;
	}

	/**
	 * Min vector. Create vector based on two others, in which every component is minimal
	 * component of two given vectors.
	 * 
	 * @param v0 First vector.
	 * @param v1 Second vector.
	 * @return This vector.
	 */
	public final Vec3 min(Vec3 v0, Vec3 v1) {
		this.x = MathFunc.min(v0.x, v1.x);
		this.y = MathFunc.min(v0.y, v1.y);
		this.z = MathFunc.min(v0.z, v1.z);
		return this;
	}

	/**
	 * Max vector. Create vector based on two others, in which every component is maximal
	 * component of two given vectors.
	 * 
	 * @param v0 First vector.
	 * @param v1 Second vector.
	 * @return This vector.
	 */
	public final Vec3 max(Vec3 v0, Vec3 v1) {
		this.x = MathFunc.max(v0.x, v1.x);
		this.y = MathFunc.max(v0.y, v1.y);
		this.z = MathFunc.max(v0.z, v1.z);
		return this;
	}

	@Override
	public final Vec3 interpolate(Vec3 v1, Vec3 v2, float k) {
		// Null arguments are tolerated. A missing end copies the other end. Both missing zeroes
		// this and returns null rather than this.
		if (v1 == null) {
			if (v2 == null) {
				this.setZero();
				return null;
			}
			//copy v2 to this vector
			return this.set(v2);
		}

		// k of exactly 0 or 1 copies an endpoint, so the result carries no rounding from the
		// blend.
		if (v2 == null || 0 == k) {
			return this.set(v1);
		}
		
		if (1.0f == k) {
			return this.set(v2);
		}
		
		interpolateNoCheck(v1, v2, k);
		return this;
	}

	/**
	 * Interpolate without arguments check.
	 * 
	 * @param v1 First vector.
	 * @param v2 Second vector.
	 * @param k Interpolation value.
	 * @return Interpolated vector.
	 */
	public final Vec3 interpolateNoCheck(Vec3 v1, Vec3 v2, float k) {
		// Linear blend v1 + (v2 - v1) * k. For v1.x = 2, v2.x = 10 and k = 0.25, x = 2 + 8 * 0.25
		// = 4. Each component is read before it is written, so either argument may be this.
		this.x = v1.x + (v2.x - v1.x) * k;
		this.y = v1.y + (v2.y - v1.y) * k;
		this.z = v1.z + (v2.z - v1.z) * k;
		return this;
	}

	/**
	 * Blends from this toward v2 into result[offset .. offset + 2] and leaves this unchanged.
	 */
	public final void interpolateNoCheck(Vec3 v2, float k, float[] result, int offset) {
		result[offset] = this.x + (v2.x - this.x) * k;
		result[offset + 1] = this.y + (v2.y - this.y) * k;
		result[offset + 2] = this.z + (v2.z - this.z) * k;
	}

	/**
	 * Copy vector to this vector.
	 * 
	 * @param v Copied vector.
	 * @return Itself.
	 */
	@Override
	public final Vec3 set(Vec3 v) {
		this.x = v.x;
		this.y = v.y;
		this.z = v.z;
		return this;
	}

	/**
	 * Copies the specified vector onto this one, ignoring the last component.
	 *
	 * @param v The Vec4 instance holding the source vector.
	 * @return This vector object.
	 */
	public final Vec3 set(Vec4 v) {
		// The w component of v is dropped.
		this.x = v.x;
		this.y = v.y;
		this.z = v.z;
		return this;
	}

	/**
	 * Set all components by given array. Note what given array size must be 3.
	 * 
	 * @param v floats array which will copied to vector.
	 * @return Itself.
	 */
	public final Vec3 set(float[] v) {
		// Only the first three elements are read. Extra elements are ignored, and fewer throw.
		this.x = v[0];
		this.y = v[1];
		this.z = v[2];
		return this;
	}
}
