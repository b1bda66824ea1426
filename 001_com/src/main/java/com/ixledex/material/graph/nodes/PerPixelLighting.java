/*
 * Generates GLSL fragment-shader code that lights one surface point with one indexed light and
 * writes a vec3 color built from optional ambient, diffuse and specular terms. getBlock checks the
 * flags, registers the light, and declares the uniforms and compiler variables that the enabled
 * terms need: face side, half vector, eye-space light direction and spot direction. getCode looks
 * up those same variables by name and emits the lighting expression inside a scoped GLSL block.
 * Both methods test the flags with the same conditions, so a change to one must be matched in the
 * other, or getCode would read a variable that no block depended on. The static attenuationCode
 * helper is shared with the per-vertex node.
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
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

public class PerPixelLighting extends GraphNode implements LazyCode {

	/**
	 * index of light
	 */
	private int lightIndex;

	/**
	 * add the material.ambient * light.ambient
	 */
	private boolean ambient;

	/**
	 * add material.diffuse * max(0,
	 * dot(material.normal,resulting_light_direction))
	 */
	private boolean diffuse;

	/**
	 * add material.specular * pow(max(0, dot(material.normal,
	 * half_vector)), material.shininess)
	 */
	private boolean specular;

	/**
	 * If true, the normal is flipped according to the face side
	 */
	private boolean twoSided;

	/**
	 * attenuate with distance, except for directional lights
	 */
	private boolean attenuateDistance;

	/**
	 * function used for the distance attenuation
	 */
	private LightAttenuationFunction attenuationFunction;

	/**
	 * attenuate according to the spot cutoff and exponent
	 */
	private boolean attenuateSpot;

	/**
	 * Inputs are read by position: 0 is the required normal, 1 an optional float specular factor,
	 * and 2 an optional int or float two-sided switch.
	 */
	public PerPixelLighting() {
		super("color");
		// we require normal.
		// the other inputs are optional.
		setInputs(new GraphInput[] { new GraphInput("normal"), new GraphInput("(specFactor)"),
				new GraphInput("(twoSided)") });

		// By default only the diffuse term is emitted, with no flip and no attenuation;
		// attenuationFunction takes effect only once attenuateDistance is set.
		this.lightIndex = 0;
		this.ambient = false;
		this.diffuse = true;
		this.specular = false;
		this.twoSided = false;
		this.attenuateDistance = false;
		this.attenuationFunction = LightAttenuationFunction.exponential;
		this.attenuateSpot = false;
	}

	/**
	 * return index of light
	 */
	public final int getLightIndex() {
		return this.lightIndex;
	}

	/**
	 * set index of light
	 */
	public final void setLightIndex(int lightIndex) {
		// The index selects entries in the compiler's per-light arrays and forms the
		// lightMaterial<index>_ uniform names, so it must lie within those arrays' bounds.
		this.lightIndex = lightIndex;
	}

	/**
	 * If true, the normal is flipped according to the face side
	 */
	public final boolean isTwoSided() {
		return twoSided;
	}

	/**
	 * set If true, the normal is flipped according to the face side
	 */
	public final void setTwoSided(boolean twoSided) {
		this.twoSided = twoSided;
	}

	/**
	 * attenuate with distance, except for directional lights
	 */
	public boolean isAttenuateDistance() {
		return attenuateDistance;
	}

	/**
	 * attenuate with distance, except for directional lights
	 */
	public void setAttenuateDistance(boolean attenuateDistance) {
		this.attenuateDistance = attenuateDistance;
	}

	/**
	 * function used for the distance attenuation
	 */
	public LightAttenuationFunction getAttenuationFunction() {
		return attenuationFunction;
	}

	/**
	 * function used for the distance attenuation
	 */
	public void setAttenuationFunction(LightAttenuationFunction attenuationFunction) {
		this.attenuationFunction = attenuationFunction;
	}

	/**
	 * attenuate according to the spot cutoff and exponent
	 */
	public final boolean isAttenuateSpot() {
		return attenuateSpot;
	}

	/**
	 * attenuate according to the spot cutoff and exponent
	 */
	public final void setAttenuateSpot(boolean attenuateSpot) {
		this.attenuateSpot = attenuateSpot;
	}

	/**
	 * add the material.ambient * light.ambient
	 */
	public final boolean isAmbient() {
		return ambient;
	}

	/**
	 * add the material.ambient * light.ambient
	 */
	public final void setAmbient(boolean ambient) {
		this.ambient = ambient;
	}

	/**
	 * add material.diffuse * max(0, dot(material.normal,resulting_light_dir))
	 */
	public final boolean isDiffuse() {
		return diffuse;
	}

	/**
	 * add material.diffuse * max(0, dot(material.normal,resulting_light_dir))
	 */
	public final void setDiffuse(boolean diffuse) {
		this.diffuse = diffuse;
	}

	/**
	 * add material.specular * pow(max(0, dot(material.normal,
	 * half_vector)), material.shininess)
	 */
	public final boolean isSpecular() {
		return specular;
	}

	/**
	 * add material.specular * pow(max(0, dot(material.normal,
	 * half_vector)), material.shininess)
	 */
	public final void setSpecular(boolean specular) {
		this.specular = specular;
	}

	@Override
	public ShaderScope getResultScope() {
		// Lighting is evaluated only in the fragment stage, and getBestScope returns this same
		// stage, so the node offers no other placement.
		return ShaderScope.Fragment;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler c, ShaderScope scope) {
		if (scope != getResultScope()) {
			throw new WrongShaderScopeException(this);
		}
		// The false flag marks the normal as required; for inputs 1 and 2 the code treats a null
		// name as an unconnected optional input.
		String norm = c.getInputVariableName(this, 0, false);
		String specFactor = c.getInputVariableName(this, 1, true);
		String twoSide = c.getInputVariableName(this, 2, true);

		String out = c.getOutputVariableName(this);

		// At least one term must be on, or the expression built in getCode would be an empty pair
		// of parentheses.
		if (!ambient && !diffuse && !specular) {
			throw new WrongFieldValueException(this, "ambient|diffuse|specular");
		}

		c.registerLight(this.lightIndex);

		CodeBlock frag = new CodeBlock(this);
		frag.structures.add(BuiltInStruct.lightMaterialStruct(lightIndex).structCode);
		frag.uniforms.put(ShaderUniform.BuiltIn.lightMaterial(this.lightIndex).name(), null);

		frag.variables.add(norm);

		if (diffuse || specular) {
			if (twoSide != null) {
				frag.variables.add(twoSide);
			}
			// The face side is needed only when a term uses the normal and flipping is either
			// fixed on by twoSided or driven by a connected input 2.
			if (twoSided || twoSide != null) {
				frag.dependsOn(c, c.faceSide);
			}
		}
		if (specular) {
			frag.dependsOn(c, c.halfVectorsEyeFrag[this.lightIndex]);

			if (specFactor != null) {
				frag.variables.add(specFactor);
			}
		}
		// The eye-space direction feeds ld_ and dist; spot attenuation alone does not need it,
		// because getCode builds spotEffect from lightsDirMv instead.
		if (diffuse || specular || attenuateDistance) {
			frag.dependsOn(c, c.lightsDirEye[this.lightIndex]);
		}

		if (this.attenuateSpot) {
			frag.dependsOn(c, c.lightsDirMv[this.lightIndex]);
		}
		
		frag.declarations.add(out);

		Block block = new Block();
		block.fragment = frag;
		return block;
	}

	@Override
	public String getCode(Compiler c, Block block, ShaderScope scope) {
		Variable norm = c.getInputVariable(this, 0, false);
		if (norm.type != ShaderType.vec3) {
			throw new WrongInputTypeException(this, 0);
		}

		String specFactor = null;
		String halfVector = null;

		if (specular) {
			halfVector = c.getVariable(c.halfVectorsEyeFrag[this.lightIndex]).name;
			Variable specularFactor = c.getInputVariable(this, 1, true);
			if (specularFactor != null) {
				if (specularFactor.type != ShaderType.Float) {
					throw new WrongInputTypeException(this, 1);
				}
				specFactor = specularFactor.name;
			}
		}

		String twoSides = null;
		String side = null;

		if (diffuse || specular) {
			Variable twoSided = c.getInputVariable(this, 2, true);
			if (twoSided != null) {
				// Int is accepted as well as float because the emitted GLSL wraps the value in
				// float(...) before mixing.
				if (twoSided.type != ShaderType.Int && twoSided.type != ShaderType.Float) {
					throw new WrongInputTypeException(this, 2);
				}
				twoSides = twoSided.name;
			}

			if (this.twoSided || twoSides != null) {
				side = c.getVariable(c.faceSide).name;
			}
		}
		String lightDir = null;

		if (diffuse || specular || attenuateDistance) {
			lightDir = c.getVariable(c.lightsDirEye[this.lightIndex]).name;
		}

		String spotDir = null;

		if (this.attenuateSpot) {
			spotDir = c.getVariable(c.lightsDirMv[this.lightIndex]).name;
		}
		Variable out = c.getOrCreateOutputVariable(this, ShaderType.vec3, Compiler.C_P);

		StringBuilder strB = new StringBuilder();
		// The output is declared before the opening brace so it stays visible afterwards, while
		// the braces scope the locals (dist, ld_, nForLight, att and the rest) so several lighting
		// nodes can emit them into one shader without name clashes.
		strB.append("\t").append(out.declaration()).append("; {\n");

		String nName = norm.name;
		// These name fields of the light-material uniform registered in getBlock; for light index
		// 2, diffuseName is lightMaterial2_diffuse and isDirectionalName reads the w component of
		// lightMaterial2_position.
		String ambientName = "lightMaterial" + this.lightIndex + "_ambient";
		String diffuseName = "lightMaterial" + this.lightIndex + "_diffuse";
		String specularName = "lightMaterial" + this.lightIndex + "_specular";
		String shininessName = "lightMaterial" + this.lightIndex + "_shininess";
		String isDirectionalName = "lightMaterial" + this.lightIndex + "_position.w";
		String attenuationName = "lightMaterial" + this.lightIndex + "_attenuation";
		String spotName = "lightMaterial" + this.lightIndex + "_spot";
		String spotDirName = "lightMaterial" + this.lightIndex + "_spotDirection";
		String spotCosCutoffName = "lightMaterial" + this.lightIndex + "_spotCosCutoff";
		String spotExpName = "lightMaterial" + this.lightIndex + "_spotExponent";

		// begin light
		strB.append(Compiler.LIGHT_START(this.lightIndex));

		// compute ld direction
		if (this.diffuse || this.specular || this.attenuateDistance) {
			// With distance attenuation, the length is kept in dist for attenuationCode and reused
			// as the divisor for ld_; otherwise ld_ is just the normalized direction.
			if (this.attenuateDistance) {
				strB.append("\t").append(Compiler.V_P).append(" float dist = length(").append(lightDir)
						.append(");\n\t");
				strB.append(Compiler.V_P).append(" vec3 ld_ = ").append(lightDir).append(" / dist;\n");
			} else {
				strB.append("\t").append(Compiler.V_P).append(" vec3 ld_ = normalize(").append(lightDir)
						.append(");\n");
			}
		}

		if (diffuse || this.specular) {
			strB.append("\t").append(Compiler.N_P).append(" vec3 nForLight;\n");
			// A connected input 2 takes precedence over the twoSided field: mix(1.0, sign(side),
			// float(twoSides)) gives 1.0 for 0 and sign(side) for 1, so a value of 1 flips the
			// normal on faces whose side is negative.
			if (twoSides != null) {
				strB.append("\tnForLight = mix(1.0, sign(").append(side).append("), float(").append(twoSides)
						.append(")) * ").append(nName).append(";\n");
			} else if (this.twoSided) {
				strB.append("\tnForLight = sign(").append(side).append(") * ").append(nName).append(";\n");
			} else {
				strB.append("\tnForLight = ").append(nName).append(";\n");
			}
		}
		// light intensity
		if (this.diffuse) {
			strB.append("\t").append(Compiler.N_P).append(" float nDotL = max(dot(nForLight, ld_), 0.0);\n");
		}

		if (this.specular) {
			// The half vector is normalized here, and the clamped cosine is raised to the
			// shininess uniform; for example 0.9 with shininess 2 gives 0.81.
			strB.append("\t").append(Compiler.N_P).append(" float nDotHv = max(dot(nForLight, normalize(")
					.append(halfVector).append(")), 0.0);\n");
			strB.append("\tnDotHv = pow(nDotHv, ").append(shininessName).append(");\n");
		}

		if (this.attenuateDistance || this.attenuateSpot) {
			// att starts at 1.0 so that spot-only attenuation begins with no distance falloff.
			strB.append("\t").append(ShaderPrecision.MEDIUMP).append(" float att = 1.0;\n");
			// The distance formula is emitted only with attenuateDistance, since only then is dist
			// declared; the following mix with position.w yields 1.0 when w is 0 and att when w is
			// 1.
			if (this.attenuateDistance) {
				strB.append(attenuationCode(attenuationName, attenuationFunction));
			}
			// check if the light is directional
			strB.append("\tatt = mix(1.0, att, ").append(isDirectionalName).append(");\n");

			// check off if the light is spot
			if (this.attenuateSpot) {
				// spotEffect is the cosine between the spot axis and the negated direction from
				// lightsDirMv; step zeroes it below the cutoff cosine, so cutoff 0.9, spotEffect
				// 0.95 and exponent 2 give att * 0.9025, while spotEffect 0.85 gives 0; the final
				// mix keeps att when the _spot uniform is 0.
				strB.append("\t").append(ShaderPrecision.MEDIUMP).append(" float spotEffect = -dot(")
						.append(spotDirName).append(", normalize(").append(spotDir).append("));\n");
				strB.append("\t").append(ShaderPrecision.MEDIUMP).append(" float attSpotFactor = max(att * step(")
						.append(spotCosCutoffName).append(", spotEffect) * pow(spotEffect, ").append(spotExpName)
						.append("), 0.0);\n");

				strB.append("\tatt = mix(att, attSpotFactor, ").append(spotName).append(");\n");
			}
		}
		// output
		strB.append("\t").append(out.name).append(" = ").append((attenuateDistance || attenuateSpot) ? "att * " : "")
				.append("(\n\t\t").append(this.ambient ? ambientName : "");
		// Separators are added only between present terms; for example, ambient plus diffuse with
		// attenuation on yields out = att * (lightMaterial0_ambient + nDotL *
		// lightMaterial0_diffuse).
		if (this.diffuse) {
			strB.append(this.ambient ? " +\n\t\t" : "").append("nDotL * ").append(diffuseName);
		}
		if (this.specular) {
			strB.append((this.ambient || this.diffuse) ? " +\n\t\t" : "");
			// A connected input 1 scales the specular term per pixel.
			if (specFactor != null) {
				strB.append("nDotHv * ").append(specFactor).append(" * ").append(specularName);
			} else {
				strB.append("nDotHv * ").append(specularName);
			}
		}
		// The #else and #endif close the conditional opened by LIGHT_START, so when that condition
		// is off the output is set to a zero vector instead of being lit.
		strB.append("\n\t);\n#else\n");
		strB.append("\t").append(out.name).append(" = ").append(out.type).append("(0.0);\n");
		strB.append("#endif\n");

		// close the block
		strB.append("\t}\n");

		return strB.toString();
	}

	/**
	 * Emits GLSL that sets att from dist and the attenuation uniform, so the caller must already
	 * have declared both. Linear clamps 1 - dist * x to [0, 1]: with x 0.25, dist 2 gives 0.5 and
	 * dist 5 gives 0. Any other function uses 1 / (a.x + a.y * dist + a.z * dist * dist):
	 * attenuation (1, 0.5, 0.25) at dist 2 gives 1 / 3.
	 */
	static String attenuationCode(String attenuationName, LightAttenuationFunction function) {
		switch (function) {
		case linear:
			return "\tatt = clamp(1.0 - dist * " + attenuationName + ".x, 0.0, 1.0);\n";
		default:
			return "\tatt = 1.0 / dot(" + attenuationName + ", vec3(1.0, dist, dist * dist));\n";
		}
	}
}
