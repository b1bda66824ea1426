/*
 * Holds one light's parameters in world space, or in the space of the camera set with setRelTo.
 * updateToView transforms the position and spot direction into view space and keeps them in the Mv
 * fields. getProperty pushes any single value to a receiver, so updateToView must run first
 * whenever the Mv properties are read. getVolume bounds the light's reach from its attenuation,
 * and write and read store 21 floats.
 */
package com.ixledex.light;

import com.ixledex.camera.ICamera;
import com.ixledex.camera.View;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;

import java.io.IOException;

/**
 * A fixed-pipeline style light: colours, position (w = 1) or direction (w = 0), spot cone and
 * constant/linear/quadratic attenuation. Defaults are OpenGL's for GL_LIGHT0.
 */
public class Light implements ILight {

	/** attenuation below which a positional light is taken to reach nothing more */
	private static final float MIN_ATTENUATION = 1f / 256f;

	private final Color3 ambient = new Color3(0f, 0f, 0f);
	private final Color3 diffuse = new Color3(1f, 1f, 1f);
	private final Color3 specular = new Color3(1f, 1f, 1f);
	/**
	 * The default w of 0 makes the light directional.
	 */
	private final Vec4 positionOrDirection = new Vec4(0f, 0f, 1f, 0f);
	private final Vec3 spotDirection = new Vec3(0f, 0f, -1f);
	/**
	 * The comparison with 180 is exact, so any other value makes getLightType return Spot for a
	 * positional light.
	 */
	private float spotCutoff = 180f;
	private float spotExponent = 0f;
	/** constant, linear, quadratic */
	final float[] attenuation = { 1f, 0f, 0f };

	/** the camera the position and spot direction are given in, null for the world */
	private ICamera relTo;

	/**
	 * These change only in updateToView; before the first call they hold the same values as the
	 * world defaults.
	 */
	private final Vec4 positionOrDirectionMv = new Vec4(0f, 0f, 1f, 0f);
	private final Vec3 spotDirectionMv = new Vec3(0f, 0f, -1f);

	private boolean visible = true;
	private boolean culled;

	public Light() {
	}

	/**
	 * The relTo camera reference is shared, not duplicated, and the cached view-space values are
	 * copied as they are.
	 */
	public final void set(Light l) {
		ambient.set(l.ambient);
		diffuse.set(l.diffuse);
		specular.set(l.specular);
		positionOrDirection.set(l.positionOrDirection);
		spotDirection.set(l.spotDirection);
		spotCutoff = l.spotCutoff;
		spotExponent = l.spotExponent;
		System.arraycopy(l.attenuation, 0, attenuation, 0, 3);
		relTo = l.relTo;
		positionOrDirectionMv.set(l.positionOrDirectionMv);
		spotDirectionMv.set(l.spotDirectionMv);
		visible = l.visible;
		culled = l.culled;
	}

	/**
	 * The getters return internal objects, so changing the result changes the light.
	 */
	public final Color3 getAmbient() {
		return ambient;
	}

	public final void setAmbient(Color3 c) {
		ambient.set(c);
	}

	public final Color3 getDiffuse() {
		return diffuse;
	}

	public final void setDiffuse(Color3 c) {
		diffuse.set(c);
	}

	public final Color3 getSpecular() {
		return specular;
	}

	public final void setSpecular(Color3 c) {
		specular.set(c);
	}

	public final Vec4 getPositionOrDirection() {
		return positionOrDirection;
	}

	/** w = 0 makes the light directional, shining toward -(x, y, z) */
	public final void setPositionOrDirection(Vec4 v) {
		positionOrDirection.set(v);
	}

	public final Vec3 getSpotDirection() {
		return spotDirection;
	}

	public final void setSpotDirection(Vec3 v) {
		spotDirection.set(v);
	}

	public final float getSpotCutoff() {
		return spotCutoff;
	}

	/** @param cutoff half angle of the cone in degrees, 180 for no cone */
	public final void setSpotCutoff(float cutoff) {
		spotCutoff = cutoff;
	}

	/**
	 * Makes the position and spot direction relative to the camera (e.g. a head light), or to the
	 * world for null.
	 */
	public final void setRelTo(ICamera camera) {
		relTo = camera;
	}

	@Override
	public final LightType getLightType() {
		// The test is exact: a w slightly off zero counts as positional.
		if (positionOrDirection.w == 0f)
			return LightType.Directional;
		// For example, w = 1 with a cutoff of 45 gives Spot, and with 180 gives Positional.
		return spotCutoff != 180f ? LightType.Spot : LightType.Positional;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public boolean isCulled() {
		return culled;
	}

	@Override
	public void setCulled(boolean culled) {
		this.culled = culled;
	}

	@Override
	public boolean isLightActive() {
		return visible && !culled;
	}

	/**
	 * @return the sphere the light reaches, null when unbounded (directional, or no attenuation)
	 */
	@Override
	public IVolume<?> getVolume(int options) {
		if (getLightType().isDirectional())
			return null;
		// With the default {1,0,0}, c = 1 - 256 = -255, and both higher coefficients are 0, so the
		// distance is infinite and no volume is returned. With {1,0.5,0} the distance is 255/0.5 =
		// 510.
		final float radius = LightAttenuationFunction.exponential.getDistanceAtAttenuation(MIN_ATTENUATION, attenuation);
		if (Float.isInfinite(radius))
			return null;
		// The division by w turns the homogeneous position into a point: (4,6,8,2) gives the
		// centre (2,3,4).
		final float w = positionOrDirection.w;
		return new Sphere(new Vec3(positionOrDirection.x / w, positionOrDirection.y / w, positionOrDirection.z / w), radius);
	}

	@Override
	public void updateToView(View view) {
		Mat4x4 m = view.modelview.getMatrix();
		if (relTo != null) {
			// camera space to world space, then to the view
			final Mat4x4 toWorld = new Mat4x4();
			toWorld.inverse(relTo.getLookAt(new Mat4x4()));
			// Because toWorld is the right-hand factor, it is applied to the light's coordinates
			// first. New matrices are allocated on each call with a camera.
			m = multiply(m.m, toWorld.m, new Mat4x4());
		}
		final float[] a = m.m;
		final float x = positionOrDirection.x, y = positionOrDirection.y, z = positionOrDirection.z, w = positionOrDirection.w;
		// The array is column-major, so a[0], a[4], a[8] and a[12] make the first row. For a
		// directional light w is 0, so the translation column drops out.
		positionOrDirectionMv.set(a[0] * x + a[4] * y + a[8] * z + a[12] * w,
				a[1] * x + a[5] * y + a[9] * z + a[13] * w,
				a[2] * x + a[6] * y + a[10] * z + a[14] * w,
				a[3] * x + a[7] * y + a[11] * z + a[15] * w);
		final Vec3 d = spotDirection;
		// The direction uses only the upper 3x3 and is not normalized, so any scale in the matrix
		// changes its length.
		spotDirectionMv.set(a[0] * d.x + a[4] * d.y + a[8] * d.z,
				a[1] * d.x + a[5] * d.y + a[9] * d.z,
				a[2] * d.x + a[6] * d.y + a[10] * d.z);
	}

	/** result = a * b, column major */
	private static Mat4x4 multiply(float[] a, float[] b, Mat4x4 result) {
		// Entries of r are written while a and b are still being read, so result must not share an
		// array with either.
		final float[] r = result.m;
		for (int c = 0; c < 4; c++)
			for (int row = 0; row < 4; row++)
				r[c * 4 + row] = a[row] * b[c * 4] + a[4 + row] * b[c * 4 + 1] + a[8 + row] * b[c * 4 + 2] + a[12 + row] * b[c * 4 + 3];
		return result;
	}

	@Override
	public boolean getProperty(ILightPropertyReceiver receiver, LightProperty property) {
		switch (property) {
		case ambient:
			return receiver.setLightProperty(property, ambient.r, ambient.g, ambient.b, 1f);
		case diffuse:
		// color and diffuse both send the diffuse colour.
		case color:
			return receiver.setLightProperty(property, diffuse.r, diffuse.g, diffuse.b, 1f);
		case specular:
			return receiver.setLightProperty(property, specular.r, specular.g, specular.b, 1f);
		case linearAttenuation:
			// This sends only the linear coefficient of the three-value triple.
			return receiver.setLightProperty(property, attenuation[1], 0f, 0f, 0f);
		case exponentialAttenuation:
			return receiver.setLightProperty(property, attenuation[0], attenuation[1], attenuation[2], 0f);
		case positionOrDirection: {
			final Vec4 p = positionOrDirection;
			return receiver.setLightProperty(property, p.x, p.y, p.z, p.w);
		}
		// These values are current only as of the last updateToView.
		case positionOrDirectionMv: {
			final Vec4 p = positionOrDirectionMv;
			return receiver.setLightProperty(property, p.x, p.y, p.z, p.w);
		}
		case spotCutoff:
			return receiver.setLightProperty(property, spotCutoff, 0f, 0f, 0f);
		case spotExponent:
			return receiver.setLightProperty(property, spotExponent, 0f, 0f, 0f);
		case spotDirection:
			return receiver.setLightProperty(property, spotDirection.x, spotDirection.y, spotDirection.z, 0f);
		case spotDirectionMv:
			return receiver.setLightProperty(property, spotDirectionMv.x, spotDirectionMv.y, spotDirectionMv.z, 0f);
		// The receiver is not called for these properties.
		default:
			// no shininess nor screen projection on this light
			return false;
		}
	}

	/** 21 floats: ambient, diffuse, specular, position, spot direction, cutoff, exponent, attenuation */
	final void write(IByteOutputStream out) throws IOException {
		// The order must match the indices that read uses.
		out.writeFloats(new float[] { ambient.r, ambient.g, ambient.b, diffuse.r, diffuse.g, diffuse.b,
				specular.r, specular.g, specular.b,
				positionOrDirection.x, positionOrDirection.y, positionOrDirection.z, positionOrDirection.w,
				spotDirection.x, spotDirection.y, spotDirection.z, spotCutoff, spotExponent,
				attenuation[0], attenuation[1], attenuation[2] }, 0, 21);
	}

	/**
	 * relTo, the view-space values, visible and culled are not stored, so they keep whatever the
	 * object already holds.
	 */
	final void read(IByteInputStream in) throws IOException {
		final float[] v = new float[21];
		in.readFloats(v, 0, v.length);
		ambient.set(v[0], v[1], v[2]);
		diffuse.set(v[3], v[4], v[5]);
		specular.set(v[6], v[7], v[8]);
		positionOrDirection.set(v[9], v[10], v[11], v[12]);
		spotDirection.set(v[13], v[14], v[15]);
		spotCutoff = v[16];
		spotExponent = v[17];
		// Indices 18 to 20 are the constant, linear and quadratic coefficients.
		System.arraycopy(v, 18, attenuation, 0, 3);
	}
}
