/*
 * Builds GLSL shader programs from material settings by wiring a node graph and compiling it. The
 * Model and material overloads walk every registered surface type of every material, and
 * optionally child models, and pass this generator to each surface type's createShader.
 * generate(assets, shaderParam) has buildGraph wire texture, lighting, alpha and output nodes
 * while it records ShaderFeature flags. Those flags become a hex mask that keys the shader cache,
 * and the graph is compiled only through the loader. generateSkydome and generateSDFont build
 * small fixed graphs, and the config field drives every choice.
 */
package com.ixledex.shader;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.material.ISurface;
import com.ixledex.material.ISurfaceType;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.nodes.AlphaTest;
import com.ixledex.material.graph.nodes.BuiltInUniform;
import com.ixledex.material.graph.nodes.ClippingPlane;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.Cubemap;
import com.ixledex.material.graph.nodes.CustomUniform;
import com.ixledex.material.graph.nodes.Derivative;
import com.ixledex.material.graph.nodes.FaceSide;
import com.ixledex.material.graph.nodes.FieldConcatenate;
import com.ixledex.material.graph.nodes.FieldGetter;
import com.ixledex.material.graph.nodes.FieldOp;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.material.graph.nodes.ObjectSpaceNormal;
import com.ixledex.material.graph.nodes.Parallax;
import com.ixledex.material.graph.nodes.PerPixelLighting;
import com.ixledex.material.graph.nodes.PerVertexLighting;
import com.ixledex.material.graph.nodes.PixelNormal;
import com.ixledex.material.graph.nodes.PixelPosition;
import com.ixledex.material.graph.nodes.PixelUv;
import com.ixledex.material.graph.nodes.SignedDistance;
import com.ixledex.material.graph.nodes.Spheremap;
import com.ixledex.material.graph.nodes.TangentSpace;
import com.ixledex.material.graph.nodes.TbnMatrix;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.material.graph.nodes.TextureCube;
import com.ixledex.material.graph.nodes.ToonLighting;
import com.ixledex.material.graph.nodes.VertexPixelColor;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureUncompress;
import com.ixledex.util.Array;

import java.util.function.Consumer;

/**
 * Holds one configuration for its whole lifetime. N_DECOMPRESS_DEFINE is the GLSL inverse of the
 * normal encoding built in the MRT branch. The pair (0.5,0.5) gives nXy (0,0), nF 0 and the normal
 * (0,0,1). The pair (0.8536,0.5) gives nXy (0.7071,0), nF 0.5 and the normal (1,0,0).
 */
public final class ShaderGenerator {

	//GLSL macros rebuilding a normal from its two compressed components
	public static final String N_DECOMPRESS_DEFINE =
		  "#define N_DECOMPRESS(dst,src) \\\n"
		+ "{vec2 nXy = vec2(src) * 2.0 - 1.0; \\\n"
		+ "float nF = dot(nXy, nXy); \\\n"
		+ "dst = vec3(sqrt(nF * -4.0 + 4.0) * nXy, nF * -2.0 + 1.0);}\n"
		+ "#define VZ_DECOMPRESS(src) "
		+ " src.z\n";

	/**
	 * Rebuild automatically specific model materials with the {@link SurfaceStandard} shader.
	 */
	public final void generate(Model model) {
		// Recursion into child models is on by default.
		this.generate(model,true);
	}

	/**
	 * Rebuild automatically specific model materials with the {@link SurfaceStandard} shader.
	 */
	public final void generate(Model model,boolean recurse) {
		//regenerate shader for current model
		boolean updated = false;
		// Each material is regenerated for every registered surface type. updated is ORed, so one
		// changed surface is enough to report the model as changed.
		for (int i=0; i<model.getNumMaterials(); i++) {
			MaterialStandard material = model.getMaterial(i);
			updated |= this.generate(model.assets,material);
		}

		// The change notice goes out once per model, after all its materials are done. It is
		// skipped when every surface kept the same shader object.
		if (updated) {
			model.assets.onMaterialChanged(model,null);
		}

		//regenerate shader for all children
		if (recurse) {
			for (int i=0; i<model.getNumChilds(); i++) {
				// Children are cast to Model and walked depth first with the same recurse flag.
				// Each child sends its own change notice.
				this.generate((Model)model.getChilds().get(i),recurse);
			}
		}
	}

	/**
	 * Rebuild automatically the {@link SurfaceStandard} shader of a specific material.
	 */
	public final boolean generate(AssetManager assets,MaterialStandard material) {
		boolean updated = false;
		// A surface for each registered type name is created if missing and then rebuilt. The
		// result is true if any of them received a different shader object.
		for (String surfaceType : IxleDex.get().getSurfaceTypeNames()) {
			updated |= this.generate(assets,material,surfaceType);
		}
		return updated;
	}

	/**
	 * Rebuild automatically the specific {@link SurfaceStandard} shader of a specific material.
	 */
	public final boolean generate(AssetManager assets,MaterialStandard material,String surfaceType) {
		//get objects
		IxleDex bonzai = IxleDex.get();
		// The default standard surface supplies the parameters for every surface type, so all
		// types of a material derive from the same settings.
		SurfaceStandard surfaceStandard = material.getSurfaceDefault();
		ISurfaceType standardShaderType = bonzai.getSurfaceType(surfaceType);
		// getOrCreateSurface runs before the null check below, so the surface can exist even when
		// no shader is produced for it.
		ISurface standardSurface = material.getOrCreateSurface(surfaceType);

		//generate new shader
		MaterialShader shader;
		// A null shader means this surface type produces nothing for these settings. The surface
		// keeps its current shader and no change is reported.
		if ((shader = standardShaderType.createShader(assets,this,surfaceStandard))==null) {
			return false;
		}

		// The comparison is by identity. When the cache hands back the same MaterialShader
		// instance as before, the surface is reassigned but reported as unchanged.
		boolean updated = standardSurface.getShader()!=shader;
		standardSurface.setShader(shader);

		//remove reference to it
		shader.release();

		//mark as updated
		return updated;
	}

	/**
	 * Build an OpenGL program based on the parameter, those parameter describe how the surface is lit and its texture input.
	 */
	public final MaterialShader generate(AssetManager assets,ShaderParam shaderParam) {
		//a given AssetManager must provide the material cache
		if (assets!=null && assets.materials == null) {
			// With an AssetManager the shader comes from its material cache, so that cache must
			// exist. A null AssetManager is accepted and takes the uncached path below.
			throw new IllegalArgumentException("Missing AssetManager.materials");
		}

		//get features required for standard shader
		Array<ShaderFeature> features = new Array<>();

		//generate graph
		MaterialGraph graph = this.buildGraph(shaderParam,features);

		//use previously built shader
		final MaterialShader shader;
		// buildGraph fills features as a side effect, so the mask can only be computed after it
		// returns. A material color is baked into the graph as a constant, so its components are
		// appended to the key. For example, mask "40000002" with color (1.0,0.5,0.0) gives
		// "40000002_1.0_0.5_0.0".
		final String featureMask = shaderParam.materialColor==null ? featureMask(features)
			: featureMask(features)+"_"+shaderParam.materialColor.r+"_"+shaderParam.materialColor.g+"_"+shaderParam.materialColor.b;

		//compiles the graph into the shader when it has to be loaded
		Consumer<MaterialShader> loader = (MaterialShader instance) -> {
			// The graph is built on every call, even on a cache hit. Compilation runs only when
			// the loader is invoked, and it writes the vertex and fragment code into the instance
			// passed in.
			Shader compiled = compileShader(graph,featureMask);
			instance.set(compiled.getVertexCode(),compiled.getFragmentCode());
		};

		//setup
		if (assets!=null) {
			// The cache is keyed only by featureMask, so parameter sets that produce the same
			// features share one compiled program.
			shader = assets.materials.useShader(assets,featureMask,loader);
		} else {
			// Without an AssetManager a new shader is created on each call. use() runs before the
			// loader, and the loader compiles immediately.
			shader = new MaterialShader(assets,featureMask);
			shader.use();
			loader.accept(shader);
		}

		return shader;
	}

	/**
	 * Fragment outputs are the clipping planes followed by either one color-plus-alpha output or
	 * the MRT targets. Optional nodes are added together with a ShaderFeature, because the cache
	 * key is built from the features list alone.
	 */
	private final MaterialGraph buildGraph(ShaderParam shaderParam,Array<ShaderFeature> features) {
		final boolean mrt = shaderParam.mrt;
		final boolean mrtDerivative = shaderParam.mrtDerivatives;
		// Depth-only and MRT passes write no final lit color, so lighting is only considered for
		// the forward color pass. Depth-only passes also drop two-sided handling.
		final boolean outputFinalColor = !mrt && !shaderParam.depthOnly;
		final boolean lighting = outputFinalColor && shaderParam.lit;
		final boolean twoSided = !shaderParam.depthOnly && shaderParam.twoSided;
		final boolean diffuseAlpha = shaderParam.alphaFromDiffuse;
		final MapList maps = shaderParam.maps;
		
		//optimize fast rendering
		final boolean fastMode = this.config.fast;
		// Fast mode is recorded as a feature because it changes node settings below. It turns off
		// ambient, specular and attenuation in lighting, and it also skips parallax.
		if (fastMode) {
			features.add(ShaderFeature.fast);
		}

		//determine lighting and coloring strategy
		boolean useLighting = false;
		boolean perPixelLighting = false;
		// useLighting is true only when lighting is wanted, at least one light is configured and
		// the algorithm is one of the three handled here. Otherwise the unlit color block below
		// runs. perPixelLighting additionally enables parallax.
		if (lighting && this.config.maxNumLights>0) {
			switch (this.config.lightingAlgo) {
				case PerVertex:
					useLighting = true;
					perPixelLighting = false;
					break;
				case PerPixel:
					useLighting = true;
					perPixelLighting = true;
					break;
				case ToonShading:
					useLighting = true;
					perPixelLighting = false;
					break;
				default:
					break;
			}
		}

		//global
		GraphNode pixelPos = new PixelPosition();
		GraphNode pixelUv = new PixelUv();
		GraphNode normal = new PixelNormal();
		GraphNode eyeDir = MathFunction.normalize.create(pixelPos);
		// Collects the light sum or base color that the texture maps then modulate. It stays null
		// when no source is chosen.
		GraphNode albedoManadatoryLight = null;

		GraphNode alpha;
		
		//the material alpha uniform also marks that no alpha source was added
		CustomUniform materialAlpha;
		// alpha starts as the material alpha uniform, and each alpha source multiplies onto it. So
		// alpha != materialAlpha later means at least one source was added.
		alpha = materialAlpha = new CustomUniform(ShaderUniform.BuiltIn.materialAlpha);
		
		//////////////////////
		//specular
		FieldGetter specularMask = null;
		if (!shaderParam.depthOnly) {
			//parallax
			if (perPixelLighting || mrt) {
				// Parallax needs per-pixel lighting, a height map and non-fast mode. It replaces
				// pixelUv, so it has to come before every Texture2d below, which then sample with
				// the displaced coordinates.
				if (perPixelLighting && this.config.parallaxMapping && maps.hasActiveMap(Map.MapType.Height) && !fastMode) {
					features.add(ShaderFeature.parallax);
					Parallax parallax = new Parallax();
					parallax.connect(0,pixelUv);
					pixelUv = parallax;
				}

				//normal mapping
				if (this.config.normalMapping && maps.hasActiveMap(Map.MapType.Normal)) {
	
					features.add(ShaderFeature.normalMap);
					Texture2d normalMap = new Texture2d(Map.MapType.Normal,pixelUv);
					TextureUncompress unpack = TextureUncompress.normal;
					// Two-channel compressed formats each choose their own unpack mode and
					// feature. A missing TextureID, or any other format, keeps the default normal
					// unpack.
					TextureID id = maps.get(Map.MapType.Normal).getTextureID();
					if (id!=null) {
						switch (id.getFormat()) {
							case 34871://GL_COMPRESSED_LUMINANCE_ALPHA_3DC_ATI
							case 35954://GL_COMPRESSED_LUMINANCE_ALPHA_LATC2_EXT
							    features.add(ShaderFeature.normalMapGenZAl);
								unpack = TextureUncompress.normalAl;
								break;
							case 36285://GL_COMPRESSED_RG_RGTC2
								features.add(ShaderFeature.normalMapGenZGr);
								unpack = TextureUncompress.normalGr;
								break;
							default:
								break;
						}
					}
					normalMap.setTextureUncompress(unpack);
					GraphNode normalXyz = new FieldGetter(normalMap,"xyz");
					// Object-space normals cannot feed the MRT normal output, so that combination
					// throws after the node is built.
					if (this.config.objectSpaceNormapMap) {
						features.add(ShaderFeature.objectSpace);
						ObjectSpaceNormal objectNormal = new ObjectSpaceNormal();
						objectNormal.connect(0,normalXyz);
						normal = objectNormal;
						if (mrt) {
							//object space normal maps are not supported with MRT
							throw new RuntimeException();
						}
					} else {
						features.add(ShaderFeature.tangentSpace);
						TangentSpace tangentSpace = new TangentSpace();
						tangentSpace.connect(0,normalXyz);
						normal = tangentSpace;
						// For MRT the tangent-space normal is multiplied by the TBN matrix and
						// renormalized before the output encoding below.
						if (mrt) {
							TbnMatrix tbnMatrix = new TbnMatrix();
							GraphNode muledNormal = MathFunction.multiply.create(tbnMatrix,normal);
							normal = MathFunction.normalize.create(muledNormal);
						}
					}
				}

				// Only the red channel of the specular map is used. With per-pixel lighting it
				// feeds input 1 of each light, and in MRT it is appended to the color target.
				// Per-vertex and toon lighting never receive it.
				if (this.config.specularMapping && maps.hasActiveMap(Map.MapType.Specular)) {
				    features.add(ShaderFeature.specularMap);
					Texture2d specularMap = new Texture2d(Map.MapType.Specular,pixelUv);
					specularMask = new FieldGetter(specularMap,"r");
				}
			}

		}

		////////////////////
		//global illumination
		if (lighting) {
			// The sum starts from the global ambient uniform and each light adds its node: ambient
			// + light0 + light1 and so on. With zero lights useLighting is false, so the unlit
			// block below may replace this sum.
			BuiltInUniform globalAmbiant = new BuiltInUniform();
			globalAmbiant.setBuiltIn(ShaderUniform.BuiltIn.globalAmbient);
			albedoManadatoryLight = globalAmbiant;

			for (int i=0; i<this.config.maxNumLights; i++) {
				GraphNode lightNode = null;

				switch (this.config.lightingAlgo) {
					case PerVertex: {
						// The per-index feature getters accept indexes 0 to 3 only, so a
						// maxNumLights above 4 throws here.
						features.add(ShaderFeature.getVertexLighting(i));
						if (twoSided) {
							// matTwoSided is added once per light. Repeated adds set the same mask
							// bit.
							features.add(ShaderFeature.matTwoSided);
						}
						// Per-vertex lighting gets no normal input, so normal mapping does not
						// affect it.
						PerVertexLighting perVertex = new PerVertexLighting();
						perVertex.setTwoSided(twoSided);
						perVertex.setLightIndex(i);
						perVertex.setAmbient(!fastMode);
						perVertex.setDiffuse(true);
						perVertex.setSpecular(!fastMode);
						perVertex.setAttenuateDistance(!fastMode);
						perVertex.setAttenuationFunction(this.config.lightAttenuationFunction);
						perVertex.setAttenuateSpot(!fastMode);

						lightNode = perVertex;
						break;
					}
					case PerPixel: {
						features.add(ShaderFeature.getPixelLighting(i));
						if (twoSided) {
							features.add(ShaderFeature.matTwoSided);
						}
						PerPixelLighting perPixel = new PerPixelLighting();
						perPixel.connect(0,normal);
						if (specularMask!=null) {
							perPixel.connect(1,specularMask);
						}
						perPixel.setTwoSided(twoSided);
						perPixel.setLightIndex(i);
						// In fast mode only the diffuse term stays on; ambient, specular and both
						// attenuations are turned off.
						perPixel.setAmbient(!fastMode);
						perPixel.setDiffuse(true);
						perPixel.setSpecular(!fastMode);
						perPixel.setAttenuateDistance(!fastMode);
						perPixel.setAttenuationFunction(this.config.lightAttenuationFunction);
						perPixel.setAttenuateSpot(!fastMode);

						lightNode = perPixel;
						break;
					}
					case ToonShading: {
						features.add(ShaderFeature.getToonLighting(i));
						if (twoSided) {
							features.add(ShaderFeature.matTwoSided);
						}
						// Toon lighting is wired to the normal but gets no diffuse or specular
						// setters. Only its ambient and attenuation switches are set.
						ToonLighting toon = new ToonLighting();
						toon.connect(0,normal);
						toon.setTwoSided(twoSided);
						toon.setLightIndex(i);

						//configure
						toon.setAmbient(!fastMode);
						toon.setAttenuateDistance(!fastMode);
						toon.setAttenuationFunction(this.config.lightAttenuationFunction);
						toon.setAttenuateSpot(!fastMode);

						lightNode = toon;
						break;
					}
				}

				//if lit apply light contribution
				if (lightNode!=null) {
					// Each light wraps the running sum in a new add node, so the lights chain from
					// left to right.
					albedoManadatoryLight = MathFunction.add.create(albedoManadatoryLight,lightNode);
				}
			}
		}

		////////////////////
		//non-lighting color based
		//if no lighting applied on the per-vertex or per-pixel
		GraphNode albedoBase = null;
		// This block runs when not lit, including depth-only passes and lit passes that found no
		// light or no handled algorithm. Vertex color wins first, then a uniform color (always
		// used for depth-only), then the configured source.
		if (!useLighting) {
			//vertex color
			if (shaderParam.vertexColor) {
				features.add(ShaderFeature.vertexColor);
				VertexPixelColor vertexColor = new VertexPixelColor();
				GraphNode vertexAlpha = new FieldGetter(vertexColor,"a");
				// Vertex alpha multiplies into alpha, so vertex color alone is enough to enable
				// the alpha test below.
				alpha = MathFunction.multiply.create(alpha,vertexAlpha);
				albedoManadatoryLight = new FieldGetter(vertexColor,"rgb");
			} else if (shaderParam.depthOnly || shaderParam.hasUniformColor) {
				features.add(ShaderFeature.uniformColor);
				albedoManadatoryLight = new CustomUniform(ShaderUniform.BuiltIn.uniformColor);
			} else {
				switch (this.config.noLightingColorSource) {
					case White:
						albedoManadatoryLight = new ConstantVec3(new Vec3(1.0f,1.0f,1.0f));
						break;
					case Black:
						albedoManadatoryLight = new ConstantVec3(new Vec3(0f,0f,0f));
						break;
					case MaterialAmbiant:
						features.add(ShaderFeature.materialAmbiant);
						albedoManadatoryLight = new CustomUniform(ShaderUniform.BuiltIn.materialAmbiant);
						break;
					case MaterialDiffuse:
						features.add(ShaderFeature.materialDiffuse);
						albedoManadatoryLight = new CustomUniform(ShaderUniform.BuiltIn.materialDiffuse);
						break;
					case MaterialSpecular:
						features.add(ShaderFeature.materialSpecular);
						albedoManadatoryLight = new CustomUniform(ShaderUniform.BuiltIn.materialSpecular);
						break;
					case MaterialEmission:
						features.add(ShaderFeature.materialEmission);
						albedoManadatoryLight = new CustomUniform(ShaderUniform.BuiltIn.materialEmission);
						break;
					default:
						break;
				}
				// albedoBase marks a color that is only a configured placeholder. Later maps
				// compare albedoLit to it by identity and replace it instead of modulating. For
				// vertex or uniform color albedoBase stays null, so maps multiply onto those
				// colors. When no source is set, both are null and compare equal.
				albedoBase = albedoManadatoryLight;
			}

		}
		GraphNode albedoLit = albedoManadatoryLight;

		//////////////////
		//apply lightmap on lit color
		if (!shaderParam.depthOnly) {
			////
			//lighting maps
			if (!mrt && this.config.lightmap && maps.hasActiveMap(Map.MapType.Lightmap)) {
				features.add(ShaderFeature.lightmap);
				Texture2d lightmap = new Texture2d(Map.MapType.Lightmap,pixelUv);
				GraphNode lightmapRgb = new FieldGetter(lightmap,"rgb");
				albedoLit = MathFunction.add.create(albedoLit,lightmapRgb);
			}

			if (!mrt && this.config.emissionMapping && maps.hasActiveMap(Map.MapType.Emission)) {
				features.add(ShaderFeature.emissionMap);
				Texture2d emission = new Texture2d(Map.MapType.Emission,pixelUv);
				GraphNode emissionRgb = new FieldGetter(emission,"rgb");
				albedoLit = MathFunction.add.create(albedoLit,emissionRgb);
			}

			////
			//color maps
			if (this.config.diffuseMapping && maps.hasActiveMap(Map.MapType.Diffuse)) {
				features.add(ShaderFeature.diffuseMap);
				GraphNode albedoMap = new Texture2d(Map.MapType.Diffuse,pixelUv);
				
				//an other multiply
				if (this.config.diffuse2Mapping && maps.hasActiveMap(Map.MapType.Diffuse2)) {
				    features.add(ShaderFeature.diffuse2Map);
					Texture2d albedoMap2 = new Texture2d(Map.MapType.Diffuse2,pixelUv);
					albedoMap = MathFunction.multiply.create(albedoMap,albedoMap2);
				}
	
				GraphNode albedoMapRgb = new FieldGetter(albedoMap,"rgb");
				// Example: unlit with the White source and no lightmap leaves albedoLit as the
				// White constant, so the color becomes map.rgb alone. With lighting the color is
				// lightSum * map.rgb.
				if (albedoLit==albedoBase) {
					albedoLit = albedoMapRgb;
				} else {
					albedoLit = MathFunction.multiply.create(albedoLit,albedoMapRgb);
				}

				//alpha
				GraphNode albedoAlpha = new FieldGetter(albedoMap,"a");
				alpha = MathFunction.multiply.create(alpha,albedoAlpha);

			} else if (shaderParam.materialColor!=null) {
				ConstantVec3 materialColorVec3 = new ConstantVec3(new Vec3(shaderParam.materialColor.r,shaderParam.materialColor.g,shaderParam.materialColor.b));
				albedoLit = MathFunction.multiply.create(albedoLit,materialColorVec3);
			}

			////
			//alpha value
			if ((!mrt || shaderParam.alphaTest) && this.config.opacityMapping && maps.hasActiveMap(Map.MapType.Opacity)) {
				features.add(ShaderFeature.opacityMap);
				Texture2d opacityMap = new Texture2d(Map.MapType.Opacity,pixelUv);
				GraphNode opacityR = new FieldGetter(opacityMap,"r");
				alpha = MathFunction.multiply.create(alpha,opacityR);
			}

			////
			//handle alpha discard
			if (shaderParam.alphaTest && alpha!=materialAlpha) {
			    features.add(ShaderFeature.alphaTest);
				AlphaTest alphaTest = new AlphaTest();
				alphaTest.connect(0,albedoLit);
				alphaTest.connect(1,alpha);
				albedoLit = alphaTest;
			}

			//refraction
			if (!mrt && this.config.refraction && maps.hasActiveMap(Map.MapType.Refract)) {
				boolean cubemap = maps.get(Map.MapType.Refract).getTextureID().target==34067;//GL_TEXTURE_CUBE_MAP
				ConstantFloat eta = new ConstantFloat(1.204f);
				GraphNode refractEyeDir = MathFunction.refract2.create(eyeDir,normal,eta);
				GraphNode refractionMap;

				if (cubemap) {
				    features.add(ShaderFeature.cubeRefraction);
					Cubemap cube = new Cubemap();
					cube.connect(0,refractEyeDir);
					cube.setMap(Map.MapType.Refract);
					refractionMap = cube;
				} else {
				    features.add(ShaderFeature.sphereRefraction);
					Spheremap sphere = new Spheremap();
					sphere.connect(0,refractEyeDir);
					sphere.setMap(Map.MapType.Refract);
					refractionMap = sphere;
				}
				GraphNode refractionMapRgb = new FieldGetter(refractionMap,"rgb");
				// Refraction multiplies onto the color, while reflection below adds to it. Both
				// replace the color outright while it is still the unlit placeholder.
				if (albedoLit==albedoBase) {
					albedoLit = refractionMapRgb;
				} else {
					albedoLit = MathFunction.multiply.create(albedoLit,refractionMapRgb);
				}

			}

			//reflection
			if (this.config.reflection && maps.hasActiveMap(Map.MapType.Reflect)) {
				boolean cubemap = maps.get(Map.MapType.Reflect).getTextureID().target==34067;//GL_TEXTURE_CUBE_MAP
				GraphNode reflectEyeDir = MathFunction.reflect.create(eyeDir,normal);
				GraphNode reflectionMap;

				if (cubemap) {
				    features.add(ShaderFeature.cubeReflection);
					Cubemap cube = new Cubemap();
					cube.connect(0,reflectEyeDir);
					cube.setMap(Map.MapType.Reflect);
					reflectionMap = cube;
				} else {
				    features.add(ShaderFeature.sphereReflection);
					Spheremap sphere = new Spheremap();
					sphere.connect(0,reflectEyeDir);
					sphere.setMap(Map.MapType.Reflect);
					reflectionMap = sphere;
				}
				GraphNode reflectionMapRgb = new FieldGetter(reflectionMap,"rgb");
				if (albedoLit==albedoBase) {
					albedoLit = reflectionMapRgb;
				} else {
					albedoLit = MathFunction.add.create(albedoLit,reflectionMapRgb);
				}

			}
		} else if (this.config.alphaTestNoMaterial && shaderParam.alphaTest) {
			//depth only with alpha test
			GraphNode alphaMap = null;

			// The vertex alpha node is created whenever vertex color is on. It reaches the graph,
			// and its feature is recorded, only when one of the maps below exists. With neither
			// map no alpha test is built.
			if (shaderParam.vertexColor) {
				VertexPixelColor vertexColor = new VertexPixelColor();
				alphaMap = new FieldGetter(vertexColor,"a");
			}
			if (this.config.opacityMapping && maps.hasActiveMap(Map.MapType.Opacity)) {
				if (shaderParam.vertexColor) {
				    features.add(ShaderFeature.vertexColor);
				}
				features.add(ShaderFeature.opacityMapTest);
				Texture2d opacityMap = new Texture2d(Map.MapType.Opacity,pixelUv);
				GraphNode alphaOpacity = new FieldGetter(opacityMap,"r");
				if (alphaMap==null) {
					alphaMap = alphaOpacity;
				} else {
					alphaMap = MathFunction.multiply.create(alphaMap,alphaOpacity);
				}

				//now if the alpha can be mask, enable the discard in the fragment shader
				AlphaTest test = new AlphaTest();
				test.connect(0,albedoLit);
				test.connect(1,alphaMap);//discard if less than a ref alpha
				albedoLit = test;//take the real color, it may be discarded
			} else if (this.config.diffuseMapping && diffuseAlpha && maps.hasActiveMap(Map.MapType.Diffuse)) {
				if (shaderParam.vertexColor) {
					features.add(ShaderFeature.vertexColor);
				}
				features.add(ShaderFeature.diffuseMapTest);
				Texture2d diffuseMap = new Texture2d(Map.MapType.Diffuse,pixelUv);
				GraphNode alphaDiffuse = new FieldGetter(diffuseMap,"a");
				if (alphaMap==null) {
					alphaMap = alphaDiffuse;
				} else {
					alphaMap = MathFunction.multiply.create(alphaMap,alphaDiffuse);
				}

				//now if the alpha can be mask, enable the discard in the fragment shader
				AlphaTest test = new AlphaTest();
				test.connect(0,albedoLit);
				test.connect(1,alphaMap);//discard if less than a ref alpha
				albedoLit = test;//take the real color, it may be discarded
			}
		}


		//////////////////////////////////
		// Render setup
		Array<GraphNode> fragDatas = new Array<>();
		MaterialGraph graph = new MaterialGraph();

		/////
		//clipping planes
		if (this.config.maxNumClipPlanes>0) {
			// When clipping is unsupported it is skipped with a log line and no clipping features
			// are added.
			if (!ClippingPlane.isSupported()) {
				Log.println("Clipping is not available, it requires an OpenGL >= 3.0 context");
			} else {
			    // One vertex position node feeds every plane.
			    VertexPosition clippedPosition = new VertexPosition();
				for (int c=0; c<this.config.maxNumClipPlanes; c++) {
				    // getClippingPlane accepts 0 to 5 only, so a maxNumClipPlanes above 6 throws.
				    features.add(ShaderFeature.getClippingPlane(c));

					ClippingPlane clippingPlaneC = new ClippingPlane();
					clippingPlaneC.setClipPlaneIndex(c);
					clippingPlaneC.connect(0,clippedPosition);
					fragDatas.add(clippingPlaneC);
				}
			}
		}

		//////////////////////
		//MRT
		if (mrt) {
		    features.add(ShaderFeature.mrt);
			// The specular mask is appended after the color, so the first MRT target carries the
			// color followed by specular.
			if (specularMask!=null) {
				albedoLit = new FieldConcatenate(albedoLit,specularMask);
			}

			if (twoSided) {
				//flip the normal on back faces
			    features.add(ShaderFeature.matTwoSided);
				FaceSide faceSide = new FaceSide();
				// Multiplying by FaceSide takes effect before the encoding below. The forward path
				// handles two-sided faces inside the light nodes instead.
				normal = MathFunction.multiply.create(normal,faceSide);
			}

			//encoded normal: normal.xy * inversesqrt(normal.z * 8.0 + 8.0) + 0.5
			FieldGetter normalZ = new FieldGetter(normal,"z");
			ConstantFloat mrtConst = new ConstantFloat(8.0f);
			GraphNode normalZPlus8 = MathFunction.multiply.create(normalZ,mrtConst);
			GraphNode inverted = MathFunction.add.create(normalZPlus8,mrtConst);
			GraphNode invertSqrt = MathFunction.inversesqrt.create(inverted);
			FieldGetter normalXy = new FieldGetter(normal,"xy");
			GraphNode normalXyInverted = MathFunction.multiply.create(normalXy,invertSqrt);
			ConstantFloat mrtHalf = new ConstantFloat(0.5f);
			GraphNode normalXyInvertedAddedHalf = MathFunction.add.create(normalXyInverted,mrtHalf);
			//eye space depth stored beside the encoded normal
			VertexPosition vPos = new VertexPosition();
			// The eye-space z of the vertex position is appended after the two encoded components.
			vPos.setEyeSpace(true);
			FieldGetter vPosZ = new FieldGetter(vPos,"z");
			FieldConcatenate texNormal = new FieldConcatenate(normalXyInvertedAddedHalf,vPosZ);
			fragDatas.add(albedoLit);
			fragDatas.add(texNormal);
			// Both derivatives read the same eye-space z. Only dy is switched to axis 1, so dx
			// keeps the node's default axis.
			if (mrtDerivative) {
			    features.add(ShaderFeature.mrtDerivative);
			    //depth derivatives along x and y
			    Derivative dx = new Derivative();
			    dx.connect(0,vPosZ);
			    Derivative dy = new Derivative();
			    dy.connect(0,vPosZ);
			    dy.setAxis(1);
			    fragDatas.add(new FieldConcatenate(dx,dy));
			}
		} else {
			//rendering
			FieldConcatenate renderAlbedoColor = new FieldConcatenate(albedoLit,alpha);
			fragDatas.add(renderAlbedoColor);
		}

		graph.setFragDatas((GraphNode[])fragDatas.toArray(new GraphNode[fragDatas.size()]));
		return graph;
	}

	/**
	 * Each feature sets the bit at its ordinal, because ordinal+1-1 equals ordinal, and duplicates
	 * collapse into one bit. Example: vertexColor (1) and diffuseMap (30) give 0x40000002,
	 * returned as "40000002". An empty list gives "0".
	 */
	private static final String featureMask(Array<ShaderFeature> features) {
		long mask = 0;
		for (ShaderFeature f : features) {
			// Java reduces long shift counts to their low six bits, so the enum must keep 64
			// constants or fewer (it has 47), or bits would collide.
			mask |= (1L << (f.ordinal()+1-1));
		}
		return Long.toHexString(mask);
	}

	public static final Shader generateSkydome() {
		//generate the graph
		PixelUv pixelUv = new PixelUv();
		// The three UV components serve as the cube map lookup direction.
		pixelUv.setNumComponents(3);
		TextureCube skydomeCubemap = new TextureCube(Map.MapType.Diffuse,pixelUv);

		//add the shape and compile surface
		MaterialGraph nodeFragment = new MaterialGraph();
		// Only a fragment color is set, with no extra outputs, and the result is compiled under
		// the id "skydome".
		nodeFragment.setFragColor(skydomeCubemap);

		//build the shader
		return compileShader(nodeFragment,"skydome");
	}

	public final ShaderGeneratorConfig config;

	public ShaderGenerator(ShaderGeneratorConfig config) {
		this.config = config;
	}

	public final Shader generateSDFont() {
		//generate the graph
		PixelUv pixelUv = new PixelUv();
		VertexPixelColor vertexColor = new VertexPixelColor();
		Texture2d sdFontDistance = new Texture2d(Map.MapType.Diffuse,pixelUv);
		// The distance texture is sampled at medium precision.
		sdFontDistance.setPrecision(ShaderPrecision.MEDIUMP);
		FieldGetter distanceMapA = new FieldGetter(sdFontDistance,"a");
		SignedDistance fontShapeDistance = new SignedDistance();
		fontShapeDistance.connect(0,distanceMapA);
		fontShapeDistance.connect(1,pixelUv);
		// Fast configuration switches the distance node to its simplified form.
		fontShapeDistance.setSimplified(this.config.fast);
		// Multiplies vertex color by the signed distance result, with the operation limited to the
		// a field.
		FieldOp color = FieldOp.multiply(vertexColor,fontShapeDistance);
		color.setFields("a");

		//add the shape and compile surface
		MaterialGraph nodeFragment = new MaterialGraph();
		nodeFragment.setFragColor(color);

		//build the shader
		return compileShader(nodeFragment,"sdfont");
	}

	private static final Shader compileShader(MaterialGraph graph,String id) {
		//create the shader code
		Compiler shederCompiler = new Compiler(graph);
		// compile must run before the code getters read its vertex and fragment output.
		shederCompiler.compile();

		//push data
		return new Shader(id,shederCompiler.getVertexShaderCode(),shederCompiler.getFragmentShaderCode());
	}

	/**
	 * Constant order defines the mask bits, so inserting or reordering constants changes every
	 * cache key. The numbered groups must stay in line with the index getters below.
	 */
	enum ShaderFeature {
		uniformColor,
		vertexColor,
		alphaTest,
		diffuseMapTest,
		opacityMapTest,
		tangentSpace,
		objectSpace,
		matTwoSided,
		//lighting
		vertexLighting0,
		pixelLighting0,
		toonLighting0,
		vertexLighting1,
		pixelLighting1,
		toonLighting1,
		vertexLighting2,
		pixelLighting2,
		toonLighting2,
		vertexLighting3,
		pixelLighting3,
		toonLighting3,
		//clipping
		clippingPlane0,
		clippingPlane1,
		clippingPlane2,
		clippingPlane3,
		clippingPlane4,
		clippingPlane5,
		//color
		materialAmbiant,
		materialDiffuse,
		materialSpecular,
		materialEmission,
		//maps
		diffuseMap,
		diffuse2Map,
		normalMap,
		normalMapGenZGr,
        normalMapGenZAl,
		opacityMap,
		specularMap,
		emissionMap,
		lightmap,
		sphereReflection,
		sphereRefraction,
		cubeReflection,
		cubeRefraction,
		parallax,
		//mrt
		mrt,//deferred rendering output
		mrtDerivative,//dFdx/dFdy of the eye space z
		//generation
		fast,
	    ;

		/**
		 * Maps a light index from 0 to 3 to its constant. Any other index throws a
		 * RuntimeException, which caps the lights at four.
		 */
		public static ShaderFeature getVertexLighting(int index) {
			switch (index) {
				case 0:
					return vertexLighting0;
				case 1:
					return vertexLighting1;
				case 2:
					return vertexLighting2;
				case 3:
					return vertexLighting3;
			}
			throw new RuntimeException();
		}

		/**
		 * Same range as the vertex getter: indexes 0 to 3, otherwise a RuntimeException.
		 */
		public static ShaderFeature getPixelLighting(int index) {
			switch (index) {
				case 0:
					return pixelLighting0;
				case 1:
					return pixelLighting1;
				case 2:
					return pixelLighting2;
				case 3:
					return pixelLighting3;
			}
			throw new RuntimeException();
		}

		public static ShaderFeature getToonLighting(int index) {
			switch (index) {
				case 0:
					return toonLighting0;
				case 1:
					return toonLighting1;
				case 2:
					return toonLighting2;
				case 3:
					return toonLighting3;
			}
			throw new RuntimeException();
		}

		/**
		 * Maps a plane index from 0 to 5 to its constant. Any other index throws, which caps the
		 * planes at six.
		 */
		public static ShaderFeature getClippingPlane(int index) {
			switch (index) {
				case 0:
					return clippingPlane0;
				case 1:
					return clippingPlane1;
				case 2:
					return clippingPlane2;
				case 3:
					return clippingPlane3;
				case 4:
					return clippingPlane4;
				case 5:
					return clippingPlane5;
			}
			throw new RuntimeException();
		}

	};

}
