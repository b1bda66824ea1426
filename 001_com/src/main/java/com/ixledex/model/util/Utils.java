package com.ixledex.model.util;

import com.ixledex.animation.Animation;
import com.ixledex.camera.IViewable;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphTargets;
import com.ixledex.model.Motion;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureLoader;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/** Queries and edits over the tree of a model. */
public final class Utils {

	/** A reference point of a bounding box. */
	public enum BoxPosition {
		Center, BottomCenter
	}

	private Utils() {
	}

	// -----------------------------------------------------//
	// SECTION: lookups
	// -----------------------------------------------------//

	/** @return The model or descendant of that name, or null. */
	public static final Model getModel(Model model, String name) {
		for (Model m : listModels(model))
			if (name.equals(m.name)) return m;
		return null;
	}

	/** @return The first mesh of that name at the level of detail, in the model and its descendants, or null. */
	public static final Mesh getMesh(Model model, String name, int lod) {
		for (Model m : listModels(model))
			for (Mesh mesh : listMeshes(m, lod, false))
				if (name.equals(mesh.name)) return mesh;
		return null;
	}

	/** @return The index of the material of that name, or -1. */
	public static final int getMaterialIndex(Model model, String name) {
		for (int i = 0; i < model.getNumMaterials(); i++)
			if (name.equals(model.getMaterial(i).getName())) return i;
		return -1;
	}

	/** @return The number of vertices at the level of detail, in the model and its descendants. */
	public static final int getNumTotalVertices(Model model, int lod) {
		int count = 0;
		for (Model m : listModels(model))
			for (GeometryData geometry : listGeometryDatas(listMeshes(m, lod, false)))
				count += geometry.getVertices().getNumVertices();
		return count;
	}

	/** @return The model and all its descendants. */
	public static final Array<Model> listModels(Model model) {
		Array<Model> result = new Array<Model>();
		result.add(model);
		for (int i = 0; i < result.size(); i++)
			result.addAll(result.get(i).getChilds());
		return result;
	}

	/**
	 * @param lod The level of detail, -1 for all.
	 * @param withChildModels also the meshes of the descendant models
	 * @return Every mesh of the mesh trees. */
	public static final HashSet<Mesh> listMeshes(Model model, int lod, boolean withChildModels) {
		HashSet<Mesh> result = new LinkedHashSet<Mesh>();
		Array<Mesh> pending = new Array<Mesh>();
		for (Model m : withChildModels ? listModels(model) : Array.of(model)) {
			if (lod < 0) {
				for (int l = 0; l < m.getNumLodLevels(); l++)
					pending.addAll(m.getMeshes(l));
			} else {
				pending.addAll(m.getMeshes(lod));
			}
		}
		while (!pending.isEmpty()) {
			Mesh mesh = pending.removeLast();
			if (result.add(mesh)) pending.addAll(mesh.getChilds());
		}
		return result;
	}

	/** @return The meshes with a geometry using the material. */
	public static final HashSet<Mesh> listMeshesUsing(HashSet<Mesh> meshes, MaterialStandard material) {
		HashSet<Mesh> result = new LinkedHashSet<Mesh>();
		for (Mesh mesh : meshes)
			for (GeometryData geometry : mesh.getGeometries())
				if (geometry.getMaterial() == material) result.add(mesh);
		return result;
	}

	public static final HashSet<GeometryData> listGeometryDatas(Collection<Mesh> meshes) {
		HashSet<GeometryData> result = new LinkedHashSet<GeometryData>();
		for (Mesh mesh : meshes)
			result.addAll(mesh.getGeometries());
		return result;
	}

	public static final HashSet<VertexData> listVertexDatas(Collection<GeometryData> geometries) {
		HashSet<VertexData> result = new LinkedHashSet<VertexData>();
		for (GeometryData geometry : geometries)
			result.add(geometry.getVertices());
		return result;
	}

	/**
	 * @param withChildModels also the materials of the descendant models
	 * @return The materials of the model. */
	@SuppressWarnings("unchecked")
	public static final <T extends IMaterial> HashSet<T> listMaterials(Model model, boolean withChildModels) {
		HashSet<T> result = new LinkedHashSet<T>();
		for (Model m : withChildModels ? listModels(model) : Array.of(model))
			for (int i = 0; i < m.getNumMaterials(); i++)
				result.add((T) m.getMaterial(i));
		return result;
	}

	/** @return The materials of the model with a map of the texture. */
	public static final HashSet<MaterialStandard> listMaterialsUsing(Model model, Texture texture) {
		HashSet<MaterialStandard> result = new LinkedHashSet<MaterialStandard>();
		for (int i = 0; i < model.getNumMaterials(); i++) {
			IMaterial material = model.getMaterial(i);
			if (!(material instanceof MaterialStandard)) continue;
			for (Map map : listMaps(material))
				if (map.getTexture() == texture) result.add((MaterialStandard) material);
		}
		return result;
	}

	private static Array<Map> listMaps(IMaterial material) {
		Array<Map> result = new Array<Map>();
		for (ISurface surface : material.getSurfaces())
			for (Map map : surface.getMapList())
				result.add(map);
		return result;
	}

	public static final Array<Map> listDiffuseMaps(Set<IMaterial> materials) {
		Array<Map> result = new Array<Map>();
		for (IMaterial material : materials)
			for (Map map : listMaps(material))
				if (map.type == Map.MapType.Diffuse) result.add(map);
		return result;
	}

	public static final Array<Map> listExceptDiffuseMaps(Set<IMaterial> materials) {
		Array<Map> result = new Array<Map>();
		for (IMaterial material : materials)
			for (Map map : listMaps(material))
				if (map.type != Map.MapType.Diffuse) result.add(map);
		return result;
	}

	// -----------------------------------------------------//
	// SECTION: animations
	// -----------------------------------------------------//

	public static final Array<Animation> getAnimations(Model model) {
		Array<Animation> result = new Array<Animation>();
		for (int i = 0; i < model.getNumAnimations(); i++)
			result.add(model.getAnimation(i));
		return result;
	}

	/** @return The animations playing the motion. */
	public static final Array<Animation> getAnimations(Model model, JointMotion motion) {
		Array<Animation> result = new Array<Animation>();
		for (int i = 0; i < model.getNumAnimations(); i++) {
			Animation animation = model.getAnimation(i);
			if (animation.skeletonMotion != null && animation.skeletonMotion.equals(motion.getName())) result.add(animation);
		}
		return result;
	}

	/** @return The skeleton motion of the animation with the animation, or null if it plays none. */
	public static final Motion extractMotion(Model model, Animation animation) {
		if (model.skeleton == null || animation.skeletonMotion == null || JointMotion.BIND_POSE.equals(animation.skeletonMotion)) return null;
		JointMotion motion = model.skeleton.getMotion(animation.skeletonMotion);
		return motion == null ? null : new Motion(animation, motion);
	}

	/** Removes the motion from the skeleton and the animations playing it. */
	public static final void removeAnimations(Model model, JointMotion motion) {
		for (int i = model.getNumAnimations() - 1; i >= 0; i--) {
			Animation animation = model.getAnimation(i);
			if (animation.skeletonMotion != null && animation.skeletonMotion.equals(motion.getName())) model.removeAnimation(i);
		}
		if (model.skeleton != null) model.skeleton.removeMotion(motion);
		model.onAnimationChanged();
	}

	/** Removes the motions of the skeletons of the model and its descendants; the bind poses stay. */
	public static final void removeMotions(Model model) {
		for (Model m : listModels(model))
			if (m.skeleton != null)
				while (m.skeleton.getNumMotions() > 0)
					m.skeleton.removeMotion(m.skeleton.getMotion(m.skeleton.getNumMotions() - 1));
	}

	// -----------------------------------------------------//
	// SECTION: editing
	// -----------------------------------------------------//

	/** Removes the mesh from the model or its descendants, wherever it hangs. */
	public static final void removeMesh(Model model, Mesh mesh) {
		for (Model m : listModels(model))
			for (int lod = 0; lod < m.getNumLodLevels(); lod++) {
				m.removeMesh(lod, mesh);
				for (Mesh parent : listMeshes(m, lod, false))
					if (parent.getChilds().contains(mesh)) parent.removeChild(mesh);
			}
	}

	/** Puts the meshes and materials of the lower levels of detail into the model, as levels 1 to 3. */
	public static final void mergeLods(Model model, Model lod1, Model lod2, Model lod3) {
		Model[] lods = { lod1, lod2, lod3 };
		for (int level = 1; level <= lods.length; level++) {
			Model lod = lods[level - 1];
			if (lod == null) break;
			int offset = model.getNumMaterials();
			for (int i = 0; i < lod.getNumMaterials(); i++)
				model.addMaterial((MaterialStandard) lod.getMaterial(i));
			for (GeometryData geometry : listGeometryDatas(listMeshes(lod, 0, false)))
				if (geometry.getMaterialKey() instanceof Integer) geometry.setMaterialKey((Integer) geometry.getMaterialKey() + offset);
			model.setMeshes(level, lod.getMeshes(0));
		}
		model.initialize();
	}

	/** Makes the geometries of equal materials use the first of them, and drops the others. */
	public static final void mergeDuplicatedMaterials(Model model) {
		for (Model m : listModels(model)) {
			Array<MaterialStandard> kept = new Array<MaterialStandard>();
			HashMap<Integer, Integer> mapping = new HashMap<Integer, Integer>();
			for (int i = 0; i < m.getNumMaterials(); i++) {
				MaterialStandard material = (MaterialStandard) m.getMaterial(i);
				int found = -1;
				for (int k = 0; k < kept.size() && found < 0; k++)
					if (kept.get(k).getSurfaceDefault().equalsForMerge(material.getSurfaceDefault())) found = k;
				if (found < 0) {
					found = kept.size();
					kept.add(material);
				}
				mapping.put(i, found);
			}
			if (kept.size() == m.getNumMaterials()) continue;
			remapMaterials(m, kept, mapping);
		}
	}

	/** Drops the materials no geometry uses. */
	public static final void removeUnusedMaterials(Model model) {
		for (Model m : listModels(model)) {
			HashSet<Object> used = new HashSet<Object>();
			for (GeometryData geometry : listGeometryDatas(listMeshes(m, -1, false)))
				used.add(geometry.getMaterialKey());
			Array<MaterialStandard> kept = new Array<MaterialStandard>();
			HashMap<Integer, Integer> mapping = new HashMap<Integer, Integer>();
			for (int i = 0; i < m.getNumMaterials(); i++) {
				MaterialStandard material = (MaterialStandard) m.getMaterial(i);
				if (used.contains(i) || (material.getName() != null && used.contains(material.getName()))) {
					mapping.put(i, kept.size());
					kept.add(material);
				} else {
					material.unreferenceAssets();
				}
			}
			if (kept.size() < m.getNumMaterials()) remapMaterials(m, kept, mapping);
		}
	}

	private static void remapMaterials(Model model, Array<MaterialStandard> materials, HashMap<Integer, Integer> mapping) {
		for (GeometryData geometry : listGeometryDatas(listMeshes(model, -1, false))) {
			Object key = geometry.getMaterialKey();
			if (key instanceof Integer) {
				Integer index = mapping.get(key);
				geometry.setMaterialKey(index == null ? -1 : index);
			} else if (key instanceof String) {
				Integer index = mapping.get(getMaterialIndex(model, (String) key));
				if (index != null) {
					String name = materials.get(index).getName();
					geometry.setMaterialKey(name != null ? (Object) name : (Object) index);
				}
			}
		}
		model.setMaterials(materials);
	}

	/** Removes the maps of all materials but the diffuse and opacity maps. */
	public static final void removeAdvancedMaps(Model model) {
		for (IMaterial material : Utils.<IMaterial> listMaterials(model, true))
			for (ISurface surface : material.getSurfaces())
				for (Map.MapType type : Map.MapType.values())
					if (type != Map.MapType.Diffuse && type != Map.MapType.Diffuse2 && type != Map.MapType.Opacity && surface.getMapList().get(type) != null)
						surface.getMapList().remove(type);
	}

	/** Removes the maps whose texture is not loaded. */
	public static final void removeMapsNotLoaded(Model model) {
		for (IMaterial material : Utils.<IMaterial> listMaterials(model, true))
			for (ISurface surface : material.getSurfaces())
				for (Map.MapType type : Map.MapType.values()) {
					Map map = surface.getMapList().get(type);
					if (map != null && map.getTexture() == null) surface.getMapList().remove(type);
				}
	}

	/** Leaves every geometry of the model and its descendants without material. */
	public static final void unassignAllMaterials(Model model) {
		for (Model m : listModels(model))
			for (GeometryData geometry : listGeometryDatas(listMeshes(m, -1, false)))
				geometry.setMaterialKey((Object) null);
	}

	/** Makes the geometries name their material instead of giving its index. */
	public static final void useMaterialStringReference(Model model) {
		for (Model m : listModels(model))
			for (GeometryData geometry : listGeometryDatas(listMeshes(m, -1, false)))
				if (geometry.getMaterialKey() instanceof Integer) {
					IMaterial material = m.getMaterial((Integer) geometry.getMaterialKey());
					if (material != null && material.getName() != null) geometry.setMaterialKey(material.getName());
				}
	}

	/** Gives every geometry of the model and its descendants the material of that name. */
	public static final void setMaterialKey(Model model, String materialName) {
		for (Model m : listModels(model))
			for (GeometryData geometry : listGeometryDatas(listMeshes(m, -1, false)))
				geometry.setMaterialKey(materialName);
	}

	public static final void setMaterialsTwoSided(Model model, boolean twoSided) {
		for (Model m : listModels(model))
			for (int i = 0; i < m.getNumMaterials(); i++)
				((MaterialStandard) m.getMaterial(i)).getSurfaceDefault().setTwoSided(twoSided);
	}

	/**
	 * Moves the vertices (and skeleton) so that the given point of the bounding box is at the
	 * origin.
	 * @param animationIsVisionless the model is moved even when it is animated by transforms
	 * @return The translation applied, zero when nothing was moved. */
	public static final Vec3 moveToOrigin(Model model, BoxPosition position, boolean animationIsVisionless) {
		Vec3 delta = new Vec3();
		if (!animationIsVisionless && model.isAnimated() && model.skeleton == null) return delta;
		IVolume<?> volume = model.getVolume(VolumeType.BOX.volumeOptions);
		if (!(volume instanceof Box)) return delta;
		Box box = (Box) volume;
		box.getCenter(delta);
		if (position == BoxPosition.BottomCenter) delta.y = box.getMin().y;
		delta.multiply(-1f);
		if (delta.isZeroVector()) return delta;
		Mat4x4 translation = new Mat4x4().setTranslationWorld(delta);
		for (Model m : listModels(model)) {
			for (VertexData vertices : listVertexDatas(listGeometryDatas(listMeshes(m, -1, false))))
				vertices.multiply(translation);
			for (GeometryData geometry : listGeometryDatas(listMeshes(m, -1, false)))
				geometry.onVerticesChanged(true);
			if (m.skeleton != null) m.skeleton.transform(translation);
		}
		return delta;
	}

	// -----------------------------------------------------//
	// SECTION: sizes
	// -----------------------------------------------------//

	/** @return An estimate of the bytes held by the vertices, faces and skeleton of the model and its descendants. */
	public static final long memoryUsage(Model model) {
		long size = 0;
		for (Model m : listModels(model)) {
			for (GeometryData geometry : listGeometryDatas(listMeshes(m, -1, false))) {
				size += 16 + 4L * geometry.getFaceData().faces.getNumIndices();
				size += sizeOf(geometry.getVertices());
			}
			if (m.skeleton != null) size += 64L * m.skeleton.getBindPose().joints.length * (1 + m.skeleton.getNumMotions());
		}
		return size;
	}

	private static long sizeOf(VertexData v) {
		long size = 64;
		if (v.positions != null) size += 12L * v.positions.length;
		if (v.normals != null) size += 12L * v.normals.length;
		if (v.tangents != null) size += 12L * v.tangents.length;
		if (v.texCoords != null) size += 8L * v.texCoords.length;
		if (v.texCoords2 != null) size += 8L * v.texCoords2.length;
		if (v.colors != null) size += (long) v.colors.numComponents * v.colors.length;
		if (v.skin != null) size += 32L * v.skin.skinVertices.length;
		if (v.morph != null)
			for (VertexData frame : v.morph.getFrameVertexDatas())
				size += sizeOf(frame);
		MorphTargets targets = v.morphTargets;
		if (targets != null)
			for (VertexData target : targets.getTargetVertexDatas())
				size += sizeOf(target);
		return size;
	}

	/** @return An estimate of the bytes of an array of references. */
	public static final long sizeOfArray(Object[] array) {
		return array == null ? 0 : 16 + 4L * array.length;
	}

	/** @return An estimate of the bytes of a bounding volume. */
	public static final long sizeOfBoundingVolume(IVolume<?> volume) {
		if (volume == null) return 0;
		if (volume instanceof Box) return 16 + 2 * 28;
		if (volume instanceof Sphere) return 16 + 28 + 4;
		if (volume instanceof Cylinder || volume instanceof Capsule) return 16 + 28 + 8;
		return 64;
	}

	/** @return An asset manager with a texture list only (no libraries, no shader generation), for tools loading single models. */
	public static final AssetManager simpleAssets() {
		AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		return assets;
	}

	/** @return The distance of the point in front of the view, along its forward axis. */
	public static final float getDistanceToViewAlongForwardAxis(IViewable view, Vec3 point) {
		Mat4x4 lookAt = view.getLookAt(new Mat4x4());
		Vec3 local = lookAt.multiply(new Vec3(), point);
		return -local.z;
	}
}
