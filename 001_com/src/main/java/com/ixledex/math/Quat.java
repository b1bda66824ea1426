package com.ixledex.math;

/**
 * Rotation quaternion (x, y, z, w), w being the scalar part. Products follow the Hamilton
 * convention: a * b rotates by b first, then by a. Angles are in radians.
 */
public final class Quat implements Cloneable {

	public float x, y, z, w;

	/**
	 * Identity rotation.
	 */
	public Quat() {
		this.w = 1;
	}

	public Quat(float x, float y, float z, float w) {
		set(x, y, z, w);
	}

	@Override
	public final Quat clone() {
		return new Quat(this.x, this.y, this.z, this.w);
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Quat))
			return false;
		Quat q = (Quat) o;
		return q.x == this.x && q.y == this.y && q.z == this.z && q.w == this.w;
	}

	@Override
	public final int hashCode() {
		// Adding 0 turns -0 into +0, matching equals, which treats them as equal.
		int h = Float.floatToIntBits(this.x + 0.0f);
		h = 31 * h + Float.floatToIntBits(this.y + 0.0f);
		h = 31 * h + Float.floatToIntBits(this.z + 0.0f);
		return 31 * h + Float.floatToIntBits(this.w + 0.0f);
	}

	@Override
	public final String toString() {
		return "Quat(" + this.x + ", " + this.y + ", " + this.z + ", " + this.w + ")";
	}

	public final float getX() {
		return this.x;
	}

	public final float getY() {
		return this.y;
	}

	public final float getZ() {
		return this.z;
	}

	public final float getW() {
		return this.w;
	}

	public final Quat set(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}

	public final Quat set(Quat q) {
		return set(q.x, q.y, q.z, q.w);
	}

	public final Quat setIdentity() {
		return set(0, 0, 0, 1);
	}

	/**
	 * True for (0, 0, 0, 1) and (0, 0, 0, -1), which both mean no rotation.
	 */
	public final boolean isIdentity() {
		return this.x == 0 && this.y == 0 && this.z == 0 && (this.w == 1 || this.w == -1);
	}

	/**
	 * Scales to unit length; a zero quaternion becomes the identity.
	 */
	public final Quat normalize() {
		float n = MathFunc.sqrt(this.x * this.x + this.y * this.y + this.z * this.z + this.w * this.w);
		if (n == 0)
			return setIdentity();
		n = 1 / n;
		return set(this.x * n, this.y * n, this.z * n, this.w * n);
	}

	/**
	 * Replaces this rotation by its inverse.
	 */
	public final Quat invert() {
		float n = this.x * this.x + this.y * this.y + this.z * this.z + this.w * this.w;
		if (n == 0)
			return this;
		n = 1 / n;
		return set(-this.x * n, -this.y * n, -this.z * n, this.w * n);
	}

	/**
	 * this = a * b. Either argument may be this.
	 */
	public final Quat multiply(Quat a, Quat b) {
		return set(a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
				a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
				a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w,
				a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z);
	}

	/**
	 * Rotates v by this unit quaternion into result and returns result. v may be result.
	 */
	public final Vec3 rotate(Vec3 result, Vec3 v) {
		// v + 2w (q x v) + 2 q x (q x v)
		final float tx = 2 * (this.y * v.z - this.z * v.y);
		final float ty = 2 * (this.z * v.x - this.x * v.z);
		final float tz = 2 * (this.x * v.y - this.y * v.x);
		return result.set(v.x + this.w * tx + (this.y * tz - this.z * ty),
				v.y + this.w * ty + (this.z * tx - this.x * tz),
				v.z + this.w * tz + (this.x * ty - this.y * tx));
	}

	/**
	 * The rotated X axis, the first column of the rotation matrix.
	 */
	public final Vec3 getAxisX(Vec3 result) {
		return result.set(1 - 2 * (this.y * this.y + this.z * this.z), 2 * (this.x * this.y + this.z * this.w),
				2 * (this.x * this.z - this.y * this.w));
	}

	public final Vec3 getAxisY(Vec3 result) {
		return result.set(2 * (this.x * this.y - this.z * this.w), 1 - 2 * (this.x * this.x + this.z * this.z),
				2 * (this.y * this.z + this.x * this.w));
	}

	public final Vec3 getAxisZ(Vec3 result) {
		return result.set(2 * (this.x * this.z + this.y * this.w), 2 * (this.y * this.z - this.x * this.w),
				1 - 2 * (this.x * this.x + this.y * this.y));
	}

	/**
	 * Rotation of angle radians about axis, which need not be unit length. A zero axis gives the
	 * identity.
	 */
	public final Quat setAxisAngle(Vec3 axis, float angle) {
		float l = axis.magnitude();
		if (l == 0)
			return setIdentity();
		float s = MathFunc.sin(angle * 0.5f) / l;
		return set(axis.x * s, axis.y * s, axis.z * s, MathFunc.cos(angle * 0.5f));
	}

	/**
	 * Writes the unit rotation axis and returns the angle in [0, 2 PI]. Without rotation the axis
	 * is X and the angle 0.
	 */
	public final float getAxisAngle(Vec3 axis) {
		Quat q = clone().normalize();
		float s = MathFunc.sqrt(1 - q.w * q.w);
		if (s < 1e-6f) {
			axis.set(1, 0, 0);
			return 0;
		}
		axis.set(q.x / s, q.y / s, q.z / s);
		return 2 * MathFunc.acos(q.w);
	}

	/**
	 * Rotation about X, then Y, then Z, each about the fixed axes: Rz * Ry * Rx.
	 */
	public final Quat setAnglesZYX(float ax, float ay, float az) {
		return setAngles(ax, ay, az, false);
	}

	/**
	 * Rotation about Z, then Y, then X, each about the fixed axes: Rx * Ry * Rz.
	 */
	public final Quat setAnglesXYZ(float ax, float ay, float az) {
		return setAngles(ax, ay, az, true);
	}

	private final Quat setAngles(float ax, float ay, float az, boolean xyz) {
		final Quat qy = new Quat(0, MathFunc.sin(ay * 0.5f), 0, MathFunc.cos(ay * 0.5f));
		final Quat qz = new Quat(0, 0, MathFunc.sin(az * 0.5f), MathFunc.cos(az * 0.5f));
		set(MathFunc.sin(ax * 0.5f), 0, 0, MathFunc.cos(ax * 0.5f));
		if (xyz)
			return multiply(multiply(this, qy), qz);
		return multiply(qz, multiply(qy, this));
	}

	/**
	 * Splits this rotation, taken as Ry * Rx, into pitch (x) and yaw (y); z is set to 0.
	 */
	public final Vec3 getAnglesYX(Vec3 result) {
		final float r00 = 1 - 2 * (this.y * this.y + this.z * this.z);
		final float r20 = 2 * (this.x * this.z - this.y * this.w);
		final float r02 = 2 * (this.x * this.z + this.y * this.w);
		final float r12 = 2 * (this.y * this.z - this.x * this.w);
		final float r22 = 1 - 2 * (this.x * this.x + this.y * this.y);
		return result.set(MathFunc.atan2(-r12, MathFunc.sqrt(r02 * r02 + r22 * r22)), MathFunc.atan2(-r20, r00), 0);
	}

	/**
	 * Signed angle in [-PI, PI] of the twist of this rotation about axis, see
	 * {@link #getTwistDecomposition(Quat, Quat, Vec3)}.
	 */
	public final float getAngleProjected(Vec3 axis) {
		float l = axis.magnitude();
		if (l == 0)
			return 0;
		float p = (this.x * axis.x + this.y * axis.y + this.z * axis.z) / l;
		float w = this.w;
		if (w < 0) {
			p = -p;
			w = -w;
		}
		return 2 * MathFunc.atan2(p, w);
	}

	/**
	 * Splits this rotation into swing * twist, where twist turns about axis and swing turns about
	 * an axis perpendicular to it.
	 */
	public final void getTwistDecomposition(Quat swing, Quat twist, Vec3 axis) {
		float l = axis.magnitude();
		float p = l == 0 ? 0 : (this.x * axis.x + this.y * axis.y + this.z * axis.z) / (l * l);
		twist.set(axis.x * p, axis.y * p, axis.z * p, this.w);
		if (twist.x * twist.x + twist.y * twist.y + twist.z * twist.z + twist.w * twist.w < 1e-12f)
			twist.setIdentity();
		else
			twist.normalize();
		final Quat inverse = twist.clone().invert();
		swing.multiply(this, inverse);
	}

	/**
	 * Shortest rotation turning the direction from onto the direction to.
	 */
	public final Quat setVectorRotation(Vec3 from, Vec3 to) {
		final Vec3 a = new Vec3(), b = new Vec3();
		a.normalize(from);
		b.normalize(to);
		float d = a.dot(b);
		if (d < -0.999999f) {
			// Opposite directions: half a turn about any axis perpendicular to from.
			b.cross(Vec3.AXIS_X, a);
			if (b.magnitudeSqr() < 1e-6f)
				b.cross(Vec3.AXIS_Y, a);
			return setAxisAngle(b, MathFunc.PI);
		}
		final Vec3 c = new Vec3().cross(a, b);
		return set(c.x, c.y, c.z, 1 + d).normalize();
	}

	/**
	 * Four-dimensional distance to q or to -q, whichever is smaller, since both mean the same
	 * rotation.
	 */
	public final float distance(Quat q) {
		float dx = this.x - q.x, dy = this.y - q.y, dz = this.z - q.z, dw = this.w - q.w;
		float sx = this.x + q.x, sy = this.y + q.y, sz = this.z + q.z, sw = this.w + q.w;
		return MathFunc.sqrt(MathFunc.min(dx * dx + dy * dy + dz * dz + dw * dw, sx * sx + sy * sy + sz * sz + sw * sw));
	}

	/**
	 * Spherical interpolation along the shorter arc, from a (t = 0) to b (t = 1).
	 */
	public final Quat interpolate(Quat a, Quat b, float t) {
		float d = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w;
		float sign = 1;
		if (d < 0) {
			d = -d;
			sign = -1;
		}
		float k0 = 1 - t, k1 = t;
		if (d < 0.9995f) {
			float angle = MathFunc.acos(d);
			float s = MathFunc.sin(angle);
			k0 = MathFunc.sin(k0 * angle) / s;
			k1 = MathFunc.sin(k1 * angle) / s;
		}
		k1 *= sign;
		return set(a.x * k0 + b.x * k1, a.y * k0 + b.y * k1, a.z * k0 + b.z * k1, a.w * k0 + b.w * k1).normalize();
	}

	/**
	 * Sets the rotation of a pure rotation matrix given by rows.
	 */
	final Quat setRotationMatrix(float r00, float r01, float r02, float r10, float r11, float r12, float r20,
			float r21, float r22) {
		float trace = r00 + r11 + r22;
		if (trace > 0) {
			float s = MathFunc.sqrt(trace + 1) * 2;
			set((r21 - r12) / s, (r02 - r20) / s, (r10 - r01) / s, 0.25f * s);
		} else if (r00 > r11 && r00 > r22) {
			float s = MathFunc.sqrt(1 + r00 - r11 - r22) * 2;
			set(0.25f * s, (r01 + r10) / s, (r02 + r20) / s, (r21 - r12) / s);
		} else if (r11 > r22) {
			float s = MathFunc.sqrt(1 + r11 - r00 - r22) * 2;
			set((r01 + r10) / s, 0.25f * s, (r12 + r21) / s, (r02 - r20) / s);
		} else {
			float s = MathFunc.sqrt(1 + r22 - r00 - r11) * 2;
			set((r02 + r20) / s, (r12 + r21) / s, 0.25f * s, (r10 - r01) / s);
		}
		return normalize();
	}
}
