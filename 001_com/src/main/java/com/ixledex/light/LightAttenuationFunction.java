package com.ixledex.light;

import com.ixledex.math.MathFunc;

/**
 * How light fades with distance; the same formulas as the generated lighting shaders.
 */
public enum LightAttenuationFunction {
	/** clamp(1 - d * k[0], 0, 1) */
	linear,
	/** 1 / (k[0] + k[1] * d + k[2] * d * d) */
	exponential;

	public final float getAttenuationAt(float distance, float[] k) {
		switch (this) {
		case linear:
			return MathFunc.max(0f, MathFunc.min(1f, 1f - distance * k[0]));
		default:
			return 1f / (k[0] + k[1] * distance + k[2] * distance * distance);
		}
	}

	/**
	 * @return the distance at which the attenuation falls to the given value, infinite when it
	 *         never does
	 */
	public final float getDistanceAtAttenuation(float attenuation, float[] k) {
		switch (this) {
		case linear:
			return k[0] > 0f ? MathFunc.max(0f, (1f - attenuation) / k[0]) : Float.POSITIVE_INFINITY;
		default:
			// solve k2 d^2 + k1 d + k0 - 1 / attenuation = 0
			final float c = k[0] - 1f / attenuation;
			float d;
			if (k[2] != 0f) {
				d = (-k[1] + MathFunc.sqrt(k[1] * k[1] - 4f * k[2] * c)) / (2f * k[2]);
			} else if (k[1] != 0f) {
				d = -c / k[1];
			} else {
				return c < 0f ? Float.POSITIVE_INFINITY : 0f;
			}
			return MathFunc.max(0f, d);
		}
	}
}
