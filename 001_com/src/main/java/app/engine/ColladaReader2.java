/*
 * Reads a COLLADA document through tag callbacks and turns it into meshes, materials, a joint
 * binding and joint animations. parseTag, parseTagContains and parseTagEnd build intermediate
 * records (sources, geometries, effects, materials, controllers, animations and node trees) by
 * appending them to lists, so the "current" record of each kind is the last one appended, and
 * nodeStack tracks the open node. parseEnd then resolves effects into MaterialStandard objects,
 * builds the shared joint binding from skin controllers and converts geometries into Mesh objects.
 * A caller then runs buildMeshes over rootNodes to place those meshes in a hierarchy, which also
 * fills the joint poses that buildSkeletonAnimations reads.
 */
package app.engine;

import app.engine.COLLADA.Accessor;
import app.engine.COLLADA.AnimationSampler;
import app.engine.COLLADA.Annotation;
import app.engine.COLLADA.ArrayBuilder;
import app.engine.COLLADA.AttributeName;
import app.engine.COLLADA.AxisType;
import app.engine.COLLADA.ControllerData;
import app.engine.COLLADA.MaterialData;
import app.engine.COLLADA.ElementState;
import app.engine.COLLADA.ElementType2;
import app.engine.COLLADA.FileUri;
import app.engine.COLLADA.FloatArrayBuilder;
import app.engine.COLLADA.TextureBinding;
import app.engine.COLLADA.InputPair;
import app.engine.COLLADA.InputSemantic;
import app.engine.COLLADA.InputSet;
import app.engine.COLLADA.InputType;
import app.engine.COLLADA.InputValues;
import app.engine.COLLADA.IntArrayBuilder;
import app.engine.COLLADA.IntMatrixArrayBuilder;
import app.engine.COLLADA.JointBinding;
import app.engine.COLLADA.Library;
import app.engine.COLLADA.Effect;
import app.engine.COLLADA.MeshData;
import app.engine.COLLADA.NamedRef;
import app.engine.COLLADA.Node;
import app.engine.COLLADA.Param;
import app.engine.COLLADA.PolyList;
import app.engine.COLLADA.Polygon;
import app.engine.COLLADA.PolygonSet;
import app.engine.COLLADA.PrimitiveData;
import app.engine.COLLADA.PrimitiveGroup;
import app.engine.COLLADA.PrimitiveSet;
import app.engine.COLLADA.SkinData2;
import app.engine.COLLADA.SourceRef;
import app.engine.COLLADA.StringArrayBuilder;
import app.engine.COLLADA.Technique;
import app.engine.COLLADA.TriangleSet;
import app.engine.COLLADA.Vertices;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.FacesIndexed;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.GeometryIndexed.FaceStorage;
import com.ixledex.model.reader.util.VertexIndexed;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Nothing in this class clears the lists below, so everything fed to one instance accumulates in
 * the same records.
 */
public final class ColladaReader2 implements ITagParser
{
	private final ModelReaderSettings settings;
	private final AssetManager assetManager;
	/**
	 * When true, texture paths are appended to settings.prependTexturePath and flattened; when
	 * false, settings.textureName maps them.
	 */
	private final boolean flattenTexturePaths;
	
	/**
	 * Set from the authoring_tool text when it contains either of two tool names; parseEnd uses it
	 * to invert the stored transparency of effects that have no opaque attribute.
	 */
	@Deprecated
	private boolean googleOrSketchupAuthored = false;
	
	/**
	 * Nodes currently open: parseTag pushes on each node and parseTagEnd pops, so the top is the
	 * innermost node receiving transforms and instance elements.
	 */
	private final Array<Node> nodeStack = new Array<Node>();
	private final Array<NamedRef> images = new Array<NamedRef>();
	private final Array<MaterialData> materials = new Array<MaterialData>();
	private final Array<Effect> effects = new Array<Effect>();
	private final Array<MeshData> geometries = new Array<MeshData>();
	private final Array<Node> libraryNodes = new Array<Node>();
	/**
	 * Top-level nodes that are not under library_nodes, with nested nodes reachable through
	 * children; buildMeshes, findInstanceGeometry and findNodePath walk from here.
	 */
	public final Array<Node> rootNodes = new Array<Node>();
	/**
	 * Every source in document order, whatever its owner; currentSource() returns the last one,
	 * which is how array and accessor tags reach the source enclosing them. parseTag also adds
	 * each source to its owner's own list.
	 */
	private final Array<SourceRef> sources = new Array<SourceRef>();
	private final Array<Library> animations = new Array<Library>();
	private final Array<ControllerData> controllers = new Array<ControllerData>();
	
	/**
	 * Built in parseEnd from all skin controllers, or null when no usable joint names exist;
	 * buildMeshes fills its restPose and frames and buildSkeletonAnimations reads them.
	 */
	private JointBinding skin = null;
	
	/**
	 * Filled by parseEnd with one material per entry of materials, in the same order; it is null
	 * before that, which makes findMaterialIndex return -1.
	 */
	public Array<MaterialStandard> materialList;
	
	@Override
	public final Class[] getAttributeClasses()
	{
		// Attribute values are looked up by AttributeName constants in the parse callbacks.
		return new Class[] { AttributeName.class };
	}
	
	/**
	 * Returns null instead of throwing for absent or unparseable text, so optional count, offset
	 * and set attributes keep their defaults.
	 */
	private static final Integer parseIntOrNull(String text)
	{
		if (text != null)
		{
			try
			{
				return ParserUtils.parseInt(text);
			}
			catch (Throwable t)
			{
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Only the first three floats are read, so a longer array keeps its extra entries unused.
	 */
	private static final Vec3 toVec3(float[] values)
	{
		return new Vec3(values[0], values[1], values[2]); 
	}
	
	/**
	 * A COLLADA rotate is an axis x, y, z followed by an angle in degrees; an angle that converts
	 * to exactly 0 yields null, which buildTransform treats as no rotation.
	 */
	private static final Quat toQuaternion(float[] values)
	{
		final Vec3 axis = new Vec3(values[0], values[1], values[2]);
		final float angle;
		if ((angle = MathFunc.toRadians(values[3])) == 0)
			return null;
		return new Quat().setAxisAngle(axis, angle);
	}
	
	private static final Mat4x4 toMat4(float[] values)
	{
		// COLLADA lists the 16 matrix values row by row; the matrix built from them is transposed
		// on a copy before use.
		return new Mat4x4(values).clone().transpose();
	}
	
	/**
	 * Converts a node's ordered transform elements into one Transform: runs of the same kind are
	 * merged first, then the result is mapped onto position, rotation and scale or composed into a
	 * matrix. Example: translate (1,0,0), translate (0,2,0), rotate (0,0,1,90) gives values
	 * [(1,2,0), rotation of 90 degrees] with types [translate, rotate], which takes the simple
	 * path.
	 */
	private static final Transform buildTransform(Node node)
	{
		Array<Object> values = new Array<Object>(node.values.size());
		Array<ElementType2> types = new Array<ElementType2>(node.values.size());
		Object currentValue = null;
		ElementType2 previousType = null;
		for (InputValues item : node.values)
		{
			// InputValues.index holds the enum ordinal stored by parseTagContains, so values()
			// maps it back to the element kind.
			ElementType2 type = ElementType2.values()[item.index];
			if (previousType != type)
			{
				switch (type)
				{
				case translate:
				case scale:
					currentValue = toVec3(item.values);
					break;
				case rotate:
					Quat q = toQuaternion(item.values);
					// A zero-angle rotate is dropped without updating previousType, so a later
					// rotate starts a new value instead of merging.
					if (q == null) continue;
					currentValue = q;
					break;
				case matrix:
					currentValue = toMat4(item.values);
					break;
				default:
					continue;
				}
				previousType = type;
				values.add(currentValue);
				types.add(previousType);
			}
			else
			{
				// consecutive elements of the same kind are merged into one value
				switch (type)
				{
				// Merged translations add, scales multiply per component, and rotations and
				// matrices are multiplied onto the running value.
				case translate:
					((Vec3) currentValue).add(toVec3(item.values));
					break;
				case scale:
					((Vec3) currentValue).multiply(toVec3(item.values));
					break;
				case rotate:
					Quat q = toQuaternion(item.values);
					if (q != null)
						((Quat) currentValue).multiply((Quat) currentValue, q);
					break;
				case matrix:
					((Mat4x4) currentValue).multiply((Mat4x4) currentValue, toMat4(item.values));
					break;
				default:
					break;
				}
			}
		}
		// only translate, scale and rotate, each at most once and in this order, map directly onto a Transform
		boolean onlySimpleValues = true;
		Array<ElementType2> simpleValues = new Array<ElementType2>(3);
		simpleValues.add(ElementType2.translate);
		simpleValues.add(ElementType2.scale);
		simpleValues.add(ElementType2.rotate);
		// Each recorded type must be found by consuming simpleValues from the front. [translate,
		// rotate] passes because rotate consumes scale and then rotate; [rotate, translate] fails
		// because rotate empties the list and translate then finds nothing. An empty types list
		// passes and gives an identity Transform.
		loop: for (ElementType2 tag : types)
		{
			while(!simpleValues.isEmpty())
				if (simpleValues.remove(0) == tag)
					continue loop;
			onlySimpleValues = false;
			break;
		}
		Transform transform;
		if (onlySimpleValues)
		{
			transform = new Transform();
			for (int i = 0, size = types.size(); i < size; i++)
			{
				final Object value1 = values.get(i);
				final ElementType2 value2 = types.get(i);
				switch (value2)
				{
				case translate:
					transform.setPosition((Vec3) value1);
					break;
				case rotate:
					transform.setRotation((Quat) value1);
					break;
				case scale:
					transform.setScale((Vec3) value1);
					break;
				default:
					break;
				}
			}
		}
		else
		{
			// A single non-simple value can only be a matrix, because a lone translate, scale or
			// rotate passes the simple check.
			if (values.size() == 1)
			{
				Mat4x4 m = (Mat4x4) values.get(0);
				transform = new Transform().setMatrix(m);
			}
			else
			{
				// Several values are applied to an identity matrix in document order; for [rotate,
				// translate] the rotation is applied and then translateLocal.
				Mat4x4 m = Mat4x4.identity();
				for (int i = 0, size = types.size(); i < size; i++)
				{
					final Object value1 = values.get(i);
					final ElementType2 value2 = types.get(i);
					switch (value2)
					{
					case translate:
						m.translateLocal((Vec3) value1);
						break;
					case rotate:
						m.rotate((Quat) value1);
						break;
					case scale:
						m.scale((Vec3) value1);
						break;
					case matrix:
						m.multiply(m, (Mat4x4) value1);
						break;
					default:
						break;
					}
				}
				transform = new Transform().setMatrix(m);
			}
		}
		// A scale within 1e-05 of (1,1,1) is removed, so near-unit scales from the text count as
		// no scale.
		if (transform.hasScale() && transform.getScale(new Vec3()).distance(Vec3.ONE) < 1e-05)
			transform.setScale(null);
		return transform;
	}
	
	/**
	 * The current* helpers return the last record of a kind; they depend on parseTag having
	 * already appended the enclosing element's record.
	 */
	private final Effect currentEffect()
	{
		return effects.get(effects.size() - 1);
	}
	
	private final MeshData currentGeometry()
	{
		return geometries.get(geometries.size() - 1);
	}
	
	private final Library currentAnimation()
	{
		return animations.get(animations.size() - 1);
	}
	
	private final AnimationSampler currentSampler()
	{
		Library anim = currentAnimation();
		return anim.samplers.get(anim.samplers.size() - 1);
	}
	
	private final SourceRef currentSource()
	{
		return sources.get(sources.size() - 1);
	}
	
	private final ControllerData currentController()
	{
		return controllers.get(controllers.size() - 1);
	}
	
	/**
	 * The primitives group being read belongs to the newest geometry.
	 */
	private final PrimitiveGroup currentPrimitives()
	{
		MeshData g = currentGeometry();
		return g.primitives.get(g.primitives.size() - 1);
	}

	/**
	 * The newest newparam of the current effect; init_from and sampler source text attach to it.
	 */
	private final TextureBinding currentEffectParam()
	{
		Effect effect = currentEffect();
		return effect.textures.get(effect.textures.size() - 1);
	}
	
	private final Node currentNode()
	{
		return nodeStack.peek();
	}

	/**
	 * Runs once all tags are read. Materials come first so findMaterialIndex can work later; the
	 * skin is built before any geometry because loadGeometry maps joint names through it.
	 */
	@Override
	public final void parseEnd()
	{
		materialList = new Array<MaterialStandard>();
		for (int i = 0; i < materials.size(); i++)
		{
			MaterialData param = materials.get(i);
			
			MaterialStandard result;
			final Effect effect;
			// A material whose effect URL matches no effect gets a default MaterialStandard. The
			// effect's material is cloned, so several materials sharing one effect get separate
			// objects.
			if ((effect = findEffect(param.effectUrl)) != null)
			{
				result = effect.material.clone();
				final SurfaceStandard surface = result.getSurfaceDefault();
				final MapList maps = surface.getMapList();
				
				// For flagged documents without an opaque attribute the stored transparency is
				// inverted first, so 0.2 becomes 0.8.
				if (effect.transparency != null && googleOrSketchupAuthored && effect.opaqueMode == null)
					effect.transparency = 1.0f - effect.transparency;
				
				// opaque mode: 1 = A_ONE, 2 = RGB_ZERO, 3 = A_ZERO, 4 = RGB_ONE
				switch (effect.opaqueMode != null ? effect.opaqueMode : 1)
				{
				// An effect with no opaque attribute takes the default branch as mode 1.
				case 4:
					surface.setTransparency(1.0f - effect.getRgbOpacity());
					break;
				case 3:
					surface.setTransparency(1.0f - (1.0f - effect.getAlphaOpacity()));
					break;
				case 2:
					surface.setTransparency(1.0f - (1.0f - effect.getRgbOpacity()));
					break;
				default:
					surface.setTransparency(1.0f - effect.getAlphaOpacity());
					break;
				}
				Map map;
				// A map is added only when findTexturePath resolves the reference to a path.
				if (effect.diffuseTexture != null && (map = buildMap(effect, MapType.Diffuse, effect.diffuseTexture)) != null)
					maps.put(map);
				// A bump texture yields two maps: the height map and a normal map whose texture
				// name is the height map's name with "#DOT3#" appended.
				if (effect.bumpTexture != null && (map = buildMap(effect, MapType.Height, effect.bumpTexture)) != null)
				{
					maps.put(map);
					Map mapNormal = map.clone();
					mapNormal.type = MapType.Normal;
					mapNormal.setTexture(assetManager, map.getTextureName() + "#DOT3#");
					maps.put(mapNormal);
				}
				if (effect.specularTexture != null && (map = buildMap(effect, MapType.Specular, effect.specularTexture)) != null)
					maps.put(map);
			}
			else
			{
				result = new MaterialStandard();
			}
			// The name attribute wins over the id; either then passes through
			// ModelReaderSettings.materialName.
			if (param.name != null)
				result.setName(param.name);
			else
				result.setName(param.id);
			result.setName(ModelReaderSettings.materialName(result.getName()));
			materialList.add(result);
			// Storing the result on the MaterialData lets findMaterialIndex locate it in
			// materialList by identity.
			param.material = result;
		}
		
		// Only skin controllers with both a JOINT source and an INV_BIND_MATRIX source whose
		// accessor stride (data.count) is 16 contribute joints.
		final Array<InputPair> skinPairs = new Array<InputPair>();
		for (ControllerData ctrl : controllers)
		{
			if (ctrl.hasSkin())
			{
				final SkinData2 skinData = ctrl.skin;
				SourceRef joint = findInputSource(skinData.vertexInputs, skinData.inputs, InputType.JOINT);
				SourceRef invMatricesSource = findInputSource(skinData.vertexInputs, skinData.inputs, InputType.INV_BIND_MATRIX);
				if (joint != null && invMatricesSource != null && invMatricesSource.data.count == 16)
					skinPairs.add(new InputPair(joint, invMatricesSource));
			}
		}
		skin = buildSkin(skinPairs);
		
		// Controllers are handled first so that a geometry used by a skin or morph is loaded with
		// its weights or targets; the next loop loads the rest, recognised by mesh still being
		// null. A geometry whose loading produced no GeometryData keeps mesh null and is tried
		// again there without a controller.
		for (ControllerData control : controllers)
		{
			MeshData geometry = null;
			if (control.hasSkin())
				geometry = findGeometry(control.skin.id);
			else if (control.hasVertices())
				geometry = findGeometry(control.vertices.id);
			if (geometry != null)
				loadGeometry(geometry, control);
		}
		for (MeshData geometry : geometries)
		{
			if (geometry.mesh == null)
				loadGeometry(geometry, null);
		}
	}
	
	/**
	 * Merges joint names from all skin sources into one joint list with a bind transform each.
	 * Names are first collected into a set to size the arrays; the second pass keeps only the
	 * first occurrence of each name by removing it from the set. Example: A lists [hip, knee] and
	 * B lists [knee, foot]: count is 3, and hip and knee take A's matrices while foot takes B's.
	 */
	private static JointBinding buildSkin(Array<InputPair> inputs)
	{
		final HashSet<String> names = new HashSet<String>();
		for (InputPair pair : inputs)
			for (String key : pair.first.state.stringBuilder.getStrings())
				names.add(key);
		int count = names.size();
		// With no joint names there is no binding, and skin stays null.
		if (count <= 0) return null;
		
		final Joint[] joints = new Joint[count];
		final String[] jointNames = new String[count];
		final HashSet<ElementType2> elementTypes = new HashSet<ElementType2>();
		final float[] matrix = new float[16];
		Mat4x4 invBind = new Mat4x4();
		
		int jointIndex = 0;
		for (InputPair pair : inputs)
		{
			// parseTag stores the accessor's count attribute in data.offset and its stride in
			// data.count, so this is the number of joint names.
			final int jointSize = pair.first.data.offset;
			final String[] jointKeys = pair.first.state.stringBuilder.getStrings();
			final float[] jointMatrix = pair.second.state.floatBuilder.getFloats();
			
			elementTypes.add(pair.first.state.elementType);
			for (int i = 0; i < jointSize; i++)
			{
				if (names.remove(jointKeys[i]))
				{
					// Joint i's inverse bind matrix occupies floats 16*i to 16*i+15; inverting it
					// gives the joint's bind matrix, stored as its key at time 0.
					System.arraycopy(jointMatrix, i * 16, matrix, 0, 16);
					invBind.inverse(toMat4(matrix));
					
					Transform bindTransform = new Transform();
					bindTransform.setMatrix(invBind);
					Joint joint = new Joint(jointKeys[i]);
					joint.keys.insert(0, bindTransform);
					
					joints[jointIndex++] = joint;
					jointNames[jointIndex - 1] = joint.getName();
				}
			}
		}
		// All joint sources must use one array element type (IDREF_array or Name_array), because
		// scene nodes are matched to joints by text looked up with that type.
		if (elementTypes.size() > 1)
			throw new RuntimeException("Unsupported multiple skin controller with different tag");
		
		return new JointBinding(new JointMotion("bind-pose", joints), jointNames, elementTypes.iterator().next());
	}
	
	/**
	 * Turns one MeshData into a Mesh, adding skin weights when the controller is a skin and morph
	 * target vertex data when it is a morph. Returns true and sets geometry.mesh only when at
	 * least one GeometryData was built.
	 */
	private boolean loadGeometry(MeshData geometry, ControllerData controller)
	{
		VertexData vertData = new VertexData();
		FaceStorage faceStorage = readFaces(geometry, vertData);
		HashMap<String, VertexData> morphTargets = null;
		
		if (settings.animated && controller != null &&
			controller.hasSkin() && skin != null)
		{
			SourceRef jointSource = findInputSource(controller.skin.vertexInputs, controller.skin.inputs, InputType.JOINT);
			PolyList primitives;
			
			if ((primitives = controller.skin.primitives) != null &&
				primitives.hasData() &&
				jointSource != null)
			{
				final int polyCount = primitives.count;
				
				// The vertex_weights count must equal the number of vcount entries; otherwise
				// weights are skipped and the mesh is built unskinned.
				if (primitives.indices.getInts().length == polyCount)
				{
					int jointOffset = -1;
					int weightOffset = -1;
					SourceRef weightSource = null;
					// The JOINT and WEIGHT offsets within each v tuple come from the
					// vertex_weights inputs; a later ready input of the same semantic overrides an
					// earlier one.
					for (InputSemantic prim : primitives.inputs)
					{
						SourceRef inputSource = findSourceById(controller.skin.inputs, prim.sourceRef);
						if (inputSource.isReady())
						{
							if (prim.semantic == InputType.JOINT)
								jointOffset = prim.offset;
							else if (prim.semantic == InputType.WEIGHT)
							{
								weightOffset = prim.offset;
								weightSource = inputSource;
							}
						}
					}
					if (jointOffset!= -1 &&
						weightOffset != -1 &&
						weightSource != null)
					{
						String[] strs = jointSource.state.stringBuilder.getStrings();
						int[] ids = new int[strs.length];
						// Controller-local joint indices are remapped by name to indices in the
						// shared binding, so joints from several controllers share one numbering.
						for (int i = 0; i < strs.length; i++)
							ids[i] = skin.indexOfJoint(strs[i]);
						int[] skinIndices = ((IntArrayBuilder) primitives.data).getInts();
						int[] polygonCounts = primitives.indices.getInts();
						int inputCount = primitives.inputs.size();
						float[] weightValues = weightSource.state.floatBuilder.getFloats();
						
						SkinData skinData = new SkinData(polyCount);
						SkinVertex val;
						
						int index = 0;
						// Vertex i has vcount[i] influences in v, each inputCount integers wide.
						// Example: inputCount 2, joint offset 0, weight offset 1, vcount [2, 1], v
						// [0 0 1 1 2 2]: vertex 0 gets joints ids[0] and ids[1] with weights w[0]
						// and w[1], and vertex 1 gets ids[2] with w[2].
						for (int i = 0; i < polygonCounts.length; i++)
						{
							int count = polygonCounts[i];
							val = new SkinVertex(count);
							
							for (int j = 0; j < count; j++)
							{
								val.ids[j] = ids[skinIndices[index + jointOffset]];
								val.weights[j] = weightValues[skinIndices[index + weightOffset]];
								index += inputCount;
							}
							val.weld();
							skinData.skinVertices.set(i, val);
						}
						vertData.skin = skinData;
					}
				}
			}
		}
		if (settings.animated && controller != null && controller.hasVertices())
		{
			Vertices morph = controller.vertices;
			// Each target name is looked up as a geometry and read with the same face reader;
			// unknown ids and targets without positions are left out, and morphTargets stays null
			// if none remain.
			SourceRef morphTargetsSource = findInputSource(morph.params, morph.inputs, InputType.MORPH_TARGET);
			if (morphTargetsSource != null)
			{
				String[] targetNames = morphTargetsSource.state.stringBuilder.getStrings();
				HashMap<String, VertexData> targets = new HashMap<String, VertexData>();
				for (String targetName : targetNames)
				{
					MeshData targetMeshData;
					if ((targetMeshData = findGeometry(targetName)) != null)
					{
						VertexData data = new VertexData();
						readFaces(targetMeshData, data);
						if (data.positions != null)
							targets.put(targetName, data);
					}
				}
				if (!targets.isEmpty())
					morphTargets = targets;
			}
		}
		
		Mesh mesh = new Mesh();
		mesh.name = geometry.name != null ? geometry.name : geometry.id;
		
		LightingMode mode = settings.lighting;
		// Default lighting becomes SmoothAngle when a positive smoothing angle is set and
		// PerVertex otherwise.
		if (mode == LightingMode.Default)
		{
			if (settings.lightingSmoothAngle > 0)
				mode = LightingMode.SmoothAngle;
			else
				mode = LightingMode.PerVertex;
		}
		GeometryIndexed geomGen = new GeometryIndexed(mode, settings.lightingSmoothAngle);
		geomGen.setFaces(faceStorage);
		
		// Normal orientation is fixed only when the source supplied normals and the reader option
		// is on.
		boolean fixBadsidedNormals = vertData.normals != null && settings.options.isReaderDaeFixBadsidedNormals();
		
		Array<GeometryData> geoms = geomGen.buildGeometry(vertData, false, morphTargets == null);
		mesh.getGeometries().addAll(geoms);
		
		if (morphTargets != null)
		{
			// A morph target whose normal count differs from the base mesh's loses its normals
			// before the targets are filled in.
			for (Entry<String, VertexData> morphTarget : morphTargets.entrySet())
			{
				VertexData morphData = morphTarget.getValue();
				if (morphData.normals != null && vertData.normals != null)
					if (vertData.normals.length != morphData.normals.length)
						morphData.normals = null;
			}
			geomGen.fillTargets(mesh, morphTargets);
		}
		if (fixBadsidedNormals)
			GeometryIndexed.fixNormalOrientation(mesh);
		
		boolean result = false;
		
		boolean skinned = vertData.skin != null;
		if (mesh.getNumGeometries() > 0)
		{
			// Each material key read here indexes geometry.primitives, matching the primitive
			// index that readFaces passes to getStorage. It is replaced by that primitive's
			// material symbol in indexNames and reset to -1, and buildMesh resolves the symbol per
			// instance. Example: GeometryData 0 built from primitive 2 with material "matA" gives
			// indexNames{0: "matA"}.
			Array<GeometryData> geoms2 = mesh.getGeometries();
			for (int i = 0; i < geoms2.size(); i++)
			{
				GeometryData geometryData = geoms2.get(i);
				int originalMaterialKey = (Integer) geometryData.getMaterialKey();
				String symbol = geometry.primitives.get(originalMaterialKey).material;
				geometry.indexNames.put(i, symbol);
				geometryData.setMaterialKey(-1);
			}
			geometry.mesh = mesh;
			// triangulated records whether skin weights were attached; buildMeshes reports it
			// through hasAnyTriangulated.
			geometry.triangulated = skinned;
			result = true;
		}
		return result;
	}
	
	/**
	 * Depth-first search for the first instance_geometry whose url, without "#", equals the
	 * geometry id; readFaces uses its instance_material bindings to find which texcoord set feeds
	 * the diffuse texture.
	 */
	private Technique findInstanceGeometry(MeshData geometry, Array<Node> nodes)
	{
		for (Node n : nodes)
		{
			if (n.hasTechniques())
			{
				for (Technique tc : n.techniques)
					if (Objects.equals(stripHash(tc.name), geometry.id))
						return tc;
			}
			Technique tc;
			if ((tc = findInstanceGeometry(geometry, n.children)) != null) return tc;
		}
		return null;
	}
	
	/**
	 * Fills dst with position, texcoord, normal and color arrays and returns face indices grouped
	 * by primitive index. Each attribute array comes from the first ready source seen for it; a
	 * later primitive gets an offset for that attribute only when it references the same source,
	 * otherwise its indices for it are -1.
	 */
	private FaceStorage readFaces(MeshData geometry, VertexData dst)
	{
		String srcPositions = null,
				srcTexcoord1 = null,
				srcTexcoord2 = null,
				srcNormals = null,
				srcColor = null;
		// texcoord set bound to the diffuse texture; the other set becomes the second texcoord
		int mat_tc = 0;
		Technique technique;
		if ((technique = findInstanceGeometry(geometry, rootNodes)) != null)
		{
			// The chain is instance_material target, then material, then effect; the
			// bind_vertex_input whose semantic equals the effect's diffuse texcoord name gives the
			// set. Example: diffuse texcoord "UV0" with bind_vertex_input semantic "UV0" and
			// input_set 1 gives mat_tc 1, so mat_tc_2 is 0.
			outer: for (Accessor axs : technique.accessors)
			{
				MaterialData effect;
				if ((effect = findMaterial(axs.target)) != null)
				{
					Effect material = findEffect(effect.effectUrl);
					if (material != null)
					{
						for (Param param : axs.params)
						{
							if (Objects.equals(material.diffuseTexcoord, param.name))
							{
								mat_tc = param.index;
								break outer;
							}
						}
					}
				}
			}
		}
		// Any mat_tc other than 0 makes set 0 the second texcoord; with mat_tc 0, set 1 is second.
		final int mat_tc_2 = mat_tc == 0 ? 1 : 0;
		
		// Normals are read only when the reader option is on; otherwise offsetNormal stays -1.
		boolean normalIndexing = settings.options.isReaderDaeNormals();
		FaceStorage faceStorage = new FaceStorage();
		
		for (int i = 0; i < geometry.primitives.size(); i++)
		{
			PrimitiveGroup prim;
			if ((prim = geometry.primitives.get(i)).hasData())
			{
				int offsetPosition = -1;
				int offsetTexCoord = -1;
				int offsetTexCoord2 = -1;
				int offsetNormal = -1;
				int offsetColor = -1;
				
				Array<InputSemantic> inputs = new Array<InputSemantic>();
				for (InputSemantic in : prim.inputs)
				{
					// A VERTEX input is replaced by the inputs of the geometry's vertices element;
					// a VERTEX input naming any other id contributes nothing.
					if (in.semantic == InputType.VERTEX)
					{
						String id = stripHash(in.sourceRef);
						if (geometry.vertexSet != null && geometry.vertexSet.id.equals(id))
						{
							inputs.addAll(geometry.vertexSet.inputs);
						}
					}
					else
					{
						inputs.add(in);
					}
				}
				// The primitive index keys the face storage and later serves as the material key.
				final int materialVal_ = i;
				
				for (InputSemantic in : inputs)
				{
					SourceRef source;
					if ((source = findGeometrySource(geometry, in.sourceRef)) != null &&
						source.isReady())
					{
						if (in.semantic == InputType.POSITION)
						{
							if (dst.positions == null)
							{
								dst.positions = toVec3Array(source);
								// A source with a stride the converter rejects yields null and is
								// skipped, leaving the array free for a later source.
								if (dst.positions == null) continue;
								srcPositions = in.sourceRef;
							}
							if (Objects.equals(srcPositions, in.sourceRef))
								offsetPosition = in.offset;
						}
						else if (in.semantic == InputType.TEXCOORD)
						{
							if (in.set == mat_tc)
							{
								if (dst.texCoords == null)
								{
									dst.texCoords = toVec2Array(source);
									if (dst.texCoords == null) continue;
									srcTexcoord1 = in.sourceRef;
								}
								if (Objects.equals(srcTexcoord1, in.sourceRef))
									offsetTexCoord = in.offset;
							}
							else if (in.set == mat_tc_2)
							{
								if (dst.texCoords2 == null)
								{
									dst.texCoords2 = toVec2Array(source);
									if (dst.texCoords2 == null) continue;
									srcTexcoord2 = in.sourceRef;
								}
								if (Objects.equals(srcTexcoord2, in.sourceRef))
									offsetTexCoord2 = in.offset;
							}
						}
						else if (in.semantic == InputType.COLOR)
						{
							if (dst.colors == null)
							{
								dst.colors = toColorArray(source);
								if (dst.colors == null) continue;
								srcColor = in.sourceRef;
							}
							if (Objects.equals(srcColor, in.sourceRef))
								offsetColor = in.offset;
						}
						else if (in.semantic == InputType.NORMAL && normalIndexing)
						{
							if (dst.normals == null)
							{
								dst.normals = toVec3Array(source);
								if (dst.normals == null) continue;
								srcNormals = in.sourceRef;
							}
							if (Objects.equals(srcNormals, in.sourceRef))
								offsetNormal = in.offset;
						}
					}
				}
				
				// A primitive without a usable position input produces no faces.
				if (offsetPosition != -1)
				{
					ArrayBuilder data;
					if ((data = prim.data) instanceof IntArrayBuilder)
					{
						int[] indices = ((IntArrayBuilder) data).getInts();
						// Each vertex tuple is stride integers wide, with stride taken from
						// countUniqueVertices.
						int stride = prim.countUniqueVertices();
						
						FacesIndexed faces = faceStorage.getStorage(materialVal_);
						if (prim.indices != null)
						{
							int[] polygonCounts = prim.indices.getInts();
							// For polylist data runIndex advances by stride times the polygon's
							// vertex count. Example: vcount [3, 4] with stride 2: the first
							// polygon reads indices 0 to 5 and the second starts at 6.
							for (int w = 0, runIndex = 0; w < polygonCounts.length; runIndex += stride * polygonCounts[w++])
							{
								int vertexCount = polygonCounts[w];
								VertexIndexed.Array vertices2 = new VertexIndexed.Array(vertexCount);
								
								for (int u = 0; u < vertexCount; u++)
								{
									final int base = runIndex + u * stride;
									
									final int cp = indices[base + offsetPosition];
									final int ct = offsetTexCoord != -1 ? indices[base + offsetTexCoord] : -1;
									final int ct2 = offsetTexCoord2 != -1 ? indices[base + offsetTexCoord2] : -1;
									final int cn = offsetNormal != -1 ? indices[base + offsetNormal] : -1;
									final int cc = offsetColor != -1 ? indices[base + offsetColor] : -1;
									
									// The position index is passed twice; the last argument also
									// receives cp.
									vertices2.addVertex(cp, ct, ct2, cn, cc, cp);
								}
								faces.storePolygon(0, vertices2, dst.positions);
							}
						}
						else
						{
							// Without vcount the data is read as prim.count triangles of three
							// tuples each, so count 2 with stride 3 consumes 18 integers.
							int index = 0;
							for (int o = 0; o < prim.count; o++)
							{
								for (int y = 0; y < 3; y++)
								{
									final int cp = indices[index + offsetPosition];
									faces.setDefaultSmoothGroups(true);
									faces.addVertex(cp,
													offsetTexCoord != -1 ? indices[index + offsetTexCoord] : -1,
													offsetTexCoord2 != -1 ? indices[index + offsetTexCoord2] : -1,
													offsetNormal != -1 ? indices[index + offsetNormal] : -1,
													offsetColor != -1 ? indices[index + offsetColor] : -1,
													cp);
									index += stride;
								}
							}
						}
					}
					else if (data instanceof IntMatrixArrayBuilder)
					{
						int[][] indices = ((IntMatrixArrayBuilder) data).getRows();
						// For polygons each p row is one polygon, and its tuples are as wide as
						// the number of inputs.
						int stride = prim.inputs.size();
						
						FacesIndexed faces = faceStorage.getStorage(materialVal_, indices.length);
						for (int[] verticeIndices : indices)
						{
							int totalCount = verticeIndices.length;
							int polygonCount;
							
							// Despite its name, polygonCount is the number of vertices in the row.
							polygonCount = totalCount / stride;
							// fan triangulation of each polygon
							for (int indexPolm = 0, indexTrig = 0; indexTrig < (polygonCount - 2); indexTrig++)
							{
								// Triangle k uses vertices 0, k+1 and k+2 of the row: a 5-vertex
								// row gives (0,1,2), (0,2,3) and (0,3,4), and a row with fewer
								// than 3 vertices gives nothing.
								int b1 = (indexPolm + 0 * stride),
									b2 = (indexPolm + (indexTrig + 1) * stride),
									b3 = (indexPolm + (indexTrig + 2) * stride);
								faces.addVertex(
										verticeIndices[b1 + offsetPosition],
										offsetTexCoord != -1 ? verticeIndices[b1 + offsetTexCoord] : -1,
										offsetTexCoord2 != -1 ? verticeIndices[b1 + offsetTexCoord2] : -1,
										offsetNormal != -1 ? verticeIndices[b1 + offsetNormal] : -1,
										offsetColor != -1 ? verticeIndices[b1 + offsetColor] : -1,
										verticeIndices[b1 + offsetPosition]);
								faces.addVertex(
										verticeIndices[b2 + offsetPosition],
										offsetTexCoord != -1 ? verticeIndices[b2 + offsetTexCoord] : -1,
										offsetTexCoord2 != -1 ? verticeIndices[b2 + offsetTexCoord2] : -1,
										offsetNormal != -1 ? verticeIndices[b2 + offsetNormal] : -1,
										offsetColor != -1 ? verticeIndices[b2 + offsetColor] : -1,
										verticeIndices[b2 + offsetPosition]);
								faces.addVertex(
										verticeIndices[b3 + offsetPosition],
										offsetTexCoord != -1 ? verticeIndices[b3 + offsetTexCoord] : -1,
										offsetTexCoord2 != -1 ? verticeIndices[b3 + offsetTexCoord2] : -1,
										offsetNormal != -1 ? verticeIndices[b3 + offsetNormal] : -1,
										offsetColor != -1 ? verticeIndices[b3 + offsetColor] : -1,
										verticeIndices[b3 + offsetPosition]);
							}
							
						}
					}
				}
			}
		}
		return faceStorage;
	}
	
	/**
	 * Unused materials are removed first so they do not affect the count. Materials with
	 * transparency exactly 0 and those with values other than 0 and 1 are counted; if both counts
	 * are zero, every remaining material has transparency exactly 1.0 (or there are none), and all
	 * are flipped, so 1.0 becomes 0.0.
	 */
	public static final void fixTransparency(Model model)
	{
		Utils.removeUnusedMaterials(model);
		
		int transparentMaterials = 0;
		int colors = 0;
		for (int i = 0; i < model.getNumMaterials(); i++)
		{
			float transparency = model.getMaterial(i).getSurfaceDefault().getTransparency();
			if (transparency == 0.0f)
				transparentMaterials++;
			else if (transparency != 1.0f)
				colors++;
		}
		if (transparentMaterials + colors == 0)
		{
			Log.println("Fix transparency");
			for (int i = 0; i < model.getNumMaterials(); i++)
			{
				final SurfaceStandard surface = model.getMaterial(i).getSurfaceDefault();
				surface.setTransparency(1.0f - surface.getTransparency());
			}
		}
	}
	
	/**
	 * Multiplies the matrix with all vertex data of the mesh and its children.
	 * The first transform key of a mesh is baked into the matrix.
	 * 
	 * @param sharedData
	 *            VertexData objects that are shared across multiple meshes;
	 *            these are cloned before being transformed. Build it with
	 *            {@link #collectSharedVertexData(Mesh, HashSet, HashSet)}.
	 */
	public static final void transformMeshVertices(Mesh mesh, Mat4x4 mat, HashSet<VertexData> sharedData)
	{
		Mat4x4 newMatrix = new Mat4x4();
		newMatrix.set(mat);
		
		KeyFrame<Transform> transforms = mesh.getTransforms();
		// The mesh's first key is folded into the matrix and all its keys are cleared, so children
		// receive the combined matrix.
		if (transforms != null && transforms.size() > 0)
		{
			Transform boneTransform = transforms.getValueAt(0);
			mesh.setTransforms(null);
			Transform.multiply(newMatrix, newMatrix, boneTransform);
		}
		
		Array<GeometryData> gs = mesh.getGeometries();
		for (int g = 0; g < gs.size(); g++)
		{
			GeometryData gd = gs.get(g);
			
			VertexData vData = gd.getVertices();
			// Shared vertex data is cloned and the geometry replaced through gd.with, so other
			// meshes using the same data do not receive this mesh's matrix.
			boolean copy = sharedData.contains(vData);
			if (copy) vData = vData.clone();
			
			if (vData.multiply(newMatrix))
				gd.onVerticesChanged(true);
			
			if (copy)
				gs.set(g, gd.with(vData));
		}
		Array<Mesh> ms = mesh.getChilds();
		for (int i = 0; i < ms.size(); i++)
			transformMeshVertices(ms.get(i), newMatrix, sharedData);
	}
	/**
	 * Walks the mesh tree; VertexData already present in vAll goes into shared, everything else
	 * into vAll.
	 */
	public static final void collectSharedVertexData(Mesh mesh, HashSet<VertexData> shared, HashSet<VertexData> vAll)
	{
		Array<GeometryData> gs = mesh.getGeometries();
		for (int g = 0; g < gs.size(); g++)
		{
			GeometryData gd = gs.get(g);
			VertexData vData = gd.getVertices();
			if (vAll.contains(vData)) shared.add(vData);
			else vAll.add(vData);
		}
		Array<Mesh> ms = mesh.getChilds();
		for (int i = 0; i < ms.size(); i++)
			collectSharedVertexData(ms.get(i), shared, vAll);
	}
	
	/**
	 * Requires skin to be non-null, so parseEnd must have found joints, and buildMeshes must have
	 * run with animation on, since only it fills skin.restPose and skin.frames. Sets the skeleton
	 * and bind pose; when animated, a duplicate motion receives the gathered keys and is added as
	 * an animation lasting to the latest key.
	 */
	public final HashMap<Integer, Integer> buildSkeletonAnimations(Model model)
	{
		final JointMotion baseMotion = skin.motion;
		final Skeleton skeleton = new Skeleton(baseMotion);
		model.skeleton = skeleton;
		model.addAnimationBindPose();
		
		if (settings.animated)
		{
			final int jointCount = skin.jointCount;
			final JointMotion motion = baseMotion.duplicateHierarchy(settings.getDefaultSkinAnimName());
			
			float globalDuration = 0;
			boolean missingPose = false;
			for (int i = 0; i < jointCount; i++)
			{
				Joint joint = motion.joints[i];
				
				Transform defaultPose = skin.restPose[i];
				
				KeyFrame<Transform> frames = skin.frames[i];
				if (frames != null && frames.size() > 0)
				{
					// Animated joints copy every key; unanimated joints get their rest pose at
					// time 0; a joint with neither sets missingPose, and then no animation is
					// added.
					for (KeyData<Transform> key : frames)
					{
						Transform value = key.value.clone();
						joint.keys.insert(key.time, value);
					}
				}
				else if (defaultPose != null)
				{
					Transform value = defaultPose.clone();
					joint.keys.insert(0, value);
				}
				else
				{
					missingPose = true;
				}
				globalDuration = MathFunc.max(globalDuration, joint.keys.getEndTime());
			}
			
			// For each root joint, the scene nodes between it and its nearest joint ancestor are
			// not joints, so their transforms are multiplied into the root's keys and that
			// ancestor becomes its parent in both motions.
			if (!missingPose)
			{
				JointMotion source = motion;
				JointMotion dest = baseMotion;
				Array<Joint> rootJoints = new Array<Joint>();
				for (int i = 0; i < source.joints.length; i++)
				{
					Joint joint;
					if ((joint = source.joints[i]).getParent() < 0)
						rootJoints.add(joint);
				}
				for (int i = 0; i < rootJoints.size(); i++)
				{
					Joint source_root = rootJoints.get(i);
					Array<Node> nodePath = new Array<Node>();
					// findNodePath appends the matching node first and its ancestors after it, so
					// entry 0 is the joint's own node, removed next, and the rest ascend from the
					// nearest ancestor.
					findNodePath(rootNodes, source_root.getName(), nodePath);
					
					if (!nodePath.isEmpty())
					{
						nodePath.remove(0);
						
						int parent = -1;
						int upTo = -1;
						for (int j = 0; j < nodePath.size(); j++)
						{
							Node node = nodePath.get(j);
							Joint p;
							if ((p = source.getJoint(node.getAnyText(skin.elementType))) != null)
							{
								parent = source.indexOf(p);
								upTo = j;
								break;
							}
						}
						// With no joint ancestor every ancestor's transform is applied and the
						// joint stays a root.
						if (parent != -1)
						{
							dest.getJoint(source_root.getName()).setParent(parent);
							source_root.setParent(parent);
						}
						else
						{
							upTo = nodePath.size();
						}
						// apply the transforms of the non-joint nodes between the root joint and its parent joint
						for (int j = 0; j < upTo; j++)
						{
							Node node = nodePath.get(j);
							
							KeyFrame<Transform> nodeAnimFrames;
							Transform nodeTransform;
							// Animated ancestors contribute their frames, static ones a single
							// transform and identity ones nothing; the throwaway float[1] discards
							// the duration.
							if ((nodeAnimFrames = buildAnimationFrames(new float[1], node)) != null)
							{
								KeyFrameTransform.multiply(source_root.keys, nodeAnimFrames, source_root.keys);
							}
							else if ((nodeTransform = buildNonIdentityTransform(node)) != null)
							{
								KeyFrameTransform.multiply(source_root.keys, nodeTransform, false);
							}
						}
					}
				}
				Animation anim = new Animation();
				anim.end = globalDuration;
				model.addAnimation(anim, motion);
			}
		}
		
		// Sorting, conversion to relative keys and bind matrices follow the parent changes made
		// above.
		HashMap<Integer, Integer> jointNames = skeleton.sort();
		
		baseMotion.absoluteToRelative();
		skeleton.makeBindPoseMatrices();
		return jointNames;
	}
	/**
	 * Returns the first joint node whose text for the skin's element type equals jointId; path
	 * receives that node and then each ancestor on the way back up. Example: root A containing B
	 * containing joint J gives path [J, B, A].
	 */
	private final Node findNodePath(Array<Node> nodes, String jointId, Array<Node> path)
	{
		for (Node src : nodes)
		{
			if (src.isJoint() && src.getAnyText(skin.elementType).equals(jointId))
			{
				path.add(src);
				return src;
			}
			Node found;
			if ((found = findNodePath(src.children, jointId, path)) != null)
			{
				path.add(src);
				return found;
			}
		}
		return null;
	}
	
	/**
	 * Recursively turns nodes into meshes appended to meshes. globalDuration and
	 * hasAnyTriangulated are one-element out values, and skinMatrices receives the non-identity
	 * bind shape matrices of skinned meshes. When animated with a skin, nodes matching a joint
	 * also record that joint's parent, rest pose and frames.
	 */
	public final void buildMeshes(Array<Mesh> meshes, Node parent, Array<Node> nodes, float[] globalDuration, boolean[] hasAnyTriangulated, HashMap<Mesh, Mat4x4> skinMatrices)
	{
		for (Node node : nodes)
		{
			// stays null when the node's controller or its geometry can't be resolved
			Array<Mesh> nm = new Array<Mesh>();
			collect:
			{
				if (node.hasTechniques())
				{
					// Each instance_geometry becomes its own mesh; geometries that were never
					// loaded are skipped.
					for (Technique tn : node.techniques)
					{
						MeshData data = findGeometry(tn.name);
						if (data == null) continue;
						Mesh mesh = buildMesh(node, data, tn.accessors);
						if (mesh == null) continue;
						nm.add(mesh);
					}
				}
				else if (node.technique != null)
				{
					ControllerData controller;
					if ((controller = findController(node.technique.name)) == null)
					{
						nm = null;
						break collect;
					}
					MeshData data = null;
					// A skin's source may name a geometry directly or a morph controller whose
					// source is the geometry.
					if (controller.hasSkin())
					{
						if ((data = findGeometry(controller.skin.id)) == null)
						{
							ControllerData controller2;
							if ((controller2 = findController(controller.skin.id)) != null &&
								controller2.hasVertices())
							{
								data = findGeometry(controller2.vertices.id);
							}
						}
					}
					else if (controller.hasVertices())
					{
						data = findGeometry(controller.vertices.id);
					}
					if (data == null)
					{
						nm = null;
						break collect;
					}
					
					Mesh mesh;
					if ((mesh = buildMesh(node, data, node.technique.accessors)) != null)
					{
						nm.add(mesh);
						
						if (controller.hasSkin())
						{
							// The bind_shape_matrix floats are read through toMat4, transposed
							// like every other matrix.
							float[] bind_matrix = controller.skin.weightValues == null ? null : controller.skin.weightValues.getFloats();
							Mat4x4 matrix4 = bind_matrix == null ? null : toMat4(bind_matrix);
							Transform bindTransform = new Transform();
							bindTransform.setMatrix(matrix4);
							
							if (!bindTransform.isIdentity())
								skinMatrices.put(mesh, matrix4);
						}
						if (data.triangulated)
							hasAnyTriangulated[0] = true;
					}
				}
				if (settings.animated && skin != null)
				{
					// When the node lacks text of the exact kind, fallback text is used and the
					// match counts as a guess; a guess sets the parent only if none is set and the
					// pose only if none is recorded, so exact matches win.
					boolean guess = false;
					String key;
					if ((key = node.getText(skin.elementType)) == null)
					{
						key = node.getTextFallback(skin.elementType);
						guess = true;
					}
					
					int jointIndex;
					if ((jointIndex = skin.indexOfJoint(key)) >= 0)
					{
						node.isJoint();
						int parentIndex;
						if (parent != null)
						{
							String parentKey = parent.getTextFallback(skin.elementType);
							parentIndex = skin.indexOfJoint(parentKey);
						}
						else
						{
							parentIndex = -1;
						}
						
						JointMotion motion = skin.motion;
						if (!guess || motion.joints[jointIndex].getParent() == -1)
							motion.joints[jointIndex].setParent(parentIndex);
						
						// buildAnimationFrames writes sampled key values into the node's values,
						// so tn is built from the values as parsed.
						Transform tn = buildNonIdentityTransform(node);
						KeyFrame<Transform> frames = buildAnimationFrames(globalDuration, node);
						if (!guess || skin.restPose[jointIndex] == null && skin.frames[jointIndex] == null)
						{
							skin.restPose[jointIndex] = tn != null ? tn : new Transform(); // an identity pose is a pose too
							skin.frames[jointIndex] = frames;
						}
					}
				}
			}
			
			Mesh mesh;
			final boolean root;
			// A node with exactly one mesh uses it directly; otherwise a group mesh named by sid
			// or id holds the node's meshes, and a node whose controller could not be resolved and
			// that has no children or instance_node is skipped.
			if (nm != null && nm.size() == 1)
			{
				root = false;
				mesh = nm.get(0);
			}
			else
			{
				root = true;
				if (nm == null && node.children.isEmpty() && !node.hasAnnotation())
					continue;
				mesh = new Mesh();
				mesh.name = node.getSidOrId();
				if (nm != null)
					for (Mesh mesh2 : nm)
						mesh.addChild(mesh2);
			}
			
			Transform transform = buildNonIdentityTransform(node);
			KeyFrame<Transform> nodeAnimFrames;
			// The node's keys are its animation frames, or a single key at time 0 from a
			// non-identity static transform, or null.
			if ((nodeAnimFrames = buildAnimationFrames(globalDuration, node)) == null && transform != null)
			{
				nodeAnimFrames = new KeyFrame<Transform>();
				nodeAnimFrames.insert(0, transform);
			}
			
			mesh.setTransforms(nodeAnimFrames);
			
			Array<Mesh> childs = mesh.getChilds();
			buildMeshes(childs, node, node.children, globalDuration, hasAnyTriangulated, skinMatrices);
			
			// The library node named by instance_node, without "#", is built as an extra child
			// under this node's mesh.
			if (node.hasAnnotation())
			{
				String nodeId = stripHash(node.annotation.value);
				Node libNode = null;
				for (Node src : libraryNodes)
				{
					if (nodeId.equals(src.id))
					{
						libNode = src;
						break;
					}
				}
				if (libNode != null)
				{
					Array<Node> libNodes = new Array<Node>(1);
					libNodes.add(libNode);
					buildMeshes(childs, node, libNodes, globalDuration, hasAnyTriangulated, skinMatrices);
				}
			}
			// A group mesh is kept only if it ended up with children, so an empty transform node
			// without descendants is dropped.
			if (!root || mesh.getNumChilds() > 0)
				meshes.add(mesh);
		}
	}
	
	/**
	 * Makes a per-instance copy of the geometry's mesh with fresh GeometryData around the same
	 * face data, so material keys can differ per instance. Keys are resolved through the
	 * instance's instance_material symbols first, then, for keys still -1, by treating the symbol
	 * as a material id; unresolved keys stay -1.
	 */
	private Mesh buildMesh(Node node, MeshData geometry, Array<Accessor> accessors)
	{
		Mesh original;
		if ((original = geometry.mesh) == null)
			return null;
		
		Mesh mesh = original.duplicate(false, false, false);
		mesh.setChilds(mesh.getChilds().clone());
		{
			Array<GeometryData> geoms = mesh.setGeometries(null);
			for (GeometryData g : geoms)
			{
				mesh.addGeometry(new GeometryData(g.getFaceData(), g.getMaterialKey()));
			}
		}
		mesh.name = node.getSidOrId();
		
		Array<GeometryData> geoms = mesh.getGeometries();
		for (int i = 0; i < geoms.size(); i++)
		{
			GeometryData geometryData = geoms.get(i);
			
			String symbol;
			if ((symbol = geometry.indexNames.get(i)) != null)
			{
				for (Accessor axs : accessors)
				{
					if (symbol.equals(axs.name))
					{
						int index = findMaterialIndex(axs.target);
						geometryData.setMaterialKey(index);
						break;
					}
				}
			}
		}
		for (int i = 0; i < geoms.size(); i++)
		{
			GeometryData geometryData = geoms.get(i);
			String symbol;
			if ((symbol = geometry.indexNames.get(i)) != null)
			{
				if ((int)geometryData.getMaterialKey() == -1)
					geometryData.setMaterialKey(findMaterialIndex(symbol));
			}
		}
		return mesh;
	}
	
	/**
	 * Samples every channel aimed at this node at the union of all their key times and builds one
	 * Transform per time. Returns null when animation is off or no channel matches; otherwise
	 * raises globalDuration[0] to the last time.
	 */
	private KeyFrame<Transform> buildAnimationFrames(float[] globalDuration, Node node)
	{
		if (!settings.animated) return null;
		TreeSet<Float> times = new TreeSet<Float>();
		for (Library anim : animations)
		{
			for (FileUri channel : anim.files)
			{
				// The channel target's directory part is compared with the node id, its file name
				// part selects the node value and its extension the component.
				if (channel.getDirectory().equals(node.id))
				{
					AnimationSampler smp = findSampler(anim, channel);
					if (smp != null)
					{
						SourceRef input = findSourceById(anim.sources, smp.input.sourceRef);
						SourceRef output = findSourceById(anim.sources, smp.output.sourceRef);
						if (input != null && output != null)
						{
							float[] ff = input.state.floatBuilder.getFloats();
							for (int i = 0, cnt = ff.length; i < cnt; i++)
								times.add(ff[i]);
						}
					}
				}
			}
		}
		if (times.isEmpty())
			return null;
		globalDuration[0] = MathFunc.max(globalDuration[0], times.last());
		
		KeyFrame<Transform> result = new KeyFrame<Transform>(times.size());
		for (float time : times)
		{
			for (Library anim : animations)
			{
				for (FileUri channel : anim.files)
				{
					if (channel.getDirectory().equals(node.id))
					{
						AnimationSampler smp = findSampler(anim, channel);
						if (smp != null)
						{
							SourceRef input = findSourceById(anim.sources, smp.input.sourceRef);
							SourceRef output = findSourceById(anim.sources, smp.output.sourceRef);
							InputValues values;
							if (input != null && output != null && (values = node.findValue(channel.getFileName())) != null)
							{
								float[] floats = output.state.floatBuilder.getFloats();
								// stride is the output accessor's stride, for example 1 for a
								// single angle or 16 for a matrix.
								int stride = output.data.count;
								
								int index;
								// A time missing from a channel takes the key at the insertion
								// point, clamped to the last key. Example: keys [0, 1, 2]: time
								// 1.5 gives -3 from binarySearch and so index 2; time 3 gives
								// insertion point 3, clamped to 2.
								if ((index = Arrays.binarySearch(input.state.floatBuilder.getFloats(), time)) < 0)
									index = MathFunc.clamp(-index - 1, 0, input.state.floatBuilder.getFloats().length - 1);
								
								final AxisType field = AxisType.parse(channel.getExtension());
								switch (field)
								{
								case X:
									values.values[0] = floats[index * stride];
									break;
								case Y:
									values.values[1] = floats[index * stride];
									break;
								case Z:
									values.values[2] = floats[index * stride];
									break;
								case ANGLE:
									values.values[3] = floats[index * stride];
									break;
								// ALL copies the smaller of stride and the value length, such as
								// 16 floats into a matrix value.
								case ALL:
									float[] values2 = values.values;
									for (int i = 0, min = MathFunc.min(stride, values2.length); i < min; i++)
										values2[i] = floats[index * stride + i];
									break;
								default:
									Log.println("Unknown field: " + field + " [" + channel.getExtension() + "]");
									break;
								}
							}
						}
					}
				}
			}
			// The node's values now hold this time's samples; buildTransform snapshots them, and
			// the node keeps the last time's values afterwards.
			result.insert(time, buildTransform(node));
		}
		return result;
	}
	
	/**
	 * Returning null instead of an identity transform lets callers skip storing keys.
	 */
	private static final Transform buildNonIdentityTransform(Node node)
	{
		Transform tn = buildTransform(node);
		if (!tn.isIdentity())
			return tn;
		return null;
	}
	
	/**
	 * A URL fragment such as "#geom1" becomes "geom1"; ids without a leading "#" are unchanged.
	 */
	private static String stripHash(String id)
	{
		if (id.startsWith("#"))
		{
			id = id.substring(1);
		}
		return id;
	}

	private static SourceRef findGeometrySource(MeshData geometry, String id)
	{
		return findSourceById(geometry.sources, id);
	}

	private static SourceRef findSourceById(Array<SourceRef> skinSource, String source)
	{
		String id = stripHash(source);
		for (int i = 0; i < skinSource.size(); i++)
		{
			SourceRef ref = skinSource.get(i);
			if (ref.sourceId.equals(id))
				return ref;
		}
		return null;
	}

	/**
	 * Returns the first input of channelType whose source is found in skinSources and is ready.
	 */
	private static SourceRef findInputSource(Array<InputSemantic> inputs, Array<SourceRef> skinSources, InputType channelType)
	{
		for (InputSemantic in : inputs)
		{
			SourceRef ref;
			if ((ref = findSourceById(skinSources, in.sourceRef)).isReady() &&
				in.semantic == channelType)
				return ref;
		}
		return null;
	}

	/**
	 * Samplers are matched by the channel's source without "#"; samplers lacking an id, input or
	 * output never match.
	 */
	private static AnimationSampler findSampler(Library anim, FileUri url)
	{
		String sampler_id = stripHash(url.name);
		for (AnimationSampler smp : anim.samplers)
		{
			if (smp.id != null && smp.input != null && smp.output != null
				)
			{
				if (smp.id.equals(sampler_id))
					return smp;
			}
		}
		return null;
	}

	/**
	 * Element count comes from data.offset and stride from data.count. Stride 2 pads z with 0,
	 * stride 3 copies the floats directly, and other strides return null. Example: stride 2 with
	 * floats [1, 2, 3, 4] gives (1,2,0) and (3,4,0).
	 */
	private static Vec3Array toVec3Array(SourceRef ref)
	{
		float[] floatArray = ref.state.floatBuilder.getFloats();
		int count = ref.data.offset;
		Vec3 v = new Vec3();
		switch (ref.data.count)
		{
		case 2:
			Vec3Array result = new Vec3Array(count);
			for (int i = 0; i < count; i++)
			{
				result.set(i, v.set(floatArray[2*i], floatArray[2*i+1], 0));
			}
			return result;
		case 3:
			result = new Vec3Array(count);
			result.setElements(floatArray);
			return result;
		}
		return null;
	}
	/**
	 * Count is the larger of the accessor count and floats divided by stride; stride 3 drops the
	 * third component, so (0.5, 0.25, 0) becomes (0.5, 0.25).
	 */
	private static Vec2Array toVec2Array(SourceRef ref)
	{
		float[] floatArray = ref.state.floatBuilder.getFloats();
		int count = MathFunc.max(ref.data.offset, floatArray.length / ref.data.count);
		Vec2 v = new Vec2();
		switch (ref.data.count)
		{
		case 2:
			Vec2Array result = new Vec2Array(count);
			result.setElements(floatArray);
			return result;
		case 3:
			result = new Vec2Array(count);
			for (int i = 0; i < count; i++)
			{
				result.set(i, v.set(floatArray[3*i], floatArray[3*i+1]));
			}
			return result;
		}
		return null;
	}

	/**
	 * Colors are stored as four bytes per entry; three-component colors get alpha from 1.0,
	 * four-component colors keep their own.
	 */
	private static VecByteArray toColorArray(SourceRef ref)
	{
		float[] floatArray = ref.state.floatBuilder.getFloats();
		int count = MathFunc.max(ref.data.offset, floatArray.length / ref.data.count);
		
		VecByteArray result = new VecByteArray(4, count);
		
		final int eleCount;
		switch (eleCount = ref.data.count)
		{
		case 3:
		case 4:
			byte[] buffer = new byte[4];
			buffer[3] = Color4.floatToByte(1.0f);
			for (int i = 0; i < count; i++)
			{
				buffer[0] = Color4.floatToByte(floatArray[eleCount*i]);
				buffer[1] = Color4.floatToByte(floatArray[eleCount*i+1]);
				buffer[2] = Color4.floatToByte(floatArray[eleCount*i+2]);
				if (eleCount == 4)
					buffer[3] = Color4.floatToByte(floatArray[eleCount*i+3]);
				result.set(i, buffer);
			}
			return result;
		}
		return null;
	}
	
	private Effect findEffect(String url)
	{
		String effect_id = stripHash(url);
		for (int j = 0; j < effects.size(); j++)
		{
			Effect eff = effects.get(j);
			if (eff.id.equals(effect_id))
				return eff;
		}
		return null;
	}
	
	private MaterialData findMaterial(String url)
	{
		String material_id = stripHash(url);
		for (int j = 0; j < materials.size(); j++)
		{
			MaterialData mat = materials.get(j);
			if (mat.id.equals(material_id))
				return mat;
		}
		return null;
	}
	
	/**
	 * Only the %20 and %5C escapes are decoded, into a space and a forward slash.
	 */
	private Map buildMap(Effect effect, MapType type, String name)
	{
		String result;
		if ((result = findTexturePath(effect, name)) != null)
		{
			result = result.replace("%20", " ").replace("%5C", "/");
			Map map = new Map(type);
			map.setTexture(assetManager, resolveTexturePath(result));
			return map;
		}
		return null;
	}
	private final String resolveTexturePath(String path)
	{
		if (flattenTexturePaths)
		{
			String prepend = settings.prependTexturePath;
			prepend = Stream.appendsSeparator(prepend);
			prepend += path;
			prepend = new Stream(prepend).flattenRelativePath('/').getPath();
			return prepend;
		}
		return settings.textureName(path);
	}
	/**
	 * Follows newparam references by sid until one holds a surface texture. Example: diffuse
	 * "tex-sampler" names a param whose sampler source is "tex-surface", whose init_from is
	 * "img1", so the image with id img1 supplies its init_from path; a texture matching no image
	 * is returned as is.
	 */
	private String findTexturePath(Effect effect, String key)
	{
		String result = null;
		
		// follows sampler -> surface -> image references of the effect
		TextureBinding imgue = findEffectParam(effect, key);
		while(imgue != null)
		{
			if (imgue.texture != null)
			{
				NamedRef ref;
				if ((ref = findImage(imgue.texture)) != null)
					result = ref.name;
				else
					result = imgue.texture;
				break;
			}
			else if (imgue.texcoord != null)
			{
				imgue = findEffectParam(effect, imgue.texcoord);
			}
			else
			{
				break;
			}
		}
		
		// As a fallback, the key itself is tried as an image id.
		if (result == null)
		{
			for (NamedRef ref : images)
			{
				if (ref.id != null && ref.id.equals(key))
				{
					if ((result = ref.name) != null)
						break;
				}
			}
		}
		return result;
	}
	
	private static TextureBinding findEffectParam(Effect effect, String key)
	{
		for (TextureBinding tx : effect.textures)
			if (tx.id.equals(key))
				return tx;
		return null;
	}
	
	private NamedRef findImage(String key)
	{
		for (NamedRef ref : images)
			if (ref.id.equals(key))
				return ref;
		return null;
	}
	
	private MeshData findGeometry(String geometry_id)
	{
		String url = stripHash(geometry_id);
		for (MeshData md : geometries)
			if (url.equals(md.id))
				return md;
		return null;
	}
	
	private ControllerData findController(String url)
	{
		String url_id = stripHash(url);
		for (ControllerData dt : controllers)
			if (dt.id.equals(url_id))
				return dt;
		return null;
	}
	
	/**
	 * Returns the position in materialList of the material with this id, found by identity with
	 * the object parseEnd stored on its MaterialData.
	 */
	private int findMaterialIndex(String url)
	{
		if (materialList != null)
		{
			String id = stripHash(url);
			for (MaterialData material : materials)
			{
				if (id.equals(material.id))
				{
					for (int i = 0; i < materialList.size(); i++)
						if (materialList.get(i) == material.material)
							return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * resolveTexturePathAsFilename is stored as flattenTexturePaths.
	 */
	public ColladaReader2(ModelReaderSettings settings, AssetManager assetManager, boolean resolveTexturePathAsFilename)
	{
		this.settings = settings;
		this.assetManager = assetManager;
		this.flattenTexturePaths = resolveTexturePathAsFilename;
	}
	/**
	 * Closes what parseTag opened: array builders of the enclosing record are flushed and nodes
	 * popped. getTagAt(1) is the enclosing element, so value arrays flush only inside source.
	 */
	@Override
	public final void parseTagEnd(Enum tag1, TagAttributes attributes) 
	{
		switch ((COLLADA.ElementType2)tag1)
		{
		case float_array:
		case IDREF_array:
		case Name_array:
			{
				SourceRef source = currentSource();
				ElementState state = source.state;
				switch ((COLLADA.ElementType2)attributes.getTagAt(1))
				{
				case source:
					switch ((COLLADA.ElementType2)tag1)
					{
					case float_array:
						state.floatBuilder.flush();
						break;
					case IDREF_array:
					case Name_array:
						state.stringBuilder.flush();
						break;
					}
					break;
				}
				break;
			}
		// vcount is flushed for the current polylist or the current controller's vertex_weights.
		case vcount:
			switch ((COLLADA.ElementType2)attributes.getTagAt(1))
			{
			case polylist:
				{
					PrimitiveSet primitives = (PrimitiveSet) currentPrimitives();
					if (primitives.indices != null)
						primitives.indices.flush();
				}
				break;
			case vertex_weights:
				{
					PolyList primitives = currentController().skin.primitives;
					if (primitives.indices != null)
						primitives.indices.flush();
				}
				break;
			}
			break;
		case p:
		case v:
			switch ((COLLADA.ElementType2)attributes.getTagAt(1))
			{
			case polygons:
			case polylist:
			case triangles:
				{
					PrimitiveGroup primitives = currentPrimitives();
					if (primitives.data != null)
						primitives.data.flush();
				}
				break;
			case vertex_weights:
				{
					PolyList primitives = currentController().skin.primitives;
					if (primitives.data != null)
						primitives.data.flush();
				}
			}
			break;
		case bind_shape_matrix:
			currentController().skin.weightValues.flush();
			break;
		// Popping pairs with the push in parseTag and keeps currentNode on the innermost open
		// node.
		case node:
			nodeStack.pop();
			break;
		}
	}
	/**
	 * Receives element text. Numeric and name arrays are fed untrimmed to their builders and
	 * completed in parseTagEnd; single values are decoded and stored on the current effect, node,
	 * image or newparam.
	 */
	@Override
	public final void parseTagContains(Enum tag, TagContains contains) 
	{
		switch ((COLLADA.ElementType2)tag)
		{
		case float_array:
			switch ((COLLADA.ElementType2)contains.getAttributes().getTagAt(1))
			{
			case source:
				{
					ElementState state = currentSource().state;
					final String text = contains.decodeStringNoTrim();
					state.floatBuilder.feed(text);
				}
				break;
			}
			break;
		case IDREF_array:
		case Name_array:
			switch ((COLLADA.ElementType2)contains.getAttributes().getTagAt(1))
			{
			case source:
				{
					ElementState state = currentSource().state;
					final String text = contains.decodeStringNoTrim();
					state.stringBuilder.feed(text);
				}
				break;
			}
			break;
		case init_from:
			switch ((COLLADA.ElementType2)contains.getAttributes().getTagAt(1))
			{
			case image:
				{
					final String text = contains.decodeString();
					if (text != null)
						images.get(images.size() - 1).name = text;
				}
				break;
			case surface:
				{
					final String text = contains.decodeString();
					if (text != null)
						currentEffectParam().texture = text;
				}
				break;
			}
			break;
		case source:
			switch ((COLLADA.ElementType2)contains.getAttributes().getTagAt(1))
			{
			case sampler2D:
				{
					final String text = contains.decodeString();
					if (text != null)
						currentEffectParam().texcoord = text;
				}
				break;
			}
			break;
		// The flag compares the lowercased text against two tool names.
		case authoring_tool:
			{
				String text = contains.decodeString();
				if (text != null)
				{
					text = text.toLowerCase();
					googleOrSketchupAuthored = text.contains("google") || text.contains("sketchup");
				}
			}
			break;
		case vcount:
			switch ((COLLADA.ElementType2)contains.getAttributes().getTagAt(1))
			{
			case polylist:
				{
					PrimitiveSet primitives = (PrimitiveSet) currentPrimitives();
					final String text = contains.decodeStringNoTrim();
					primitives.indices.feed(text);
				}
				break;
			case vertex_weights:
				{
					PolyList primitives = currentController().skin.primitives;
					final String text = contains.decodeStringNoTrim();
					primitives.indices.feed(text);
				}
			}
			break;
		case p:
		case v:
			switch ((COLLADA.ElementType2)contains.getAttributes().getTagAt(1))
			{
			case triangles:
			case polylist:
			case polygons:
				{
					PrimitiveGroup primitives = currentPrimitives();
					final String text = contains.decodeStringNoTrim();
					primitives.data.feed(text);
				}
				break;
			case vertex_weights:
				{
					PolyList primitives = currentController().skin.primitives;
					final String text = contains.decodeStringNoTrim();
					primitives.data.feed(text);
				}
			}
			break;
		case bind_shape_matrix:
			{
				ControllerData cnt = currentController();
				final String text = contains.decodeStringNoTrim();
				cnt.skin.weightValues.feed(text);
			}
			break;
		// Shininess is set directly on the surface; transparency is kept on the effect for
		// parseEnd.
		case Float:
			switch ((COLLADA.ElementType2)contains.getAttributes().getTagAt(1))
			{
			case shininess:
				{
					final Float value = contains.decodeFloat();
					if (value != null)
						currentEffect().material.getSurfaceDefault().setShininess(value.floatValue());
				}
				break;
			case transparency:
				{
					final Float val = contains.decodeFloat();
					if (val != null)
						currentEffect().transparency = val;
				}
				break;
			}
			break;
		case color:
			switch ((COLLADA.ElementType2)contains.getAttributes().getTagAt(1))
			{
			case diffuse:
				{
					final float[] val = contains.decodeFloatArray(3);
					if (val != null)
						currentEffect().material.getSurfaceDefault().diffuse.set(val[0], val[1], val[2]);
				}
				break;
			// The transparent color is stored as a Color4 for the opacity used in parseEnd.
			case transparent:
				{
					final float[] val = contains.decodeFloatArray(4);
					if (val != null)
					{
						Effect effect = currentEffect();
						effect.transparent = new Color4();
						effect.transparent.set(val);
					}
				}
				break;
			case ambient:
				{
					final float[] val = contains.decodeFloatArray(3);
					if (val != null)
						currentEffect().material.getSurfaceDefault().ambient.set(val[0], val[1], val[2]);
				}
				break;
			case specular:
				{
					final float[] val = contains.decodeFloatArray(3);
					if (val != null)
						currentEffect().material.getSurfaceDefault().specular.set(val[0], val[1], val[2]);
				}
				break;
			case emission:
				{
					final float[] val = contains.decodeFloatArray(3);
					if (val != null)
						currentEffect().material.getSurfaceDefault().emission.set(val[0], val[1], val[2]);
				}
				break;
			}
			break;
		// Transform elements are stored on the current node in document order with their enum
		// ordinal; buildTransform relies on both.
		case translate:
		case scale:
			{
				final float[] val = contains.decodeFloatArray(3);
				if (val != null)
					currentNode().addValue(((COLLADA.ElementType2) tag).ordinal(), val);
			}
			break;
		case rotate:
			{
				final float[] val = contains.decodeFloatArray(4);
				if (val != null)
					currentNode().addValue(((COLLADA.ElementType2) tag).ordinal(), val);
			}
			break;
		case matrix:
			{
				final float[] val = contains.decodeFloatArray(16);
				if (val != null)
					currentNode().addValue(((COLLADA.ElementType2) tag).ordinal(), val);
			}
			break;
		}
	}
	/**
	 * Opens records. Each new record is appended to its list or attached to a record found through
	 * the current* helpers, with the enclosing element (getTagAt(1)) deciding the owner.
	 */
	@Override
	public final void parseTag(Enum tag, TagAttributes attributes) 
	{
		switch ((COLLADA.ElementType2)tag)
		{
		case float_array:
		case IDREF_array:
		case Name_array:
			{
				ElementState state = new ElementState((COLLADA.ElementType2) tag);
				
				attributes.getAttribValueAsString(AttributeName.id);
				// The count attribute, when present, sizes the builder.
				Integer length = parseIntOrNull(attributes.getAttribValueAsString(AttributeName.count));
				if (length != null)
					state.depth = length.intValue();
				
				// The state is attached to the latest source, but a builder is created only when
				// the array sits inside source.
				currentSource().state = state;
				
				switch ((ElementType2)attributes.getTagAt(1))
				{
				case source:
					switch ((ElementType2)tag)
					{
					case float_array:
						if (state.floatBuilder == null)
							state.floatBuilder = new FloatArrayBuilder(state.depth);
						state.floatBuilder.startRow();
						break;
					case IDREF_array:
					case Name_array:
						if (state.stringBuilder == null)
							state.stringBuilder = new StringArrayBuilder(state.depth);
						state.stringBuilder.startRow();
						break;
					}
					break;
				}
				
			}
			break;
		case source:
			{
				SourceRef source = new SourceRef();
				source.sourceId = attributes.getAttribValueAsString(AttributeName.id);
				sources.add(source);
				// Besides the global list, the source joins its owner: an animation, a mesh, a
				// skin or a morph.
				switch ((ElementType2)attributes.getTagAt(1))
				{
				case animation:
					currentAnimation().sources.add(source);
					break;
				case mesh:
					currentGeometry().sources.add(source);
					break;
				case skin:
					currentController().skin.inputs.add(source);
					break;
				case morph:
					currentController().vertices.inputs.add(source);
					break;
				}
			}
			break;
		// A node may hold several instance_geometry entries, each appended as a Technique.
		case instance_geometry:
			{
				Technique instance = new Technique();
				instance.name = attributes.getAttribValueAsString(AttributeName.url);
				currentNode().techniques.add(instance);
			}
			break;
		// A node holds one instance_controller; a later one replaces it.
		case instance_controller:
			{
				Technique instance = new Technique();
				instance.name = attributes.getAttribValueAsString(AttributeName.url);
				currentNode().technique = instance;
			}
			break;
		case image:
			{
				NamedRef namedRef = new NamedRef();
				namedRef.id = attributes.getAttribValueAsString(AttributeName.id);
				images.add(namedRef);
			}
			break;
		case material:
			{
				MaterialData old = new MaterialData();
				old.id = attributes.getAttribValueAsString(AttributeName.id);
				old.name = attributes.getAttribValueAsString(AttributeName.name);
				materials.add(old);
			}
			break;
		case instance_effect:
			// instance_effect belongs to the latest material.
			materials.get(materials.size() - 1).effectUrl = attributes.getAttribValueAsString(AttributeName.url);
			break;
		case effect:
			{
				Effect img = new Effect();
				img.id = attributes.getAttribValueAsString(AttributeName.id);
				effects.add(img);
			}
			break;
		case newparam:
			{
				TextureBinding efe = new TextureBinding();
				// The sid keys the TextureBinding that findEffectParam matches.
				efe.id = attributes.getAttribValueAsString(AttributeName.sid);
				currentEffect().textures.add(efe);
			}
			break;
		case vertices:
			{
				InputSet vertices = new InputSet();
				vertices.id = attributes.getAttribValueAsString(AttributeName.id);
				currentGeometry().vertexSet = vertices;
			}
			break;
		case geometry:
			{
				MeshData geometry = new MeshData();
				geometry.id = attributes.getAttribValueAsString(AttributeName.id);
				geometry.name = attributes.getAttribValueAsString(AttributeName.name);
				geometries.add(geometry);
			}
			break;
		case polygons:
		case triangles:
			{
				PrimitiveGroup primitives;
				// polygons become a PolygonSet and triangles a TriangleSet; count is the number of
				// polygons or triangles.
				if ((COLLADA.ElementType2)tag == ElementType2.polygons)
					primitives = new PolygonSet();
				else
					primitives = new TriangleSet();
				primitives.material = attributes.getAttribValueAsString(AttributeName.material);
				Integer count = parseIntOrNull(attributes.getAttribValueAsString(AttributeName.count));
				if (count != null)
					primitives.count = count;
				currentGeometry().primitives.add(primitives);
			}
			break;
		case polylist:
			{
				PrimitiveSet primitives = new PrimitiveSet();
				primitives.material = attributes.getAttribValueAsString(AttributeName.material);
				Integer count = parseIntOrNull(attributes.getAttribValueAsString(AttributeName.count));
				if (count != null)
					primitives.count = count;
				currentGeometry().primitives.add(primitives);
			}
			break;
		// Diffuse also records its texcoord name, which readFaces matches against
		// bind_vertex_input semantics.
		case texture:
			{
				String texture = attributes.getAttribValueAsString(AttributeName.texture);
				String uv = attributes.getAttribValueAsString(AttributeName.texcoord);
				if (texture != null)
				{
					switch ((ElementType2)attributes.getTagAt(1))
					{
					case specular:
						currentEffect().specularTexture = texture;
						break;
					case bump:
						currentEffect().bumpTexture = texture;
						break;
					case diffuse:
						{
							Effect material = currentEffect();
							material.diffuseTexture = texture;
							material.diffuseTexcoord = uv;
						}
						break;
					}
				}
			}
			break;
		case param:
			switch ((ElementType2)attributes.getTagAt(1))
			{
			case accessor:
				{
					// One Polygon is added per accessor param.
					Array<Polygon> polygonsList = currentSource().data.polygons;
					attributes.getAttribValueAsString(AttributeName.name);
					attributes.getAttribValueAsString(AttributeName.type);
					polygonsList.add(new Polygon());
				}
				break;
			}
			break;
		case input:
			{
				InputSemantic in = new InputSemantic();
				in.semantic = InputType.parse(attributes.getAttribValueAsString(AttributeName.semantic));
				in.sourceRef = attributes.getAttribValueAsString(AttributeName.source);
				Integer value = parseIntOrNull(attributes.getAttribValueAsString(AttributeName.offset));
				if (value != null)
					in.offset = value;
				value = parseIntOrNull(attributes.getAttribValueAsString(AttributeName.set));
				if (value != null)
					in.set = value;
				
				// Inputs are routed by their enclosing element: sampler input and output, mesh
				// vertices, primitives, skin joints, morph targets or vertex weights.
				switch ((ElementType2)attributes.getTagAt(1))
				{
				case sampler:
					if (in.semantic == InputType.INPUT)
						currentSampler().input = in;
					else if (in.semantic == InputType.OUTPUT)
						currentSampler().output = in;
					break;
				case vertices:
					currentGeometry().vertexSet.inputs.add(in);
					break;
				case polygons:
				case polylist:
				case triangles:
					currentPrimitives().inputs.add(in);
					break;
				case joints:
					currentController().skin.vertexInputs.add(in);
					break;
				case targets:
					currentController().vertices.params.add(in);
					break;
				case vertex_weights:
					currentController().skin.primitives.inputs.add(in);
					break;
				}
			}
			break;
		case animation:
			{
				Library anim = new Library();
				animations.add(anim);
			}
			break;
		case sampler:
			switch ((ElementType2)attributes.getTagAt(1))
			{
			case animation:
				{
					AnimationSampler smp = new AnimationSampler();
					smp.id = attributes.getAttribValueAsString(AttributeName.id);
					currentAnimation().samplers.add(smp);
				}
				break;
			}
			break;
		case channel:
			{
				// The channel's source names a sampler and its target the node value being
				// animated.
				FileUri chan = new FileUri();
				chan.name = attributes.getAttribValueAsString(AttributeName.source);
				chan.uri = attributes.getAttribValueAsString(AttributeName.target);
				currentAnimation().files.add(chan);
			}
			break;
		case controller:
			{
				ControllerData controller = new ControllerData();
				controller.id = attributes.getAttribValueAsString(AttributeName.id);
				controllers.add(controller);
			}
			break;
		case skin:
			{
				SkinData2 skin = new SkinData2();
				// The skin's source is a geometry id or the id of a morph controller.
				skin.id = attributes.getAttribValueAsString(AttributeName.source);
				currentController().skin = skin;
			}
			break;
		case morph:
			{
				Vertices vertices = new Vertices();
				vertices.id = attributes.getAttribValueAsString(AttributeName.source);
				currentController().vertices = vertices;
			}
			break;
		case vertex_weights:
			{
				PolyList weights = new PolyList();
				weights.count = parseIntOrNull(attributes.getAttribValueAsString(AttributeName.count));
				currentController().skin.primitives = weights;
			}
			break;
		case bind_shape_matrix:
			{
				ControllerData cnt = currentController();
				if (cnt.skin.weightValues == null)
					cnt.skin.weightValues = new FloatArrayBuilder(16);
				cnt.skin.weightValues.startRow();
			}
			break;
		// The accessor's count goes to data.offset and its stride to data.count, defaulting to 1;
		// every converter here reads them that way.
		case accessor:
			{
				SourceRef source = currentSource();
				source.data = new PrimitiveData();
				attributes.getAttribValueAsString(AttributeName.source);
				
				Integer offset = parseIntOrNull(attributes.getAttribValueAsString(AttributeName.count));
				if (offset != null)
					source.data.offset = offset;
				Integer count = parseIntOrNull(attributes.getAttribValueAsString(AttributeName.stride));
				if (count != null)
					source.data.count = count;
				else
					source.data.count = 1;
			}
			break;
		case p:
			{
				// Each p starts a new row after build() prepares the group's data.
				PrimitiveGroup group = currentPrimitives();
				group.build();
				if (group.data != null)
					group.data.startRow();
			}
			break;
		case v:
			{
				final PolyList pl = currentController().skin.primitives;
				pl.build();
				if (pl.data != null)
					pl.data.startRow();
			}
			break;
		case vcount:
			switch ((ElementType2)attributes.getTagAt(1))
			{
			case polylist:
				{
					PrimitiveSet plCurr = (PrimitiveSet) currentPrimitives();
					if (plCurr.indices == null)
						plCurr.indices = new IntArrayBuilder(plCurr.count);
					plCurr.indices.startRow();
				}
				break;
			case vertex_weights:
				{
					PolyList primitives = currentController().skin.primitives;
					if (primitives.indices == null)
						primitives.indices = new IntArrayBuilder(primitives.count);
					primitives.indices.startRow();
				}
				break;
			}
			break;
		case node:
			{
				Node node = new Node();
				node.id = attributes.getAttribValueAsString(AttributeName.id);
				node.name = attributes.getAttribValueAsString(AttributeName.name);
				node.sid = attributes.getAttribValueAsString(AttributeName.sid);
				node.type = attributes.getAttribValueAsString(AttributeName.type);
				// Nested nodes become children of the open node; top-level nodes under
				// library_nodes go to libraryNodes and all others to rootNodes.
				if (!nodeStack.isEmpty())
					nodeStack.peek().children.add(node);
				else
				{
					switch ((ElementType2)attributes.getTagAt(1))
					{
					case library_nodes:
						libraryNodes.add(node);
						break;
					default:
						rootNodes.add(node);
						break;
					}
				}
				nodeStack.push(node);
			}
			break;
		case instance_node:
			{
				Annotation instance = new Annotation();
				instance.value = attributes.getAttribValueAsString(AttributeName.url);
				currentNode().annotation = instance;
			}
			break;
		case instance_material:
			{
				Accessor instance = new Accessor();
				instance.name = attributes.getAttribValueAsString(AttributeName.symbol);
				instance.target = attributes.getAttribValueAsString(AttributeName.target);
				// getTagAt(3) is three levels up, the instance element around bind_material and
				// technique_common.
				switch (((ElementType2)(attributes.getTagAt(3))))
				{
				case instance_geometry:
					currentNode().lastTechnique().accessors.add(instance);
					break;
				case instance_controller:
					currentNode().technique.accessors.add(instance);
					break;
				}
			}
			break;
		case bind_vertex_input:
			{
				Accessor last_inst = null;
				// bind_vertex_input sits one level deeper than instance_material, so the instance
				// element is four levels up.
				switch (((ElementType2)(attributes.getTagAt(4))))
				{
				case instance_geometry:
					last_inst = currentNode().lastTechnique().lastAccessor();
					break;
				case instance_controller:
					last_inst = currentNode().technique.lastAccessor();
					break;
				}
				if (last_inst != null)
				{
					Param param = new Param();
					param.name = attributes.getAttribValueAsString(AttributeName.semantic);
					InputType.parse(attributes.getAttribValueAsString(AttributeName.input_semantic));
					param.index = ParserUtils.parseInt(attributes.getAttribValueAsString(AttributeName.input_set));
					last_inst.params.add(param);
				}
			}
			break;
		case translate:
		case rotate:
		case scale:
		case matrix:
			// The transform element's sid is saved on the node before its values arrive.
			currentNode().pendingTarget = attributes.getAttribValueAsString(AttributeName.sid);
			break;
		case transparent:
			{
				final String value;
				// The opaque attribute maps to modes 1 to 4; any other value leaves opaqueMode
				// unchanged.
				if ((value = attributes.getAttribValueAsString(AttributeName.opaque)) != null)
				{
					Effect effect = currentEffect();
					if (value.equals("A_ONE"))
						effect.opaqueMode = 1;
					else if (value.equals("RGB_ZERO"))
						effect.opaqueMode = 2;
					else if (value.equals("A_ZERO"))
						effect.opaqueMode = 3;
					else if (value.equals("RGB_ONE"))
						effect.opaqueMode = 4;
				}
			}
			break;
		}
	}
	@Override
	public final Enum getTag(String str)
	{
		// Maps element names to ElementType2 values for the callbacks above.
		return ElementType2.parse(str);
	}
}
