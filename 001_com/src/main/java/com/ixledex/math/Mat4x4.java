package com.ixledex.math;

import com.ixledex.util.IValueCopy;

import java.util.Arrays;

/**
 * 4x4 float matrix in OpenGL column-major order: element (row r, column c) is m[c * 4 + r], so the
 * translation is m[12], m[13], m[14]. Vectors are columns multiplied on the right. Methods taking a
 * result and a source write the result and return it; the source may be the result.
 */
public final class Mat4x4 implements IValueCopy<Mat4x4>, Cloneable {

	/**
	 * Shared instance. Never pass it as the target of a mutating method.
	 */
	public static final Mat4x4 IDENTITY = new Mat4x4();

	public final float[] m;

	/**
	 * Identity matrix.
	 */
	public Mat4x4() {
		this.m = new float[16];
		this.m[0] = this.m[5] = this.m[10] = this.m[15] = 1;
	}

	/**
	 * Wraps the given 16 floats without copying them, so writes show through both ways.
	 */
	public Mat4x4(float[] m) {
		if (m.length != 16)
			throw new IllegalArgumentException();
		this.m = m;
	}

	/**
	 * Elements in array order, m0 to m15.
	 */
	public Mat4x4(float m0, float m1, float m2, float m3, float m4, float m5, float m6, float m7, float m8,
			float m9, float m10, float m11, float m12, float m13, float m14, float m15) {
		this.m = new float[] { m0, m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12, m13, m14, m15 };
	}

	public static Mat4x4[] allocate(int n) {
		Mat4x4[] result = new Mat4x4[n];
		for (int i = 0; i < n; i++)
			result[i] = new Mat4x4();
		return result;
	}

	public static Mat4x4 identity() {
		return new Mat4x4();
	}

	/**
	 * result = a * b, returned.
	 */
	public static Mat4x4 multiply(Mat4x4 result, Mat4x4 a, Mat4x4 b) {
		if (a == null)
			return result.set(b);
		return result.multiply(a, b);
	}

	@Override
	public final Mat4x4 clone() {
		return new Mat4x4(this.m.clone());
	}

	@Override
	public final Mat4x4 set(Mat4x4 src) {
		System.arraycopy(src.m, 0, this.m, 0, 16);
		return this;
	}

	public final Mat4x4 setIdentity() {
		Arrays.fill(this.m, 0);
		this.m[0] = this.m[5] = this.m[10] = this.m[15] = 1;
		return this;
	}

	public final boolean isIdentity() {
		return Arrays.equals(this.m, IDENTITY.m);
	}

	public final boolean equals(Mat4x4 o) {
		return o != null && Arrays.equals(this.m, o.m);
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof Mat4x4 && equals((Mat4x4) o);
	}

	@Override
	public final int hashCode() {
		return Arrays.hashCode(this.m);
	}

	@Override
	public final String toString() {
		return "Mat4x4" + Arrays.toString(this.m);
	}

	/**
	 * this = a * b. Either argument may be this.
	 */
	public final Mat4x4 multiply(Mat4x4 a, Mat4x4 b) {
		final float[] x = a.m, y = b.m, r = new float[16];
		for (int c = 0; c < 4; c++) {
			for (int row = 0; row < 4; row++) {
				r[c * 4 + row] = x[row] * y[c * 4] + x[4 + row] * y[c * 4 + 1] + x[8 + row] * y[c * 4 + 2]
						+ x[12 + row] * y[c * 4 + 3];
			}
		}
		System.arraycopy(r, 0, this.m, 0, 16);
		return this;
	}

	/**
	 * this = a * b for affine matrices: the last rows of a and b are taken as 0, 0, 0, 1, and so
	 * is the last row of the result.
	 */
	public final Mat4x4 multiply3x4(Mat4x4 a, Mat4x4 b) {
		final float[] x = a.m, y = b.m, r = new float[16];
		for (int c = 0; c < 4; c++) {
			for (int row = 0; row < 3; row++) {
				r[c * 4 + row] = x[row] * y[c * 4] + x[4 + row] * y[c * 4 + 1] + x[8 + row] * y[c * 4 + 2]
						+ (c == 3 ? x[12 + row] : 0);
			}
		}
		r[15] = 1;
		System.arraycopy(r, 0, this.m, 0, 16);
		return this;
	}

	/**
	 * this = projection * modelview.
	 */
	public final Mat4x4 multiplyProjectionModelview(Mat4x4 projection, Mat4x4 modelview) {
		return multiply(projection, modelview);
	}

	/**
	 * Transforms the point v (w = 1) by the first three rows into result.
	 */
	public final Vec3 multiply(Vec3 result, Vec3 v) {
		final float x = v.x, y = v.y, z = v.z;
		return result.set(this.m[0] * x + this.m[4] * y + this.m[8] * z + this.m[12],
				this.m[1] * x + this.m[5] * y + this.m[9] * z + this.m[13],
				this.m[2] * x + this.m[6] * y + this.m[10] * z + this.m[14]);
	}

	public final Vec4 multiply(Vec4 result, Vec4 v) {
		final float x = v.x, y = v.y, z = v.z, w = v.w;
		return result.set(this.m[0] * x + this.m[4] * y + this.m[8] * z + this.m[12] * w,
				this.m[1] * x + this.m[5] * y + this.m[9] * z + this.m[13] * w,
				this.m[2] * x + this.m[6] * y + this.m[10] * z + this.m[14] * w,
				this.m[3] * x + this.m[7] * y + this.m[11] * z + this.m[15] * w);
	}

	/**
	 * Transforms the direction v by the upper 3x3 part only, without translation.
	 */
	public final Vec3 transform(Vec3 result, Vec3 v) {
		final float x = v.x, y = v.y, z = v.z;
		return result.set(this.m[0] * x + this.m[4] * y + this.m[8] * z, this.m[1] * x + this.m[5] * y + this.m[9] * z,
				this.m[2] * x + this.m[6] * y + this.m[10] * z);
	}

	/**
	 * Transforms the direction v by the transposed upper 3x3 part.
	 */
	public final Vec3 transformTransposed(Vec3 result, Vec3 v) {
		final float x = v.x, y = v.y, z = v.z;
		return result.set(this.m[0] * x + this.m[1] * y + this.m[2] * z, this.m[4] * x + this.m[5] * y + this.m[6] * z,
				this.m[8] * x + this.m[9] * y + this.m[10] * z);
	}

	public final Vec3 getAxisX(Vec3 result) {
		return result.set(this.m[0], this.m[1], this.m[2]);
	}

	public final Vec3 getAxisY(Vec3 result) {
		return result.set(this.m[4], this.m[5], this.m[6]);
	}

	public final Vec3 getAxisZ(Vec3 result) {
		return result.set(this.m[8], this.m[9], this.m[10]);
	}

	public final Vec3 getTranslationWorld(Vec3 result) {
		return result.set(this.m[12], this.m[13], this.m[14]);
	}

	/**
	 * Sets m[12], m[13], m[14] only.
	 */
	public final Mat4x4 setTranslationWorld(Vec3 v) {
		this.m[12] = v.x;
		this.m[13] = v.y;
		this.m[14] = v.z;
		return this;
	}

	/**
	 * this = this * translation(v).
	 */
	public final Mat4x4 translateLocal(Vec3 v) {
		for (int r = 0; r < 4; r++)
			this.m[12 + r] += this.m[r] * v.x + this.m[4 + r] * v.y + this.m[8 + r] * v.z;
		return this;
	}

	/**
	 * this = this * rotation(q).
	 */
	public final Mat4x4 rotate(Quat q) {
		return multiply(this, new Mat4x4().setRotation(q));
	}

	/**
	 * this = this * scale(s).
	 */
	public final Mat4x4 scale(Vec3 s) {
		for (int r = 0; r < 4; r++) {
			this.m[r] *= s.x;
			this.m[4 + r] *= s.y;
			this.m[8 + r] *= s.z;
		}
		return this;
	}

	/**
	 * Sets the upper 3x3 part to the rotation of the unit quaternion q; the rest is unchanged.
	 */
	public final Mat4x4 setRotation(Quat q) {
		final float x = q.x, y = q.y, z = q.z, w = q.w;
		this.m[0] = 1 - 2 * (y * y + z * z);
		this.m[1] = 2 * (x * y + z * w);
		this.m[2] = 2 * (x * z - y * w);
		this.m[4] = 2 * (x * y - z * w);
		this.m[5] = 1 - 2 * (x * x + z * z);
		this.m[6] = 2 * (y * z + x * w);
		this.m[8] = 2 * (x * z + y * w);
		this.m[9] = 2 * (y * z - x * w);
		this.m[10] = 1 - 2 * (x * x + y * y);
		return this;
	}

	/**
	 * Replaces each element of the upper 3x3 part by its absolute value.
	 */
	public final Mat4x4 abs3x3() {
		for (int c = 0; c < 3; c++)
			for (int r = 0; r < 3; r++)
				this.m[c * 4 + r] = MathFunc.abs(this.m[c * 4 + r]);
		return this;
	}

	/**
	 * Scales the first three columns of the upper 3x3 part to unit length; zero columns stay.
	 */
	public final Mat4x4 unscale3x3() {
		for (int c = 0; c < 3; c++) {
			int i = c * 4;
			float l = MathFunc.sqrt(this.m[i] * this.m[i] + this.m[i + 1] * this.m[i + 1] + this.m[i + 2] * this.m[i + 2]);
			if (l != 0) {
				this.m[i] /= l;
				this.m[i + 1] /= l;
				this.m[i + 2] /= l;
			}
		}
		return this;
	}

	/**
	 * Splits the upper 3x3 part into rotation * scale, taking the column lengths as scale. A
	 * mirroring matrix gets a negative x scale.
	 */
	public final void getRotationAndScale(Quat rotation, Vec3 scale) {
		Mat4x4 r = clone();
		scale.set(len(0), len(4), len(8));
		if (determinant3x3() < 0)
			scale.x = -scale.x;
		r.scale(new Vec3(scale.x == 0 ? 1 : 1 / scale.x, scale.y == 0 ? 1 : 1 / scale.y, scale.z == 0 ? 1 : 1 / scale.z));
		r.getRotation(rotation);
	}

	private final float len(int i) {
		return MathFunc.sqrt(this.m[i] * this.m[i] + this.m[i + 1] * this.m[i + 1] + this.m[i + 2] * this.m[i + 2]);
	}

	final float determinant3x3() {
		return this.m[0] * (this.m[5] * this.m[10] - this.m[9] * this.m[6])
				- this.m[4] * (this.m[1] * this.m[10] - this.m[9] * this.m[2])
				+ this.m[8] * (this.m[1] * this.m[6] - this.m[5] * this.m[2]);
	}

	/**
	 * Rotation of the upper 3x3 part, which must be a pure rotation.
	 */
	final Quat getRotation(Quat result) {
		return result.setRotationMatrix(this.m[0], this.m[4], this.m[8], this.m[1], this.m[5], this.m[9], this.m[2],
				this.m[6], this.m[10]);
	}

	/**
	 * this = transpose(this).
	 */
	public final Mat4x4 transpose() {
		return transpose(this);
	}

	/**
	 * this = transpose(src).
	 */
	public final Mat4x4 transpose(Mat4x4 src) {
		final float[] s = src.m.clone();
		for (int c = 0; c < 4; c++)
			for (int r = 0; r < 4; r++)
				this.m[c * 4 + r] = s[r * 4 + c];
		return this;
	}

	/**
	 * this = inverse(src).
	 * 
	 * @throws ArithmeticException if src is singular.
	 */
	public final Mat4x4 inverse(Mat4x4 src) {
		final float[] a = src.m, inv = new float[16];
		inv[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15] + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10];
		inv[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15] - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10];
		inv[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15] + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9];
		inv[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14] - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9];
		inv[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15] - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10];
		inv[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15] + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10];
		inv[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15] - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9];
		inv[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14] + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9];
		inv[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15] + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6];
		inv[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15] - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6];
		inv[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15] + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5];
		inv[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14] - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5];
		inv[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11] - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6];
		inv[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11] + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6];
		inv[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11] - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5];
		inv[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10] + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5];
		float det = a[0] * inv[0] + a[1] * inv[4] + a[2] * inv[8] + a[3] * inv[12];
		if (det == 0)
			throw new ArithmeticException("singular matrix");
		det = 1 / det;
		for (int i = 0; i < 16; i++)
			this.m[i] = inv[i] * det;
		return this;
	}

	/**
	 * this = transpose(inverse(src)), the matrix that transforms normals.
	 */
	public final Mat4x4 inverseTranspose(Mat4x4 src) {
		return inverse(src).transpose();
	}

	/**
	 * View matrix of an eye at eye looking at center, with up giving the vertical, as gluLookAt:
	 * the eye looks down its -Z axis, with +Y up and +X right.
	 */
	public final Mat4x4 lookAt(Vec3 eye, Vec3 center, Vec3 up) {
		final Vec3 f = new Vec3().subtract(center, eye);
		f.normalize();
		final Vec3 s = new Vec3().cross(f, up);
		s.normalize();
		final Vec3 u = new Vec3().cross(s, f);
		this.m[0] = s.x;
		this.m[4] = s.y;
		this.m[8] = s.z;
		this.m[1] = u.x;
		this.m[5] = u.y;
		this.m[9] = u.z;
		this.m[2] = -f.x;
		this.m[6] = -f.y;
		this.m[10] = -f.z;
		this.m[3] = this.m[7] = this.m[11] = 0;
		this.m[12] = -s.dot(eye);
		this.m[13] = -u.dot(eye);
		this.m[14] = f.dot(eye);
		this.m[15] = 1;
		return this;
	}

	/**
	 * World direction the view matrix looks along (its -Z axis).
	 */
	public final Vec3 getLookAtForward(Vec3 result) {
		return result.set(-this.m[2], -this.m[6], -this.m[10]);
	}

	public final Vec3 getLookAtUp(Vec3 result) {
		return result.set(this.m[1], this.m[5], this.m[9]);
	}

	public final Vec3 getLookAtLeft(Vec3 result) {
		return result.set(-this.m[0], -this.m[4], -this.m[8]);
	}

	/**
	 * World position of the eye of this rigid view matrix.
	 */
	public final Vec3 getLookAtPosition(Vec3 result) {
		final float x = this.m[12], y = this.m[13], z = this.m[14];
		return result.set(-(this.m[0] * x + this.m[1] * y + this.m[2] * z), -(this.m[4] * x + this.m[5] * y + this.m[6] * z),
				-(this.m[8] * x + this.m[9] * y + this.m[10] * z));
	}

	/**
	 * World orientation of the eye of this view matrix, the inverse of its rotation.
	 */
	public final Quat getLookAtRotation(Quat result) {
		return getRotation(result).invert();
	}

	/**
	 * Perspective projection as gluPerspective, with the vertical field of view in degrees.
	 */
	public final Mat4x4 setPerspectiveProjection(float fovY, float aspect, float near, float far) {
		final float f = 1 / MathFunc.tan(MathFunc.toRadians(fovY) / 2);
		Arrays.fill(this.m, 0);
		this.m[0] = f / aspect;
		this.m[5] = f;
		this.m[10] = (far + near) / (near - far);
		this.m[11] = -1;
		this.m[14] = 2 * far * near / (near - far);
		return this;
	}

	public final float getPerspectiveNear() {
		return this.m[14] / (this.m[10] - 1);
	}

	public final float getPerspectiveFar() {
		return this.m[14] / (this.m[10] + 1);
	}

	/**
	 * Orthographic projection as glOrtho; near and far are distances in front of the eye.
	 */
	public final Mat4x4 setOrthographicProjection(float left, float right, float bottom, float top, float near, float far) {
		Arrays.fill(this.m, 0);
		this.m[0] = 2 / (right - left);
		this.m[5] = 2 / (top - bottom);
		this.m[10] = -2 / (far - near);
		this.m[12] = -(right + left) / (right - left);
		this.m[13] = -(top + bottom) / (top - bottom);
		this.m[14] = -(far + near) / (far - near);
		this.m[15] = 1;
		return this;
	}
}
