/*
 * Lists the vertex inputs with their GLSL type and precision: positions, normals, tangents, colors
 * and UVs, each with a second set, plus skinning ids and weights and four morph target slots.
 * Shader.load looks each one up by constant name and stores its location at the constant's
 * ordinal. Renaming or reordering constants therefore changes which attribute each slot reads.
 */
package com.ixledex.shader;

/**
 * Vertex attributes of the generated shaders; the GLSL attribute name is the constant name.
 */
public enum ShaderIn {
	vertex(ShaderType.vec3, ShaderPrecision.HIGHP),
	vertex2(ShaderType.vec3, ShaderPrecision.HIGHP),
	normal(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	normal2(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	tangent(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	tangent2(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	color(ShaderType.vec4, ShaderPrecision.LOWP),
	color2(ShaderType.vec4, ShaderPrecision.LOWP),
	uv(ShaderType.vec2, ShaderPrecision.MEDIUMP),
	uv2(ShaderType.vec2, ShaderPrecision.MEDIUMP),
	uvSet2(ShaderType.vec2, ShaderPrecision.MEDIUMP),
	skinIDs(ShaderType.vec4, ShaderPrecision.MEDIUMP),
	skinWeights(ShaderType.vec4, ShaderPrecision.MEDIUMP),
	/**
	 * Shader.isActive reports Target support from whether targetPos0 has a location.
	 */
	targetPos0(ShaderType.vec3, ShaderPrecision.HIGHP),
	targetPos1(ShaderType.vec3, ShaderPrecision.HIGHP),
	targetPos2(ShaderType.vec3, ShaderPrecision.HIGHP),
	targetPos3(ShaderType.vec3, ShaderPrecision.HIGHP),
	targetNrm0(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetNrm1(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetNrm2(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetNrm3(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetTan0(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetTan1(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetTan2(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetTan3(ShaderType.vec3, ShaderPrecision.MEDIUMP);

	public final ShaderType type;

	public final ShaderPrecision precision;

	private ShaderIn(ShaderType type, ShaderPrecision precision) {
		this.type = type;
		this.precision = precision;
	}
}
