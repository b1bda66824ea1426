package com.ixledex.shader;

import com.ixledex.light.LightAttenuationFunction;

/**
 * What ShaderGenerator may put in a shader. By default every map kind is used, with up to
 * MAX_NUM_LIGHTS per-pixel lights and no clip planes.
 */
public class ShaderGeneratorConfig {

	public enum LightingAlgo {
		PerVertex,
		PerPixel,
		ToonShading
	}

	/** Color of unlit surfaces that have no vertex or uniform color. */
	public enum ColorSource {
		White,
		Black,
		MaterialAmbiant,
		MaterialDiffuse,
		MaterialSpecular,
		MaterialEmission
	}

	public LightingAlgo lightingAlgo = LightingAlgo.PerPixel;

	public LightAttenuationFunction lightAttenuationFunction = LightAttenuationFunction.exponential;

	public ColorSource noLightingColorSource = ColorSource.MaterialDiffuse;

	public int maxNumLights = ShaderUniform.BuiltIn.MAX_NUM_LIGHTS;

	public int maxNumClipPlanes;

	/** Simpler, cheaper code where there is a choice. */
	public boolean fast;

	public boolean diffuseMapping = true;

	public boolean diffuse2Mapping = true;

	public boolean normalMapping = true;

	public boolean objectSpaceNormapMap;

	public boolean parallaxMapping = true;

	public boolean specularMapping = true;

	public boolean opacityMapping = true;

	public boolean emissionMapping = true;

	public boolean lightmap = true;

	public boolean reflection = true;

	public boolean refraction = true;

	/** Alpha test in depth-only shaders. */
	public boolean alphaTestNoMaterial;
}
