/*
 * Generates GLSL vertex-shader code that lights each vertex with one indexed light and produces a
 * vec3 color from optional ambient, diffuse and specular terms. getBlock checks the flags,
 * registers the light, and declares dependencies on the vertex normal, face side, half vector and
 * light direction as the enabled terms require. getCode looks up those variables by name and emits
 * the lighting expression, reusing PerPixelLighting.attenuationCode for distance falloff. Both
 * methods gate each lookup on matching flag conditions, which must stay in step. The normal comes
 * from the compiler's nMvVert variable rather than an input, and there is no specular factor
 * input.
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
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

public class PerVertexLighting extends GraphNode implements LazyCode {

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
	 * The single optional input, index 0, is an int or float two-sided switch; by default only the
	 * diffuse term is enabled.
	 */
	public PerVertexLighting() {
		super("color");
		// the input is optional.
		setInputs(new GraphInput[] { new GraphInput("(twoSided)") });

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
		// Lighting is evaluated only in the vertex stage, and getBestScope returns the same stage.
		return ShaderScope.Vertex;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler c, ShaderScope scope) {

		// The output variable is obtained first so that its name can be added to the declarations
		// at the end.
		Variable out = c.getOrCreateOutputVariable(this, ShaderType.vec3, Compiler.C_P);

		// A null name means input 0 is unconnected.
		String twoSided = c.getInputVariableName(this, 0, true);

		// At least one term must be enabled, or the emitted expression would be an empty pair of
		// parentheses.
		if (!ambient && !diffuse && !specular) {
			throw new WrongFieldValueException(this, "ambient|diffuse|specular");
		}

		c.registerLight(this.lightIndex);

		CodeBlock vert = new CodeBlock(this);
		// The vertex normal is needed unconditionally, because getCode reads nMvVert whatever the
		// flags.
		vert.dependsOn(c, c.nMvVert);
		vert.structures.add(BuiltInStruct.lightMaterialStruct(lightIndex).structCode);
		vert.uniforms.put(ShaderUniform.BuiltIn.lightMaterial(this.lightIndex).name(), null);

		if (diffuse || specular) {
			if (twoSided != null) {
				vert.variables.add(twoSided);
			}
			// The face side is needed only when a term uses the normal and flipping comes from the
			// twoSided field or a connected input.
			if (this.twoSided || twoSided != null) {
				vert.dependsOn(c, c.faceSide);
			}
		}
		if (specular) {
			vert.dependsOn(c, c.halfVectorsMvVert[this.lightIndex]);
		}
		// Unlike the fragment node, spot attenuation also needs the light direction here, because
		// the spot factor is computed from ld_.
		if (diffuse || specular || attenuateDistance || attenuateSpot) {
			vert.dependsOn(c, c.lightsDirMvVert[this.lightIndex]);
		}

		vert.declarations.add(out.name);

		Block block = new Block();
		block.vertex = vert;
		return block;
	}

	@Override
	public String getCode(Compiler c, Block block, ShaderScope scope) {
		Variable norm = c.getVariable(c.nMvVert);

		String halfVector = null;
		if (specular) {
			halfVector = c.getVariable(c.halfVectorsMvVert[lightIndex]).name;
		}
		String twoSides = null;

		String side = null;

		if (diffuse || specular) {

			// retrieve two sides
			Variable twoSided = c.getInputVariable(this, 0, true);
			if (twoSided != null) {
				// Int is accepted as well as float because the emitted GLSL converts the value
				// with float(...).
				if (twoSided.type != ShaderType.Int && twoSided.type != ShaderType.Float) {
					throw new WrongInputTypeException(this, 0);
				}
				twoSides = twoSided.name;
			}

			if (this.twoSided || twoSides != null) {
				side = c.getVariable(c.faceSide).name;
			}
		}

		String lightDir = null;
		if (diffuse || specular || attenuateDistance || attenuateSpot) {
			lightDir = c.getVariable(c.lightsDirMvVert[this.lightIndex]).name;
		}

		Variable out = c.getOrCreateOutputVariable(this, ShaderType.vec3, Compiler.C_P);

		StringBuilder strB = new StringBuilder();
		// The output is declared before the brace so it survives the block; the braces scope the
		// locals so several lighting nodes can share one shader.
		strB.append("\t").append(out.declaration()).append("; {\n");

		String nName = norm.name;
		// These name fields of the light-material uniform registered in getBlock; for light index
		// 1, specularName is lightMaterial1_specular.
		String spotDirName = "lightMaterial" + this.lightIndex + "_spotDirection";
		String ambientName = "lightMaterial" + this.lightIndex + "_ambient";
		String diffuseName = "lightMaterial" + this.lightIndex + "_diffuse";
		String specularName = "lightMaterial" + this.lightIndex + "_specular";
		String shininessName = "lightMaterial" + this.lightIndex + "_shininess";
		String isDirectionalName = "lightMaterial" + this.lightIndex + "_position.w";
		String attenuationName = "lightMaterial" + this.lightIndex + "_attenuation";
		String spotName = "lightMaterial" + this.lightIndex + "_spot";
		String spotCosCutoffName = "lightMaterial" + this.lightIndex + "_spotCosCutoff";
		String spotExpName = "lightMaterial" + this.lightIndex + "_spotExponent";

		// begin light
		strB.append(Compiler.LIGHT_START(this.lightIndex));

		// compute ld direction
		if (this.diffuse || this.specular || this.attenuateDistance || this.attenuateSpot) {
			// ld_ is also emitted for spot-only attenuation, since spotEffect reads it; dist
			// exists only with attenuateDistance, which the attenuation formula requires.
			if (this.attenuateDistance) {
				strB.append("\t").append(Compiler.V_P).append(" float dist = length(").append(lightDir).append(");\n\t");
				strB.append(Compiler.V_P).append(" vec3 ld_ = ").append(lightDir).append(" / dist;\n");
			} else {
				strB.append("\t").append(Compiler.V_P).append(" vec3 ld_ = normalize(").append(lightDir).append(");\n");
			}
		}

		if (diffuse || this.specular) {
			strB.append("\t").append(Compiler.N_P).append(" vec3 nForLight;\n");
			// A connected input takes precedence over the twoSided field: float 0 leaves the
			// normal unchanged and 1 multiplies it by sign(side).
			if (twoSides != null) {
				strB.append("\tnForLight = mix(1.0, sign(").append(side).append("), float(").append(twoSides).append(")) * ").append(nName)
						.append(";\n");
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
			// The clamped cosine to the normalized half vector is raised to the shininess uniform,
			// so 0.9 with shininess 2 gives 0.81.
			strB.append("\t").append(Compiler.N_P).append(" float nDotHv = max(dot(nForLight, normalize(").append(halfVector).append(")), 0.0);\n");
			strB.append("\tnDotHv = pow(nDotHv, ").append(shininessName).append(");\n");
		}

		if (this.attenuateDistance || this.attenuateSpot) {
			// att starts at 1.0, and the mix with position.w below gives 1.0 when w is 0 and att
			// when w is 1.
			strB.append("\t").append(ShaderPrecision.MEDIUMP).append(" float att = 1.0;\n");
			if (this.attenuateDistance) {
				strB.append(PerPixelLighting.attenuationCode(attenuationName, attenuationFunction));
			}
			// check if the light is directional
			strB.append("\tatt = mix(1.0, att, ").append(isDirectionalName).append(");\n");

			// check off if the light is spot
			if (this.attenuateSpot) {
				// spotEffect is the cosine between the spot axis and -ld_; with cutoff 0.9,
				// spotEffect 0.95 and exponent 2 the factor is att * 0.9025, and below the cutoff
				// step makes it 0; the _spot uniform chooses between att and this factor.
				strB.append("\t").append(ShaderPrecision.MEDIUMP).append(" float spotEffect = -dot(").append(spotDirName).append(", ld_);\n");
				strB.append("\t").append(ShaderPrecision.MEDIUMP).append(" float attSpotFactor = max(att * step(").append(spotCosCutoffName)
						.append(", spotEffect) * pow(spotEffect, ").append(spotExpName).append("), 0.0);\n");

				strB.append("\tatt = mix(att, attSpotFactor, ").append(spotName).append(");\n");
			}
		}
		// output
		strB.append("\t").append(out.name).append(" = ").append((attenuateDistance || attenuateSpot) ? "att * " : "").append("(\n\t\t").append(this.ambient ? ambientName : "");
		// The plus separator appears only when a preceding term exists; ambient off, diffuse and
		// specular on gives out = (nDotL * diffuse + nDotHv * specular), prefixed by att * when
		// either attenuation flag is set.
		if (this.diffuse) {
			strB.append(this.ambient ? " +\n\t\t" : "").append("nDotL * ").append(diffuseName);
		}
		if (this.specular) {
			// With no specular factor input, the specular term here is nDotHv times the specular
			// uniform.
			strB.append((this.ambient || this.diffuse) ? " +\n\t\t" : "").append("nDotHv * ").append(specularName);
		}
		// The #else and #endif close the conditional opened by LIGHT_START; when it is off, the
		// output becomes a zero vector of the output type.
		strB.append("\n\t);\n#else\n");
		strB.append("\t").append(out.name).append(" = ").append(out.type).append("(0.0);\n");
		strB.append("#endif\n");

		// close the block
		strB.append("\t}\n");

		return strB.toString();
	}

}
