/*
 * Holds the parsed layers and tag strings of a LightWave object and turns them into meshes,
 * materials and, when a scene motion is given, a skeleton and animation. toModel first collects
 * clips and surfaces from all layers into materials, then builds the skeleton, because that
 * reorders the scene bones whose indices buildSkin and the joint keys use. Next it builds one mesh
 * per layer through buildGeometries, which expands polygons into indexed vertices with per-point
 * and per-corner attributes. A second pass links meshes by parent layer, and last the animation is
 * attached.
 */
package app.engine;

import com.ixledex.animation.Animation;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.VertexIndexed;
import com.ixledex.util.Array;

import java.util.HashMap;

/** The content of a LightWave object FORM (LWO2): its layers, surfaces, clips and tags, and its conversion into a model. */
public final class LwoFormReader {

	public final String name;
	/**
	 * Filled by the loader before toModel runs; toModel only reads it.
	 */
	public final Array<LwoLoader.LayerNode> layers = new Array<LwoLoader.LayerNode>();
	/** The tag strings; polygon SURF tags index them. */
	public Array<String> tags;

	public LwoFormReader(String name) {
		this.name = name;
	}

	/**
	 * Adds one mesh per layer with points (children of their parent layer's mesh), the surfaces
	 * as materials, and with a scene motion the object transforms and the bone skeleton.
	 * @param motion The scene the object is animated in, or null. */
	public final void toModel(LwsScene.Motion motion, Model model, ModelReaderSettings settings) {
		// -- surfaces and clips, which may hang on any layer
		final HashMap<String, Integer> materialByName = new HashMap<String, Integer>();
		// Keyed by material index; only surfaces with a positive value get an entry.
		final HashMap<Integer, Float> smoothAngles = new HashMap<Integer, Float>();
		final HashMap<Integer, String> clips = new HashMap<Integer, String>();
		// All clips are gathered first so a texture can refer to a clip stored on any layer.
		for (LwoLoader.LayerNode layer : layers)
			for (LwoLoader.NamedIndex clip : layer.clips)
				clips.put(clip.index, clip.name);
		for (LwoLoader.LayerNode layer : layers)
			for (LwoLoader.Surface2 surface : layer.surfaces) {
				MaterialStandard material = surface.material;
				material.setName(ModelReaderSettings.materialName(material.getName()));
				for (LwoLoader.TextureLayer texture : surface.layers) {
					String file = clips.get(texture.index);
					// A texture layer is skipped if its clip index has no file or it carries no
					// map.
					if (file == null || texture.texture == null) continue;
					Map map = texture.texture;
					// Backslashes become slashes so getName yields the file name from
					// Windows-style paths.
					map.setTexture(model.assets, settings.textureName(new Stream(file.replace('\\', '/')).getName()));
					material.getSurfaceDefault().getMapList().put(map);
				}
				// Read before addMaterial, so it is the new material's index.
				int index = model.getNumMaterials();
				model.addMaterial(material);
				materialByName.put(material.getName(), index);
				// the smoothing angle (SMAN) of the surface, in radians
				if (surface.transparency > 0) smoothAngles.put(index, surface.transparency);
			}

		LightingMode lighting = settings.lighting;
		if (lighting == LightingMode.Default) lighting = LightingMode.SmoothAngle;

		LwsScene.LwsObject sceneObject = null;
		// The scene object is matched by the FORM's name; a null name is looked up as "".
		if (motion != null) sceneObject = motion.scene.findObject(name == null ? "" : name);
		// Built before any mesh so the reordered bone list is the one buildSkin and the joint keys
		// index.
		Skeleton skeleton = sceneObject != null && !sceneObject.bones.isEmpty() ? buildSkeleton(model, sceneObject) : null;

		// -- one mesh per layer; the layer number is kept in parentIndex, its parent in refIndex
		final HashMap<Integer, Mesh> meshByLayer = new HashMap<Integer, Mesh>();
		// All meshes are built before any is linked, so a layer may name a parent layer that comes
		// after it.
		for (LwoLoader.LayerNode layer : layers) {
			if (layer.meshData == null || layer.meshData.positions == null) continue;
			Mesh mesh = new Mesh();
			mesh.name = layer.name != null && !layer.name.isEmpty() ? layer.name : name;
			buildGeometries(layer, mesh, materialByName, smoothAngles, lighting, settings, sceneObject);
			// A later layer with the same number replaces the earlier one in the map.
			meshByLayer.put(layer.parentIndex, mesh);
			if (sceneObject != null) {
				LwsScene.LwsObject layerObject = findLayerObject(motion.scene, layer.parentIndex);
				// Gets the scene object for this layer, or the scene's first object when none
				// matches.
				if (layerObject != null && layerObject.bakedFrames != null) mesh.setTransforms(layerObject.bakedFrames);
			}
		}
		for (LwoLoader.LayerNode layer : layers) {
			Mesh mesh = meshByLayer.get(layer.parentIndex);
			if (mesh == null) continue;
			Mesh parent = layer.refIndex >= 0 ? meshByLayer.get(layer.refIndex) : null;
			// A missing parent or a layer naming itself makes the mesh a top-level one.
			if (parent != null && parent != mesh)
				parent.addChild(mesh);
			else
				model.getMeshes().add(mesh);
		}

		if (motion != null && settings.animated) {
			LwsScene.Scene2 scene = motion.scene;
			// Frame numbers are turned into seconds, with 30 fps when the scene gives none: frames
			// 0–60 at 30 fps span 0 s to 2 s.
			float fps = scene.framesPerSecond > 0 ? scene.framesPerSecond : 30;
			Animation animation = new Animation();
			animation.name = settings.getDefaultSkinAnimName();
			animation.start = scene.firstFrame / fps;
			animation.end = scene.lastFrame / fps;
			if (skeleton != null) {
				JointMotion jointMotion = skeleton.getBindPose().duplicateHierarchy(animation.name);
				for (int i = 0; i < sceneObject.bones.size(); i++) {
					LwsScene.Bone bone = sceneObject.bones.get(i);
					// Joint i matches bone i because buildSkeleton put the bones in joint order;
					// baked frames are preferred to the raw sampled keys.
					jointMotion.joints[i].keys = bone.bakedFrames != null ? bone.bakedFrames : bone.sourceFrames;
				}
				model.addAnimation(animation, jointMotion);
			} else {
				model.addAnimation(animation);
			}
			model.getAnimationContext().setAnimation(animation);
		}
	}

	private static LwsScene.LwsObject findLayerObject(LwsScene.Scene2 scene, int layer) {
		for (LwsScene.LwsObject object : scene.objects)
			if (object.objectIndex == layer) return object;
		// Without a match the first scene object stands in, so a single-object scene animates
		// every layer; null only for an empty scene.
		return scene.objects.isEmpty() ? null : scene.objects.get(0);
	}

	/** The bind pose is the rest transform of each bone, relative to its parent bone. */
	private static Skeleton buildSkeleton(Model model, LwsScene.LwsObject object) {
		Joint[] joints = new Joint[object.bones.size()];
		for (int i = 0; i < joints.length; i++) {
			LwsScene.Bone bone = object.bones.get(i);
			Joint joint = new Joint(bone.name);
			joint.setParent(bone.parentIndex);
			// The bind pose is a single key at time 0 holding a copy of the rest transform.
			joint.keys.insert(0f, bone.rest.restTransform.clone());
			joints[i] = joint;
		}
		Skeleton skeleton = new Skeleton(new JointMotion(JointMotion.BIND_POSE, joints));
		model.skeleton = skeleton;
		model.addAnimationBindPose();
		// The map goes from old joint index to new; with null the order is kept.
		HashMap<Integer, Integer> order = skeleton.sort();
		if (order != null) {
			// keep the bones in the order of the joints
			LwsScene.Bone[] sorted = new LwsScene.Bone[joints.length];
			for (int i = 0; i < joints.length; i++)
				sorted[order.get(i)] = object.bones.get(i);
			for (int i = 0; i < joints.length; i++)
				object.bones.set(i, sorted[i]);
		}
		// Runs after the reorder, on the final joint order.
		skeleton.makeBindPoseMatrices();
		return skeleton;
	}

	private void buildGeometries(LwoLoader.LayerNode layer, Mesh mesh, HashMap<String, Integer> materialByName, HashMap<Integer, Float> smoothAngles,
			LightingMode lighting, ModelReaderSettings settings, LwsScene.LwsObject sceneObject) {
		final LwoLoader.MeshData data = layer.meshData;
		final Vec3Array positions = data.positions.data;
		final int numPoints = positions.length;

		// texture coordinates: the per point map, then the per polygon corner entries after it
		final LwoLoader.NamedData<Vec2Array> uvMap = data.uvCoords.isEmpty() ? null : data.uvCoords.get(0);
		final LwoLoader.ValueMap<Vec2> uvCorners = layer.maps == null || layer.maps.uvMaps.isEmpty() ? null : layer.maps.uvMaps.get(0);
		final Array<Vec2> cornerUvs = new Array<Vec2>();
		final LwoLoader.ValueMap<Color4> colorCorners = layer.maps == null ? null : layer.maps.colorMap;
		// These bytes are copied as four per point into the vertex colors below.
		final VecByteArray pointColors = data.boneWeights == null ? null : data.boneWeights.data;
		final Array<Color4> cornerColors = new Array<Color4>();

		final SkinData skin = sceneObject == null ? null : buildSkin(data, numPoints, sceneObject);
		final GeometryIndexed.FaceStorage storage = new GeometryIndexed.FaceStorage();
		for (java.util.Map.Entry<Integer, Float> angle : smoothAngles.entrySet())
			storage.setSmoothAngle(angle.getKey(), angle.getValue());
		// One key object is reused for every corner-map lookup by calling set() on it.
		final LwoLoader.PairKey key = new LwoLoader.PairKey(0, 0);
		final VertexIndexed.Array polygon = new VertexIndexed.Array();
		// Counts every polygon across all groups, skipped ones too, so it matches the polygon
		// numbering the corner maps are keyed by.
		int polygonIndex = 0;
		for (LwoLoader.PolygonGroup group : layer.geometry) {
			HashMap<Integer, Integer> surfaceOf = new HashMap<Integer, Integer>();
			HashMap<Integer, Integer> smoothOf = new HashMap<Integer, Integer>();
			for (LwoLoader.PolygonSet set : group.sets)
				for (LwoLoader.IndexPair pair : set.pairs)
					if (set.kind == LwoLoader.PolygonTagKind.SURF) surfaceOf.put(pair.first, pair.second);
					else if (set.kind == LwoLoader.PolygonTagKind.SMGP) smoothOf.put(pair.first, pair.second);
			for (int f = 0; f < group.faces.size(); f++, polygonIndex++) {
				LwoLoader.Face2 face = group.faces.get(f);
				// Only FACE polygons with three or more points become geometry; the index still
				// advances.
				if (group.type != LwoLoader.PolygonType.FACE || face.vertexIndices.length < 3) continue;
				for (int point : face.vertexIndices) {
					// Out-of-range point indices are dropped from the polygon.
					if (point < 0 || point >= numPoints) continue;
					int uv = -1, color = -1;
					Vec2 cornerUv = uvCorners == null ? null : uvCorners.values.get(key.set(polygonIndex, point));
					if (cornerUv != null) {
						// Corner entries go after the per-point ones: with 100 points, the third
						// corner UV gets index 102.
						uv = numPoints + cornerUvs.size();
						cornerUvs.add(cornerUv);
					} else if (uvMap != null) {
						uv = point;
					}
					Color4 cornerColor = colorCorners == null ? null : colorCorners.values.get(key.set(polygonIndex, point));
					if (cornerColor != null) {
						color = numPoints + cornerColors.size();
						cornerColors.add(cornerColor);
					} else if (pointColors != null) {
						color = point;
					}
					// The skin index is the point index, since buildSkin makes one skin vertex per
					// point.
					polygon.addVertex(point, uv, -1, -1, color, skin != null ? point : -1);
				}
				Integer tag = surfaceOf.get(f);
				Integer material = tag != null && tags != null && tag < tags.size() ? materialByName.get(ModelReaderSettings.materialName(tags.get(tag))) : null;
				Integer smoothGroup = smoothOf.get(f);
				// Polygons without a smoothing group share group 1.
				long smooth = smoothGroup == null ? 1 : storage.addSmoothGroup(smoothGroup);
				// Polygons with no tag or an unknown surface go to storage -1.
				storage.getStorage(material == null ? -1 : material).storePolygon(smooth, polygon, positions);
			}
		}

		VertexData vertices = new VertexData();
		vertices.positions = positions;
		if (uvMap != null || !cornerUvs.isEmpty()) {
			// Sized for all per-point entries plus every corner entry recorded above.
			vertices.texCoords = new Vec2Array(numPoints + cornerUvs.size());
			Vec2 uv = new Vec2();
			if (uvMap != null)
				for (int i = 0; i < numPoints; i++)
					vertices.texCoords.set(i, uvMap.data.get(i, uv));
			for (int i = 0; i < cornerUvs.size(); i++)
				vertices.texCoords.set(numPoints + i, cornerUvs.get(i));
		}
		if (pointColors != null || !cornerColors.isEmpty()) {
			vertices.colors = new VecByteArray(4, numPoints + cornerColors.size());
			byte[] raw = vertices.colors.raw();
			if (pointColors != null) System.arraycopy(pointColors.raw(), 0, raw, 0, numPoints * 4);
			for (int i = 0; i < cornerColors.size(); i++) {
				Color4 c = cornerColors.get(i);
				// Four bytes per entry: with 100 points, corner color 2 starts at byte (100 + 2) ×
				// 4 = 408.
				int o = (numPoints + i) * 4;
				raw[o] = Color4.floatToByte(c.r);
				raw[o + 1] = Color4.floatToByte(c.g);
				raw[o + 2] = Color4.floatToByte(c.b);
				raw[o + 3] = Color4.floatToByte(c.a);
			}
		}
		vertices.skin = skin;
		GeometryIndexed indexed = new GeometryIndexed(lighting, settings.lightingSmoothAngle);
		indexed.setFaces(storage);
		for (com.ixledex.model.GeometryData geometry : indexed.buildGeometry(vertices, false))
			mesh.addGeometry(geometry);
	}

	/** @return The weights of the bones' weight maps for each point, or null if no bone has a weight map here. */
	private static SkinData buildSkin(LwoLoader.MeshData data, int numPoints, LwsScene.LwsObject object) {
		// Each point's list holds {bone index, weight} pairs.
		Array<Array<float[]>> influences = new Array<Array<float[]>>(numPoints);
		for (int i = 0; i < numPoints; i++)
			influences.add(new Array<float[]>(2));
		boolean any = false;
		// Bone index b matches the joint order because buildSkeleton reordered the bones first.
		for (int b = 0; b < object.bones.size(); b++) {
			String mapName = object.bones.get(b).weightMapName;
			if (mapName == null) continue;
			// Every weight channel with the bone's map name adds to it; only weights above zero
			// are kept.
			for (LwoLoader.NamedData<Float[]> channel : data.weightChannels) {
				if (!mapName.equals(channel.name)) continue;
				for (int i = 0; i < numPoints && i < channel.data.length; i++)
					if (channel.data[i] != null && channel.data[i] > 0) {
						influences.get(i).add(new float[] { b, channel.data[i] });
						any = true;
					}
			}
		}
		if (!any) return null;
		SkinData skin = new SkinData(numPoints);
		for (int i = 0; i < numPoints; i++) {
			Array<float[]> list = influences.get(i);
			// A point with no weights still gets a skin vertex, with zero entries.
			SkinVertex vertex = new SkinVertex(list.size());
			for (int k = 0; k < list.size(); k++) {
				vertex.ids[k] = (int) list.get(k)[0];
				vertex.weights[k] = list.get(k)[1];
			}
			vertex.weld();
			skin.skinVertices.set(i, vertex);
		}
		return skin;
	}
}
