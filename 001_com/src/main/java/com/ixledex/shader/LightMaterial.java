/*
 * Packs one light's position, light-times-material colors, attenuation and spot values into one
 * float array. send writes each member to its own uniform, named after the struct uniform plus an
 * underscore and the member name. syncLocation must run against a linked program before isUsed or
 * send find anything, and reset marks every location unknown. Equality, hashing and copying cover
 * only the values.
 */
package com.ixledex.shader;

import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LightModel;
import com.ixledex.util.IValueCopy;

import java.util.Arrays;

/**
 * One light combined with the current material, as the lightMaterialN_* uniforms of the
 * generated lighting code: colors are light color times material color.
 */
public final class LightMaterial extends ShaderStructValue implements IValueCopy<LightMaterial> {

	private static final String[] MEMBERS = {
		"position", "ambient", "diffuse", "specular", "shininess",
		"attenuation", "spotDirection", "spotCosCutoff", "spotExponent", "spot"
	};

	private static final int[] SIZES = { 4, 3, 3, 3, 1, 3, 3, 1, 1, 1 };

	/**
	 * Each offset is the running sum of the sizes before it. For example, attenuation starts at 13
	 * + 1 = 14, after the one-float shininess, and the last offset 22 plus size 1 gives the 23
	 * floats of values.
	 */
	private static final int[] OFFSETS = { 0, 4, 7, 10, 13, 14, 17, 20, 21, 22 };

	/** All members one after another, in MEMBERS order. */
	private final float[] values = new float[23];

	private final int[] locations = new int[MEMBERS.length];

	public LightMaterial() {
		reset();
	}

	/**
	 * Takes the light from model (already in eye space when the caller asked for the Mv
	 * properties) and the material from lc.
	 */
	public void set(GLc lc, LightModel model) {
		final Vec3 material = new Vec3();
		System.arraycopy(model.positionOrDirection, 0, values, OFFSETS[0], 4);
		lc.getMaterialAmbient(material);
		// Each channel is light times material; for example, light ambient 0.2 and material 0.5
		// give 0.1.
		multiply(OFFSETS[1], model.ambient, material);
		lc.getMaterialDiffuse(material);
		multiply(OFFSETS[2], model.diffuse, material);
		lc.getMaterialSpecular(material);
		multiply(OFFSETS[3], model.specular, material);
		values[OFFSETS[4]] = lc.getMaterialShininess();
		System.arraycopy(model.attenuation, 0, values, OFFSETS[5], 3);
		System.arraycopy(model.spotDirection, 0, values, OFFSETS[6], 3);
		// The cutoff is stored as its cosine; for example, 45 degrees gives about 0.7071.
		values[OFFSETS[7]] = (float) Math.cos(Math.toRadians(model.spotCutoff));
		values[OFFSETS[8]] = model.spotExponent;
		// A cutoff of 180 degrees means no spot.
		values[OFFSETS[9]] = model.spotCutoff != 180f ? 1f : 0f;
	}

	private void multiply(int offset, float[] light, Vec3 material) {
		values[offset] = light[0] * material.x;
		values[offset + 1] = light[1] * material.y;
		values[offset + 2] = light[2] * material.z;
	}

	@Override
	public LightMaterial set(LightMaterial src) {
		System.arraycopy(src.values, 0, values, 0, values.length);
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LightMaterial && Arrays.equals(values, ((LightMaterial) obj).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	void reset() {
		// -2 marks a location never looked up, so isUsed is false and send skips every member
		// until syncLocation runs.
		Arrays.fill(locations, -2);
	}

	@Override
	void syncLocation(IGL gl, ShaderUniform<?> uniform, int program) {
		for (int i = 0; i < MEMBERS.length; i++) {
			locations[i] = gl.glGetUniformLocation(program, uniform.getName() + "_" + MEMBERS[i]);
		}
	}

	@Override
	boolean isUsed() {
		for (int location : locations) {
			if (location >= 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	void send(IGL gl) {
		for (int i = 0; i < MEMBERS.length; i++) {
			final int location = locations[i];
			if (location < 0) {
				continue;
			}
			final int o = OFFSETS[i];
			// Position is the only four-float member, so it falls to the default case.
			switch (SIZES[i]) {
				case 1:
					gl.glUniform(location, values[o]);
					break;
				case 3:
					gl.glUniform(location, values[o], values[o + 1], values[o + 2]);
					break;
				default:
					gl.glUniform(location, values[o], values[o + 1], values[o + 2], values[o + 3]);
					break;
			}
		}
	}
}
