package com.ixledex.model;

import app.engine.VolumeBuilder;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.IUpdatable;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.ILod;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.Volumes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A model: levels of detail of mesh trees, child models, materials, an optional skeleton with its
 * motions, animations and an animated transform. Read from and written to the ".jmf" format.
 */
public class Model implements ICullableNode, ILod, ITransformable, IUpdatable, IDestroyable {

	private static final int VISIBLE = 1, CULLED = 2, DRAW_BV = 4, CULL_BACK = 8, CULL_FRONT = 16;

	/** The jmf body version. */
	private static final int VERSION = 1;

	public String name;
	public AssetManager assets;
	public Skeleton skeleton;
	/** Per joint: absolute pose matrix times inverse bind pose matrix. */
	public Mat4x4[] skinMatrices;
	/** Per joint: absolute pose matrix. */
	public Mat4x4[] skeletonAbsoluteMatrices;
	public HwData rendererData;
	/** Set on the parts of a Quake 3 model. */
	public boolean md3;

	private final Array<Array<Mesh>> lods = new Array<Array<Mesh>>(1);
	private Array<Model> childs = new Array<Model>(0);
	Model parent;
	private final Array<MaterialStandard> materials = new Array<MaterialStandard>();
	private final Array<Animation> animations = new Array<Animation>();
	final Array<MorphMotion> morphMotions = new Array<MorphMotion>(0);
	private final AnimationContext animationContext;

	private KeyFrame<Transform> transforms;
	private Transform transform;
	private final Mat4x4 matrix = new Mat4x4();
	private Transform[] poseKeys;

	private int flags = VISIBLE | CULL_BACK;
	private int lodLevel;
	private float lodDistance = -1;

	public Model(AssetManager assets) {
		this.assets = assets;
		this.lods.add(new Array<Mesh>());
		this.animationContext = new AnimationContext(this);
	}

	@Override
	public String toString() {
		return name == null ? "model@" + hashCode() : name;
	}

	// -----------------------------------------------------//
	// SECTION: meshes and hierarchy
	// -----------------------------------------------------//

	public final Array<Mesh> getMeshes() {
		return lods.get(0);
	}

	/** @return The meshes of the given level of detail, or of the last level when there are fewer. */
	public final Array<Mesh> getMeshes(int lod) {
		return lods.get(Math.max(0, Math.min(lod, lods.size() - 1)));
	}

	/** Replaces the meshes of a level of detail. Null empties level 0 and drops any other level with the levels after it. */
	public final void setMeshes(int lod, Array<Mesh> meshes) {
		if (meshes == null) {
			if (lod == 0)
				lods.set(0, new Array<Mesh>());
			else
				while (lods.size() > lod)
					lods.removeLast();
			return;
		}
		while (lods.size() <= lod)
			lods.add(new Array<Mesh>());
		lods.set(lod, meshes);
	}

	public final void addMesh(int lod, Mesh mesh) {
		while (lods.size() <= lod)
			lods.add(new Array<Mesh>());
		lods.get(lod).add(mesh);
	}

	public final void removeMesh(int lod, Mesh mesh) {
		if (lod < lods.size()) lods.get(lod).remove(mesh);
	}

	public final int getNumLodLevels() {
		return lods.size();
	}

	public final Array<Model> getChilds() {
		return childs;
	}

	/** Replaces the children and returns the previous ones. Null leaves no children. */
	public final Array<Model> setChilds(Array<Model> childs) {
		Array<Model> old = this.childs;
		this.childs = childs == null ? new Array<Model>(0) : childs;
		for (Model child : this.childs)
			child.parent = this;
		return old;
	}

	public final int getNumChilds() {
		return childs.size();
	}

	public final void addChild(Model child) {
		childs.add(child);
		child.parent = this;
	}

	public final void removeChild(Model child) {
		if (childs.remove(child) && child.parent == this) child.parent = null;
	}

	/** Links every geometry, mesh and child to this model again, after the tree was changed. */
	public final void onHierarchyChanged() {
		for (Array<Mesh> meshes : lods)
			for (Mesh mesh : meshes)
				mesh.link(this, null);
		for (Model child : childs) {
			child.parent = this;
			child.onHierarchyChanged();
		}
	}

	/** Prepares the model for use: links the tree, sizes the skeleton matrices and computes the transforms. */
	public final void initialize() {
		onHierarchyChanged();
		if (skeleton != null) {
			int numJoints = skeleton.getBindPose().joints.length;
			if (skeletonAbsoluteMatrices == null || skeletonAbsoluteMatrices.length != numJoints) {
				skeletonAbsoluteMatrices = Mat4x4.allocate(numJoints);
				skinMatrices = Mat4x4.allocate(numJoints);
				poseKeys = new Transform[numJoints];
				for (int i = 0; i < numJoints; i++)
					poseKeys[i] = new Transform();
			}
			if (skeleton.inverseBindMatrices == null) skeleton.makeBindPoseMatrices();
		}
		for (Model child : childs)
			child.initialize();
		onAnimationChanged();
	}

	/**
	 * Copies this model.
	 * @param shareAnimations the copy uses the same skeleton, animations and morph motions
	 * @param copyMeshes the mesh trees are copied, else shared
	 * @param copyGeometries the geometries of copied meshes are copied, else shared
	 * @param copyMaterials the materials are cloned, else shared */
	public final Model duplicate(boolean shareAnimations, boolean copyMeshes, boolean copyGeometries, boolean copyMaterials) {
		Model copy = new Model(assets);
		copy.name = name;
		copy.md3 = md3;
		copy.flags = flags;
		copy.lodDistance = lodDistance;
		copy.lods.clear();
		for (Array<Mesh> meshes : lods) {
			Array<Mesh> newMeshes = new Array<Mesh>(meshes.size());
			for (Mesh mesh : meshes)
				newMeshes.add(copyMeshes ? mesh.duplicate(true, copyGeometries, false) : mesh);
			copy.lods.add(newMeshes);
		}
		for (MaterialStandard material : materials)
			copy.materials.add(copyMaterials ? material.clone() : material);
		if (shareAnimations) {
			copy.skeleton = skeleton;
			copy.animations.addAll(animations);
			copy.morphMotions.addAll(morphMotions);
		} else {
			copy.skeleton = skeleton == null ? null : skeleton.duplicate();
			for (Animation animation : animations)
				copy.animations.add(animation.clone());
			copy.morphMotions.addAll(morphMotions);
		}
		if (transforms != null) {
			copy.transforms = new KeyFrame<Transform>(transforms.size());
			for (int i = 0; i < transforms.size(); i++)
				copy.transforms.insert(transforms.getTimeAt(i), transforms.getValueAt(i).clone());
		}
		if (animationContext.getAnimGraph() != null) copy.animationContext.setAnimGraph(animationContext.getAnimGraph().clone());
		for (Model child : childs)
			copy.addChild(child.duplicate(shareAnimations, copyMeshes, copyGeometries, copyMaterials));
		copy.initialize();
		return copy;
	}

	// -----------------------------------------------------//
	// SECTION: materials
	// -----------------------------------------------------//

	public final void addMaterial(MaterialStandard material) {
		materials.add(material);
		onMaterialsChanged();
	}

	@SuppressWarnings("unchecked")
	public final <T extends IMaterial> T getMaterial(int index) {
		return index >= 0 && index < materials.size() ? (T) materials.get(index) : null;
	}

	/**
	 * @param key An Integer index, a String name or an {@link AssetKey} naming the material. A name
	 *            the model does not hold is looked up in its asset manager's materials.
	 */
	@SuppressWarnings("unchecked")
	public final <T extends IMaterial> T getMaterial(Object key) {
		if (key instanceof Integer) return getMaterial(((Integer) key).intValue());
		if (key == null) return null;
		String materialName = key.toString();
		for (MaterialStandard material : materials)
			if (materialName.equals(material.getName())) return (T) material;
		return assets != null && assets.materials != null ? (T) assets.materials.get(materialName) : null;
	}

	public final int getNumMaterials() {
		return materials.size();
	}

	public final int indexOfMaterial(MaterialStandard material) {
		return materials.indexOf(material);
	}

	public final void setMaterials(Array<MaterialStandard> materials) {
		this.materials.clear();
		if (materials != null) this.materials.addAll(materials);
		onMaterialsChanged();
	}

	/** Releases the textures of the materials of this model and its children. */
	public final void unreferenceAssets() {
		for (MaterialStandard material : materials)
			material.unreferenceAssets();
		for (Model child : childs)
			child.unreferenceAssets();
	}

	private void onMaterialsChanged() {
		for (Array<Mesh> meshes : lods)
			for (Mesh mesh : meshes)
				mesh.markMaterialDirty();
	}

	// -----------------------------------------------------//
	// SECTION: animation
	// -----------------------------------------------------//

	public final void addAnimation(Animation animation) {
		animations.add(animation);
	}

	/**
	 * Adds the animation playing the given skeleton motion; the motion is added to the skeleton,
	 * renamed when the skeleton has another motion of that name.
	 */
	public final void addAnimation(Animation animation, JointMotion motion) {
		if (motion.name == null) motion.name = animation.name;
		if (skeleton != null) {
			JointMotion existing = skeleton.getMotion(motion.name);
			if (existing != motion) {
				String base = motion.name;
				for (int i = 2; existing != null; i++)
					existing = skeleton.getMotion(motion.name = base + "-" + i);
				skeleton.addMotion(motion);
			}
		}
		if (animation.name == null) animation.name = motion.name;
		animation.skeletonMotion = motion.name;
		animations.add(animation);
	}

	/** Adds an animation of length 0 showing the bind pose of the skeleton. */
	public final void addAnimationBindPose() {
		Animation animation = new Animation();
		animation.name = JointMotion.BIND_POSE;
		animation.skeletonMotion = JointMotion.BIND_POSE;
		animations.add(animation);
	}

	public final Animation getAnimation(int index) {
		return animations.get(index);
	}

	public final Animation getAnimation(String name) {
		for (Animation animation : animations)
			if (animation.name != null && animation.name.equals(name)) return animation;
		return null;
	}

	public final int getNumAnimations() {
		return animations.size();
	}

	public final int getAnimationIndex(Animation animation) {
		return animations.indexOf(animation);
	}

	public final void removeAnimation(int index) {
		animations.remove(index);
	}

	/** Restarts the animation of this model and its children from its start. */
	public final void restartAnimations() {
		Animation animation = animationContext.getAnimation();
		if (animation != null) animationContext.setAnimation(animation);
		for (Model child : childs)
			child.restartAnimations();
	}

	/** Notifies that the animation data changed, so the pose is computed again on the next update. */
	public final void onAnimationChanged() {
		animationContext.syncPending = true;
		poseValid = false;
		for (Array<Mesh> meshes : lods)
			for (Mesh mesh : meshes)
				mesh.onAnimationChanged();
		for (Model child : childs)
			child.onAnimationChanged();
	}

	private boolean poseValid;

	public final boolean isAnimated() {
		if (!animations.isEmpty() || (transforms != null && transforms.size() > 1)) return true;
		for (Model child : childs)
			if (child.isAnimated()) return true;
		return false;
	}

	public final AnimationContext getAnimationContext() {
		return animationContext;
	}

	public final MorphMotion getMorphMotion(int index) {
		return morphMotions.get(index);
	}

	public final int getNumMorphMotions() {
		return morphMotions.size();
	}

	public final KeyFrame<Transform> getTransforms() {
		return transforms;
	}

	public final void setTransforms(KeyFrame<Transform> transforms) {
		this.transforms = transforms;
		updateTransform(null);
	}

	// -----------------------------------------------------//
	// SECTION: update
	// -----------------------------------------------------//

	/** Advances the animation of this model and its children.
	 * @return true if anything moved */
	@Override
	public boolean update(long dt) {
		boolean changed = animationContext.update(dt);
		AnimGraph graph = animationContext.getAnimGraph();
		AnimNode node = graph == null ? null : graph.getKeyFrameNode();
		if (changed || !poseValid) {
			poseValid = true;
			changed = true;
			updateTransform(node);
			updateSkeleton(node);
			for (Array<Mesh> meshes : lods)
				for (Mesh mesh : meshes)
					mesh.update(this, node);
		}
		for (Model child : childs)
			changed |= child.update(dt);
		return changed;
	}

	private void updateTransform(AnimNode node) {
		transform = Mesh.updateTransform(transforms, transform, node, matrix);
	}

	private void updateSkeleton(AnimNode node) {
		if (skeleton == null || skeletonAbsoluteMatrices == null) return;
		Animation animation = animationContext.getAnimation();
		JointMotion motion = animation == null ? null : skeleton.getMotion(animation.skeletonMotion);
		if (motion == null) motion = skeleton.getBindPose();
		if (motion.joints.length != poseKeys.length) return;
		if (node != null)
			motion.getRelativeKeys(poseKeys, node);
		else
			motion.getRelativeKeys(poseKeys, animation == null ? 0f : animation.start);
		skeleton.getBindPose().updateAbsoluteMatrices(skeletonAbsoluteMatrices, poseKeys);
		for (int i = 0; i < skinMatrices.length; i++)
			skinMatrices[i].multiply(skeletonAbsoluteMatrices[i], skeleton.inverseBindMatrices[i]);
		if (rendererData != null) rendererData.updateAnim(); // created at render time with stamp -1, so the first draw sends the matrices
	}

	// -----------------------------------------------------//
	// SECTION: transform
	// -----------------------------------------------------//

	/** @return The current transform, or null if the model has none. */
	public final Transform getTransform() {
		return transform;
	}

	@Override
	public final Transform getTransform(Transform result) {
		if (transform == null)
			result.setIdentity();
		else
			result.set(transform);
		return result;
	}

	/** Replaces the transform keys by the given transform; null removes the transform. */
	@Override
	public final void setTransform(Transform transform) {
		if (transform == null) {
			transforms = null;
		} else {
			if (transforms == null) transforms = new KeyFrame<Transform>(1);
			transforms.clear();
			transforms.insert(0f, transform.clone());
		}
		updateTransform(null);
	}

	/** Applies the given transform after each transform key of this model. */
	@Override
	public final void transform(Transform t) {
		if (transforms == null) transforms = new KeyFrame<Transform>(1);
		if (transforms.isEmpty()) {
			transforms.insert(0f, t.clone());
		} else {
			for (int i = 0; i < transforms.size(); i++) {
				Transform value = transforms.getValueAt(i);
				value.multiply(t, value);
				transforms.setValueAt(i, value);
			}
		}
		updateTransform(null);
		poseValid = false;
	}

	public final Mat4x4 getMatrix() {
		return matrix;
	}

	@Override
	public final Mat4x4 getMatrix(Mat4x4 result) {
		result.set(matrix);
		return result;
	}

	// -----------------------------------------------------//
	// SECTION: visibility, culling and levels of detail
	// -----------------------------------------------------//

	/** @param cull cull the back faces
	 * @param recursive apply to the children too */
	public final void setCullBackFace(boolean cull, boolean recursive) {
		flags = cull ? flags | CULL_BACK : flags & ~CULL_BACK;
		if (recursive)
			for (Model child : childs)
				child.setCullBackFace(cull, true);
	}

	public final boolean isCullBackFace() {
		return (flags & CULL_BACK) != 0;
	}

	public final boolean isCullFrontFace() {
		return (flags & CULL_FRONT) != 0;
	}

	public final RenderState.Cull getCullFace() {
		return RenderState.Cull.of(isCullFrontFace(), isCullBackFace());
	}

	@Override
	public final boolean isVisible() {
		return (flags & VISIBLE) != 0;
	}

	public final void setVisible(boolean visible) {
		flags = visible ? flags | VISIBLE : flags & ~VISIBLE;
	}

	@Override
	public final boolean isCulled() {
		return (flags & CULLED) != 0;
	}

	@Override
	public final void setCulled(boolean culled) {
		flags = culled ? flags | CULLED : flags & ~CULLED;
	}

	public final boolean isVisibleAndNotCulled() {
		return (flags & (VISIBLE | CULLED)) == VISIBLE;
	}

	public final boolean isDrawBoundingVolume() {
		return (flags & DRAW_BV) != 0;
	}

	public final void setDrawBoundingVolume(boolean draw) {
		flags = draw ? flags | DRAW_BV : flags & ~DRAW_BV;
	}

	/** @return The volume of the visible meshes and children at the current level of detail: in model space with the
	 * oriented flag, else placed by the model matrix (axis-aligned). */
	@Override
	public final IVolume<?> getVolume(int options) {
		IVolume<?> volume = VolumeBuilder.fromModel(options, this, lodLevel, false, false, true, false);
		return VolumeOptions.hasOrientedFlag(options) ? volume : Volumes.toAxisAligned(OrientedVolume.of(volume, matrix));
	}

	@Override
	public final Iterable<? extends ICullableNode> getCullableNodes() {
		return childs;
	}

	@Override
	public final int getLodLevel() {
		return lodLevel;
	}

	@Override
	public final void setLodLevel(int level) {
		lodLevel = Math.max(0, Math.min(level, lods.size() - 1));
		for (Model child : childs)
			child.setLodLevel(level);
	}

	@Override
	public final float getLodDistance() {
		return lodDistance < 0 ? IxleDex.get().getDefaultLodDistance() : lodDistance;
	}

	// -----------------------------------------------------//
	// SECTION: resources
	// -----------------------------------------------------//

	/** Destroys the renderer data of this model and its children and releases the textures of its materials. */
	@Override
	public final void destroy(IGLApi api) {
		releaseResources(api, true, true);
	}

	/** Destroys the renderer data of this model and its children.
	 * @param releaseSkeleton the skeleton matrices of this copy are dropped too
	 * @param releaseMaterials the textures of the materials are released too (the materials are this copy's own) */
	final void releaseResources(IGLApi api, boolean releaseSkeleton, boolean releaseMaterials) {
		if (rendererData != null) rendererData.destroy(api);
		rendererData = null;
		for (Array<Mesh> meshes : lods)
			for (Mesh mesh : meshes)
				mesh.destroy(api);
		if (releaseMaterials) unreferenceMaterials();
		if (releaseSkeleton) skeletonAbsoluteMatrices = skinMatrices = null;
		for (Model child : childs)
			child.releaseResources(api, releaseSkeleton, releaseMaterials);
	}

	private void unreferenceMaterials() {
		for (MaterialStandard material : materials)
			material.unreferenceAssets();
	}

	/** Drops the renderer data of this model after the GL context was lost. */
	public final void onContextLost() {
		Renderer.onContextLost(rendererData);
		for (Array<Mesh> meshes : lods)
			for (Mesh mesh : meshes)
				mesh.onContextLost();
		for (Model child : childs)
			child.onContextLost();
	}

	// -----------------------------------------------------//
	// SECTION: .jmf binary format
	// -----------------------------------------------------//

	/** Reads a model written by {@link #write(IByteOutputStream)} into the given model. */
	public static final void read(IByteInputStream in, Model model) throws IOException {
		readBody(in, model, readStrings(in));
	}

	private static void readBody(IByteInputStream in, Model model, String[] names) throws IOException {
		in.readByte();
		model.name = readString(in, names, true);
		model.flags = in.readInt();
		model.lodDistance = in.readFloat();
		model.md3 = readBoolean(in);
		if (readBoolean(in)) model.transforms = KeyFrame.read(in);
		for (int i = 0, n = in.readInt(); i < n; i++)
			model.materials.add(MaterialStandard.read(in, model.assets, names));
		model.lods.clear();
		for (int lod = 0, numLods = in.readInt(); lod < numLods; lod++) {
			Array<Mesh> meshes = new Array<Mesh>();
			for (int i = 0, n = in.readInt(); i < n; i++)
				meshes.add(Mesh.read(in, names));
			model.lods.add(meshes);
		}
		if (model.lods.isEmpty()) model.lods.add(new Array<Mesh>());
		if (readBoolean(in)) model.skeleton = Skeleton.read(in, names);
		for (int i = 0, n = in.readInt(); i < n; i++)
			model.animations.add(Animation.read(in, names));
		for (int i = 0, n = in.readInt(); i < n; i++)
			model.morphMotions.add(MorphMotion.read(in, names));
		for (int i = 0, n = in.readInt(); i < n; i++) {
			Model child = new Model(model.assets);
			readBody(in, child, names);
			model.addChild(child);
		}
	}

	/** Writes this model in the .jmf layout: a version, the string table, then the model tree. */
	public final void write(IByteOutputStream out) throws IOException {
		writeWithStrings(out, this::writeBody);
	}

	/** Writes a body that names strings by index. */
	interface IBodyWriter {
		void write(IByteOutputStream out, Array<String> strings) throws IOException;
	}

	/**
	 * Writes the version, the string table and the body. The body goes to memory first; each string
	 * it names gets an index in the table, which is written in front of it.
	 */
	static final void writeWithStrings(IByteOutputStream out, IBodyWriter writer) throws IOException {
		final Array<String> strings = new Array<String>() {
			private static final long serialVersionUID = 1L;

			@Override
			public int indexOf(Object o) {
				if (o == null) return -1;
				int index = super.indexOf(o);
				if (index < 0) {
					add((String) o);
					index = size() - 1;
				}
				return index;
			}
		};
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try (IByteOutputStream body = IByteOutputStream.of(buffer)) {
			writer.write(body, strings);
		}
		out.writeByte((byte) VERSION);
		out.writeInt(strings.size());
		for (String s : strings)
			writeInlineString(out, s);
		byte[] bytes = buffer.toByteArray();
		out.writeBytes(bytes, 0, bytes.length);
	}

	/** Reads the version and string table written by {@link #writeWithStrings(IByteOutputStream, IBodyWriter)}. */
	static final String[] readStrings(IByteInputStream in) throws IOException {
		int version = in.readByte();
		if (version < 1 || version > VERSION) throw new IOException("Unsupported version: " + version);
		int numNames = in.readInt();
		if (numNames < 0) throw new IOException("Invalid string count: " + numNames);
		String[] names = new String[numNames];
		for (int i = 0; i < names.length; i++)
			names[i] = readInlineString(in);
		return names;
	}

	private void writeBody(IByteOutputStream out, Array<String> strings) throws IOException {
		out.writeByte((byte) 1);
		out.writeInt(strings.indexOf(name));
		out.writeInt(flags);
		out.writeFloat(lodDistance);
		writeBoolean(out, md3);
		writeBoolean(out, transforms != null);
		if (transforms != null) KeyFrame.write(out, transforms, Transform.class);
		out.writeInt(materials.size());
		for (MaterialStandard material : materials)
			material.write(out, strings);
		out.writeInt(lods.size());
		for (Array<Mesh> meshes : lods) {
			out.writeInt(meshes.size());
			for (Mesh mesh : meshes)
				mesh.write(out, strings);
		}
		writeBoolean(out, skeleton != null);
		if (skeleton != null) skeleton.write(out, strings);
		out.writeInt(animations.size());
		for (Animation animation : animations)
			animation.write(out, strings);
		out.writeInt(morphMotions.size());
		for (MorphMotion motion : morphMotions)
			motion.write(out, strings);
		out.writeInt(childs.size());
		for (Model child : childs)
			child.writeBody(out, strings);
	}

	/** Writes a geometry in the layout {@link GeometryData#read(IByteInputStream, String[])} reads. */
	static final void writeGeometry(IByteOutputStream out, GeometryData geometry, Array<String> strings) throws IOException {
		out.writeByte((byte) 2);
		FaceData faceData = geometry.faceData;
		out.writeByte((byte) 0);
		out.writeByte((byte) 0);
		int[] indices = faceData.faces.raw();
		out.writeInt(faceData.faces.getNumFaces());
		out.writeInts(indices, 0, indices.length);
		faceData.vertices.writeVertexData(out, strings);
		out.writeFloat(faceData.tangentOrientation);
		Object key = geometry.materialKey;
		if (key instanceof Integer) {
			out.writeByte((byte) 1);
			out.writeInt((Integer) key);
		} else if (key instanceof String) {
			out.writeByte((byte) 2);
			out.writeInt(strings.indexOf(key));
		} else if (key instanceof AssetKey) {
			out.writeByte((byte) 3);
			out.writeInt(strings.indexOf(key.toString()));
		} else {
			out.writeByte((byte) 0);
		}
		out.writeInt(geometry.flags);
		writeBoolean(out, geometry.localBox != null);
		if (geometry.localBox != null) writeBox(out, geometry.localBox);
		writeBoolean(out, geometry.localSphere != null);
		if (geometry.localSphere != null) writeSphere(out, geometry.localSphere);
		writeBoolean(out, geometry.localCylinder != null);
		if (geometry.localCylinder != null) writeCylinder(out, geometry.localCylinder);
		writeBoolean(out, geometry.localCapsule != null);
		if (geometry.localCapsule != null) writeCapsule(out, geometry.localCapsule);
	}

	/**
	 * @param names The string table of the stream.
	 * @param unique true if the string is stored as an index into names (-1 for null), false if it
	 *            is stored inline.
	 */
	public static final String readString(IByteInputStream in, String[] names, boolean unique) throws IOException {
		if (!unique) return readInlineString(in);
		int index = in.readInt();
		if (index < 0) return null;
		if (index >= names.length) throw new IOException("Invalid string index: " + index);
		return names[index];
	}

	private static String readInlineString(IByteInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) return null;
		byte[] bytes = new byte[length];
		in.readBytes(bytes, 0, length);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void writeInlineString(IByteOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.writeBytes(bytes, 0, bytes.length);
	}

	public static final boolean readBoolean(IByteInputStream in) throws IOException {
		return in.readByte() != 0;
	}

	public static final void writeBoolean(IByteOutputStream out, boolean value) throws IOException {
		out.writeByte((byte) (value ? 1 : 0));
	}

	private static Vec3 readVec3(IByteInputStream in) throws IOException {
		return new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
	}

	private static void writeVec3(IByteOutputStream out, Vec3 v) throws IOException {
		out.writeFloat(v.x);
		out.writeFloat(v.y);
		out.writeFloat(v.z);
	}

	public static final Box readBox(IByteInputStream in) throws IOException {
		Vec3 min = readVec3(in);
		return new Box(min, readVec3(in));
	}

	public static final Sphere readSphere(IByteInputStream in) throws IOException {
		Vec3 center = readVec3(in);
		return new Sphere(center, in.readFloat());
	}

	public static final Cylinder readCylinder(IByteInputStream in) throws IOException {
		Vec3 bottom = readVec3(in);
		float radius = in.readFloat();
		return new Cylinder(bottom, radius, in.readFloat());
	}

	public static final Capsule readCapsule(IByteInputStream in) throws IOException {
		Vec3 bottom = readVec3(in);
		float radius = in.readFloat();
		return new Capsule(bottom, radius, in.readFloat());
	}

	private static void writeBox(IByteOutputStream out, Box box) throws IOException {
		writeVec3(out, box.getMin());
		writeVec3(out, box.getMax());
	}

	private static void writeSphere(IByteOutputStream out, Sphere sphere) throws IOException {
		writeVec3(out, sphere.getCenter());
		out.writeFloat(sphere.getRadius());
	}

	private static void writeCylinder(IByteOutputStream out, Cylinder cylinder) throws IOException {
		writeVec3(out, cylinder.getBottom(new Vec3()));
		out.writeFloat(cylinder.getRadius());
		out.writeFloat(cylinder.getHeight());
	}

	private static void writeCapsule(IByteOutputStream out, Capsule capsule) throws IOException {
		Vec3 bottom = new Vec3();
		capsule.getBottom(bottom);
		writeVec3(out, bottom);
		out.writeFloat(capsule.getRadius());
		out.writeFloat(capsule.getHeight());
	}
}
