/*
 * Generates fragment-shader code for cel-shaded lighting from one light index. getBlock runs
 * first: it registers the light, adds the light's struct and uniform, the input normal and the
 * output, and depends on the per-light half vector and light direction blocks. It also depends on
 * the face side and spot direction blocks when twoSided or attenuateSpot is set. getCode then
 * reads the variables of those same blocks under the same flags. The emitted code sits between
 * LIGHT_START and LIGHT_END, and the LIGHT_ELSE branch writes black.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.light.LightAttenuationFunction;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.BuiltInStruct;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * Cel shading of one light: the diffuse term is cut into a few flat bands, and the specular
 * highlight is either on or off. The normal is input 0.
 */
public class ToonLighting extends GraphNode implements LazyCode {

	/** index of light */
	private int lightIndex;

	/** add the material.ambient * light.ambient */
	private boolean ambient;

	/** If true, the normal is flipped according to the face side */
	private boolean twoSided;

	/** attenuate with distance, except for directional lights */
	private boolean attenuateDistance;

	/** function used for the distance attenuation */
	private LightAttenuationFunction attenuationFunction = LightAttenuationFunction.exponential;

	/** attenuate according to the spot cutoff and exponent */
	private boolean attenuateSpot;

	/** number of diffuse bands */
	private int levels = 3;

	/**
	 * One output, color, and one input, normal.
	 */
	public ToonLighting() {
		super("color");
		setInputs(new GraphInput[] { new GraphInput("normal") });
	}

	public final int getLightIndex() {
		return lightIndex;
	}

	public final void setLightIndex(int lightIndex) {
		this.lightIndex = lightIndex;
	}

	public final boolean isAmbient() {
		return ambient;
	}

	public final void setAmbient(boolean ambient) {
		this.ambient = ambient;
	}

	public final boolean isTwoSided() {
		return twoSided;
	}

	public final void setTwoSided(boolean twoSided) {
		this.twoSided = twoSided;
	}

	public final boolean isAttenuateDistance() {
		return attenuateDistance;
	}

	public final void setAttenuateDistance(boolean attenuateDistance) {
		this.attenuateDistance = attenuateDistance;
	}

	public final LightAttenuationFunction getAttenuationFunction() {
		return attenuationFunction;
	}

	public final void setAttenuationFunction(LightAttenuationFunction attenuationFunction) {
		this.attenuationFunction = attenuationFunction;
	}

	public final boolean isAttenuateSpot() {
		return attenuateSpot;
	}

	public final void setAttenuateSpot(boolean attenuateSpot) {
		this.attenuateSpot = attenuateSpot;
	}

	public final int getLevels() {
		return levels;
	}

	/**
	 * No range check here; getCode treats values below 1 as 1.
	 */
	public final void setLevels(int levels) {
		this.levels = levels;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	@Override
	public ShaderScope getBestScope() {
		// Pinned to the fragment scope, and getBlock throws for any other scope.
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler c, ShaderScope scope) {
		if (scope != getResultScope())
			throw new WrongShaderScopeException(this);
		String norm = c.getInputVariableName(this, 0, false);
		String out = c.getOutputVariableName(this);

		c.registerLight(lightIndex);

		CodeBlock frag = new CodeBlock(this);
		frag.structures.add(BuiltInStruct.lightMaterialStruct(lightIndex).structCode);
		frag.uniforms.put(ShaderUniform.BuiltIn.lightMaterial(lightIndex).name(), null);
		frag.variables.add(norm);
		if (twoSided)
			frag.dependsOn(c, c.faceSide);
		// The per-light arrays are indexed by lightIndex, so the index must be within their
		// length.
		frag.dependsOn(c, c.halfVectorsEyeFrag[lightIndex]);
		frag.dependsOn(c, c.lightsDirEye[lightIndex]);
		// Added only for spot attenuation; getCode reads this variable under the same flag, so the
		// two checks must stay in step.
		if (attenuateSpot)
			frag.dependsOn(c, c.lightsDirMv[lightIndex]);
		frag.declarations.add(out);

		Block block = new Block();
		block.fragment = frag;
		return block;
	}

	@Override
	public String getCode(Compiler c, Block block, ShaderScope scope) {
		Variable norm = c.getInputVariable(this, 0, false);
		if (norm.type != ShaderType.vec3)
			throw new WrongInputTypeException(this, 0);
		String halfVector = c.getVariable(c.halfVectorsEyeFrag[lightIndex]).name;
		String lightDir = c.getVariable(c.lightsDirEye[lightIndex]).name;
		// Prefix of the struct members. For light 2 it yields lightMaterial2_diffuse and
		// lightMaterial2_position.
		String l = "lightMaterial" + lightIndex;
		Variable out = c.getOrCreateOutputVariable(this, ShaderType.vec3, Compiler.C_P);
		// Band count as a float. Zero or negative levels become 1, which leaves only full light or
		// none. With 3 levels, n·l = 0.5 gives ceil(1.5) / 3 = 2/3.
		float n = Math.max(levels, 1);

		StringBuilder b = new StringBuilder();
		// The output is declared before the opening brace, so it outlives the temporaries declared
		// inside.
		b.append('\t').append(out.declaration()).append("; {\n");
		b.append(Compiler.LIGHT_START(lightIndex));
		// dist is declared only when distance attenuation is on, the same case in which the
		// attenuation code is appended below.
		if (attenuateDistance)
			b.append('\t').append(Compiler.V_P).append(" float dist = length(").append(lightDir).append(");\n");
		b.append('\t').append(Compiler.N_P).append(" vec3 ld_ = normalize(").append(lightDir).append(");\n");
		b.append('\t').append(Compiler.N_P).append(" vec3 nForLight = ");
		if (twoSided)
			b.append("sign(").append(c.getVariable(c.faceSide).name).append(") * ");
		b.append(norm.name).append(";\n");
		// flat bands: 0, 1/n, ... 1
		b.append('\t').append(Compiler.N_P).append(" float nDotL = ceil(max(dot(nForLight, ld_), 0.0) * ")
			.append(ConstantFloat.glsl(n)).append(") / ").append(ConstantFloat.glsl(n)).append(";\n");
		// The specular term is a hard switch: 1 when pow(n·h, shininess) is at least 0.5,
		// otherwise 0.
		b.append('\t').append(Compiler.N_P).append(" float nDotHv = step(0.5, pow(max(dot(nForLight, normalize(")
			.append(halfVector).append(")), 0.0), ").append(l).append("_shininess));\n");
		// att starts at 1, so with no attenuation the light is at full strength.
		b.append('\t').append(ShaderPrecision.MEDIUMP).append(" float att = 1.0;\n");
		if (attenuateDistance) {
			b.append(PerPixelLighting.attenuationCode(l + "_attenuation", attenuationFunction));
			// position.w weights the result. With w = 0, as for a directional light, att goes back
			// to 1.
			b.append("\tatt = mix(1.0, att, ").append(l).append("_position.w);\n");
		}
		if (attenuateSpot) {
			String spotDir = c.getVariable(c.lightsDirMv[lightIndex]).name;
			b.append('\t').append(ShaderPrecision.MEDIUMP).append(" float spotEffect = -dot(").append(l)
				.append("_spotDirection, normalize(").append(spotDir).append("));\n");
			// Outside the cutoff cone, step gives 0. The mix factor spot * position.w leaves att
			// unchanged when either of the two is 0.
			b.append("\tatt = mix(att, att * step(").append(l).append("_spotCosCutoff, spotEffect), ")
				.append(l).append("_spot * ").append(l).append("_position.w);\n");
		}
		// Ambient, when enabled, is scaled by att too.
		b.append('\t').append(out.name).append(" = att * (");
		if (ambient)
			b.append(l).append("_ambient + ");
		b.append("nDotL * ").append(l).append("_diffuse + nDotHv * ").append(l).append("_specular);\n");
		b.append(Compiler.LIGHT_ELSE);
		b.append('\t').append(out.name).append(" = vec3(0.0);\n");
		b.append(Compiler.LIGHT_END);
		b.append("\t}\n");
		return b.toString();
	}
}
