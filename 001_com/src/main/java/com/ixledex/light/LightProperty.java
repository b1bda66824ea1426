package com.ixledex.light;

/**
 * Values a light hands to an {@link ILightPropertyReceiver}. The Mv variants are in view space, as
 * of the last {@link ILight#updateToView}.
 */
public enum LightProperty {
	ambient, diffuse, specular, color, shininess,
	/** screen rectangle in NDC: x, y, width, height */
	screenProj,
	/** one coefficient, see {@link LightAttenuationFunction#linear} */
	linearAttenuation,
	/** constant, linear and quadratic coefficients, see {@link LightAttenuationFunction#exponential} */
	exponentialAttenuation,
	/** x, y, z, w; w is 0 for a direction */
	positionOrDirection, positionOrDirectionMv,
	spotCutoff, spotDirection, spotDirectionMv, spotExponent
}
