package com.ixledex.math;

import com.ixledex.util.IData;

/**
 * Affine transform split into parts. Its matrix is
 * <pre>
 * translation(position) * rotation * (scaleRotate * scale * inverse(scaleRotate)) * (inverseAxis ? -1 : 1)
 * </pre>
 * scaleRotate turns the axes along which scale applies, so sheared matrices decompose too; it is
 * the identity for a plain scale. Every part is always present: a missing one holds its identity
 * value (position 0, rotations identity, scale 1, 1, 1, inverseAxis false).
 */
public final class Transform implements IData<Transform> {

	public final Vec3 position = new Vec3();
	public final Quat rotation = new Quat();
	public final Vec3 scale = new Vec3(1, 1, 1);
	public final Quat scaleRotate = new Quat();
	public boolean inverseAxis;

	@Override
	public final Transform set(Transform t) {
		this.position.set(t.position);
		this.rotation.set(t.rotation);
		this.scale.set(t.scale);
		this.scaleRotate.set(t.scaleRotate);
		this.inverseAxis = t.inverseAxis;
		return this;
	}

	@Override
	public final Transform clone() {
		return new Transform().set(this);
	}

	public final Transform setIdentity() {
		this.position.setZero();
		this.rotation.setIdentity();
		this.scale.setUnit();
		this.scaleRotate.setIdentity();
		this.inverseAxis = false;
		return this;
	}

	public final boolean isIdentity() {
		return !hasPosition() && !hasRotation() && !hasScale() && !this.inverseAxis;
	}

	public final boolean hasPosition() {
		return !this.position.isZeroVector();
	}

	public final boolean hasRotation() {
		return !this.rotation.isIdentity();
	}

	public final boolean hasScale() {
		return !this.scale.isUnitVector();
	}

	public final Vec3 getPosition(Vec3 result) {
		return result.set(this.position);
	}

	public final Transform setPosition(Vec3 position) {
		this.position.set(position);
		return this;
	}

	public final Quat getRotation(Quat result) {
		return result.set(this.rotation);
	}

	/**
	 * Null resets the rotation to the identity.
	 */
	public final Transform setRotation(Quat rotation) {
		if (rotation == null)
			this.rotation.setIdentity();
		else
			this.rotation.set(rotation);
		return this;
	}

	public final Vec3 getScale(Vec3 result) {
		return result.set(this.scale);
	}

	/**
	 * Null resets the scale to 1, 1, 1 and its axes to the identity.
	 */
	public final Transform setScale(Vec3 scale) {
		if (scale == null) {
			this.scale.setUnit();
			this.scaleRotate.setIdentity();
		} else
			this.scale.set(scale);
		return this;
	}

	public final Quat getScaleRotate(Quat result) {
		return result.set(this.scaleRotate);
	}

	/**
	 * True when the matrix mirrors, that is has a negative determinant.
	 */
	public final boolean isInverseAxis() {
		return this.inverseAxis;
	}

	public final Transform setInverseAxis(boolean inverseAxis) {
		this.inverseAxis = inverseAxis;
		return this;
	}

	private final boolean isUniformScale() {
		return this.scale.x == this.scale.y && this.scale.y == this.scale.z;
	}

	public final Mat4x4 getMatrix(Mat4x4 result) {
		result.setIdentity().setRotation(this.rotation);
		if (hasScale()) {
			if (this.scaleRotate.isIdentity()) {
				result.scale(this.scale);
			} else {
				final Mat4x4 u = new Mat4x4().setRotation(this.scaleRotate);
				result.multiply(result, u).scale(this.scale);
				result.multiply(result, u.transpose());
			}
		}
		if (this.inverseAxis)
			result.scale(Vec3.MINUS_ONE);
		return result.setTranslationWorld(this.position);
	}

	/**
	 * result = parent * matrix of t, returned. A null parent counts as the identity. result may be
	 * parent.
	 */
	public static Mat4x4 multiply(Mat4x4 result, Mat4x4 parent, Transform t) {
		if (parent == null)
			return t.getMatrix(result);
		return result.multiply(parent, t.getMatrix(new Mat4x4()));
	}

	/**
	 * View matrix of an eye placed by this transform's position and rotation, looking down its -Z
	 * axis. Scale is ignored.
	 */
	public final Mat4x4 getLookAtMatrix(Mat4x4 result) {
		final Quat inverse = this.rotation.clone().invert();
		result.setIdentity().setRotation(inverse);
		final Vec3 t = inverse.rotate(new Vec3(), this.position);
		return result.setTranslationWorld(t.multiply(-1));
	}

	/**
	 * The direction the rotation turns -Z to.
	 */
	public final Vec3 getLookAtForward(Vec3 result) {
		return this.rotation.rotate(result, Vec3.AXIS_NEG_Z);
	}

	/**
	 * Rotates v by the rotation only into result.
	 */
	public final Vec3 rotate(Vec3 result, Vec3 v) {
		return this.rotation.rotate(result, v);
	}

	/**
	 * Transforms the point v into result.
	 */
	public final Vec3 multiply(Vec3 result, Vec3 v) {
		return getMatrix(new Mat4x4()).multiply(result, v);
	}

	/**
	 * this = a * b, applying b first. Either argument may be this.
	 */
	public final Transform multiply(Transform a, Transform b) {
		if (!a.isUniformScale())
			return setMatrix(new Mat4x4().multiply(a.getMatrix(new Mat4x4()), b.getMatrix(new Mat4x4())));
		final float s = a.inverseAxis ? -a.scale.x : a.scale.x;
		final Vec3 p = a.rotation.rotate(new Vec3(), b.position).multiply(s).add(a.position);
		final Quat r = new Quat().multiply(a.rotation, b.rotation);
		this.scale.multiply(b.scale, a.scale.x);
		this.scaleRotate.set(b.scaleRotate);
		this.inverseAxis = a.inverseAxis != b.inverseAxis;
		this.position.set(p);
		this.rotation.set(r);
		return this;
	}

	/**
	 * this = a * inverse(b). Either argument may be this.
	 */
	public final Transform multiplyInverse(Transform a, Transform b) {
		final Transform inverse = new Transform();
		if (b.isUniformScale() && b.scale.x != 0) {
			inverse.rotation.set(b.rotation).invert();
			inverse.scale.set(1 / b.scale.x);
			inverse.inverseAxis = b.inverseAxis;
			final float s = b.inverseAxis ? -inverse.scale.x : inverse.scale.x;
			inverse.rotation.rotate(inverse.position, b.position).multiply(-s);
		} else {
			final Mat4x4 m = b.getMatrix(new Mat4x4());
			inverse.setMatrix(m.inverse(m));
		}
		return multiply(a, inverse);
	}

	/**
	 * Blends each part from a (k = 0) to b (k = 1): position and scale linearly, rotations along
	 * the shorter arc; inverseAxis switches at the middle. A null end copies the other one.
	 */
	@Override
	public final Transform interpolate(Transform a, Transform b, float k) {
		if (a == null || b == null) {
			if (a != null || b != null)
				set(a != null ? a : b);
			return this;
		}
		final boolean inverse = k < 0.5f ? a.inverseAxis : b.inverseAxis;
		this.position.interpolateNoCheck(a.position, b.position, k);
		this.scale.interpolateNoCheck(a.scale, b.scale, k);
		this.rotation.interpolate(a.rotation, b.rotation, k);
		this.scaleRotate.interpolate(a.scaleRotate, b.scaleRotate, k);
		this.inverseAxis = inverse;
		return this;
	}

	/**
	 * Splits an affine matrix into the parts of this transform; the last row is ignored.
	 */
	public final Transform setMatrix(Mat4x4 matrix) {
		final float[] m = matrix.m;
		this.position.set(m[12], m[13], m[14]);
		// a: upper 3x3 part, row-major
		final double[] a = { m[0], m[4], m[8], m[1], m[5], m[9], m[2], m[6], m[10] };
		double det = det(a);
		this.inverseAxis = det < 0;
		if (det < 0)
			for (int i = 0; i < 9; i++)
				a[i] = -a[i];
		this.scaleRotate.setIdentity();
		final double d01 = a[0] * a[1] + a[3] * a[4] + a[6] * a[7];
		final double d02 = a[0] * a[2] + a[3] * a[5] + a[6] * a[8];
		final double d12 = a[1] * a[2] + a[4] * a[5] + a[7] * a[8];
		final double l0 = a[0] * a[0] + a[3] * a[3] + a[6] * a[6];
		final double l1 = a[1] * a[1] + a[4] * a[4] + a[7] * a[7];
		final double l2 = a[2] * a[2] + a[5] * a[5] + a[8] * a[8];
		final double eps = 1e-10;
		if (Math.abs(det) < 1e-20 || d01 * d01 <= eps * l0 * l1 && d02 * d02 <= eps * l0 * l2 && d12 * d12 <= eps * l1 * l2) {
			// No shear: scale is the column lengths.
			this.scale.set((float) Math.sqrt(l0), (float) Math.sqrt(l1), (float) Math.sqrt(l2));
			setRotation(this.rotation, orthonormalize(a));
			return this;
		}
		// Polar decomposition a = q * s, q a rotation and s symmetric.
		double[] q = a.clone();
		for (int i = 0; i < 30; i++) {
			final double[] it = inverseTranspose(q);
			double diff = 0;
			for (int j = 0; j < 9; j++) {
				double v = 0.5 * (q[j] + it[j]);
				diff += Math.abs(v - q[j]);
				q[j] = v;
			}
			if (diff < 1e-12)
				break;
		}
		setRotation(this.rotation, q);
		final double[] s = multiply(transpose(q), a);
		// Spectral decomposition s = u * k * transpose(u), by Jacobi rotations.
		double[] u = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
		for (int sweep = 0; sweep < 50; sweep++) {
			if (s[1] * s[1] + s[2] * s[2] + s[5] * s[5] < 1e-24)
				break;
			for (int p = 0; p < 2; p++) {
				for (int r = p + 1; r < 3; r++) {
					final double apr = s[p * 3 + r];
					if (Math.abs(apr) < 1e-30)
						continue;
					final double theta = (s[r * 3 + r] - s[p * 3 + p]) / (2 * apr);
					final double t = Math.signum(theta == 0 ? 1 : theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
					final double c = 1 / Math.sqrt(t * t + 1), sn = t * c;
					final double[] j = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
					j[p * 3 + p] = c;
					j[r * 3 + r] = c;
					j[p * 3 + r] = sn;
					j[r * 3 + p] = -sn;
					final double[] rotated = multiply(transpose(j), multiply(s, j));
					System.arraycopy(rotated, 0, s, 0, 9);
					u = multiply(u, j);
				}
			}
		}
		if (det(u) < 0)
			for (int r = 0; r < 3; r++)
				u[r * 3 + 2] = -u[r * 3 + 2];
		this.scale.set((float) s[0], (float) s[4], (float) s[8]);
		setRotation(this.scaleRotate, u);
		return this;
	}

	private static void setRotation(Quat q, double[] r) {
		q.setRotationMatrix((float) r[0], (float) r[1], (float) r[2], (float) r[3], (float) r[4], (float) r[5],
				(float) r[6], (float) r[7], (float) r[8]);
	}

	private static double det(double[] a) {
		return a[0] * (a[4] * a[8] - a[5] * a[7]) - a[1] * (a[3] * a[8] - a[5] * a[6]) + a[2] * (a[3] * a[7] - a[4] * a[6]);
	}

	private static double[] transpose(double[] a) {
		return new double[] { a[0], a[3], a[6], a[1], a[4], a[7], a[2], a[5], a[8] };
	}

	private static double[] multiply(double[] a, double[] b) {
		final double[] r = new double[9];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				r[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
		return r;
	}

	private static double[] inverseTranspose(double[] a) {
		final double d = det(a);
		return new double[] { (a[4] * a[8] - a[5] * a[7]) / d, (a[5] * a[6] - a[3] * a[8]) / d, (a[3] * a[7] - a[4] * a[6]) / d,
				(a[2] * a[7] - a[1] * a[8]) / d, (a[0] * a[8] - a[2] * a[6]) / d, (a[1] * a[6] - a[0] * a[7]) / d,
				(a[1] * a[5] - a[2] * a[4]) / d, (a[2] * a[3] - a[0] * a[5]) / d, (a[0] * a[4] - a[1] * a[3]) / d };
	}

	/**
	 * Rotation whose columns follow those of a (Gram-Schmidt); zero columns are filled in.
	 */
	private static double[] orthonormalize(double[] a) {
		final Vec3 x = new Vec3((float) a[0], (float) a[3], (float) a[6]);
		final Vec3 y = new Vec3((float) a[1], (float) a[4], (float) a[7]);
		final Vec3 z = new Vec3((float) a[2], (float) a[5], (float) a[8]);
		if (x.normalize() == 0) {
			x.cross(y, z);
			if (x.normalize() == 0)
				x.set(Vec3.AXIS_X);
		}
		y.addScale(y, x, -y.dot(x));
		if (y.normalize() == 0) {
			y.cross(z, x);
			if (y.normalize() == 0) {
				y.cross(x, Math.abs(x.x) < 0.9f ? Vec3.AXIS_X : Vec3.AXIS_Y);
				y.normalize();
			}
		}
		z.cross(x, y);
		return new double[] { x.x, y.x, z.x, x.y, y.y, z.y, x.z, y.z, z.z };
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Transform))
			return false;
		Transform t = (Transform) o;
		return this.position.equals(t.position) && this.rotation.equals(t.rotation) && this.scale.equals(t.scale)
				&& this.scaleRotate.equals(t.scaleRotate) && this.inverseAxis == t.inverseAxis;
	}

	@Override
	public final int hashCode() {
		return ((this.position.hashCode() * 31 + this.rotation.hashCode()) * 31 + this.scale.hashCode()) * 31
				+ this.scaleRotate.hashCode() + (this.inverseAxis ? 1 : 0);
	}

	@Override
	public final String toString() {
		return "Transform(" + this.position + ", " + this.rotation + ", " + this.scale + ", " + this.scaleRotate
				+ (this.inverseAxis ? ", inverse axis)" : ")");
	}
}
