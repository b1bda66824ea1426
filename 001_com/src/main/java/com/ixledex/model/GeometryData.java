package com.ixledex.model;

import app.engine.VolumeBuilder;

import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.IByteInputStream;
import com.ixledex.material.IMaterial;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.Renderer;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.Objects;

public final class GeometryData
implements IDestroyable, ICullable
{
	final FaceData faceData;
	
	/** State flags; 32 marks the geometry visible, 64 marks it culled. */
	int flags = 32;
	

	/** Cached volumes of the untransformed vertices.
	 * @see GeometryData#computeStaticVolume(VolumeType)
	 * @see GeometryData#getVolume(int)*/
	Box localBox;
	Sphere localSphere;
	Cylinder localCylinder;
	Capsule localCapsule;
	Object materialKey;
	private IMaterial material;
	Model model;
	Mesh mesh;
	public HwData rendererData;
	public Object physicData;

	/** Current key range for the vertex data.
	 * @see VertexData#fillKeyRange(KeyRange, AnimNode) */
	KeyRange<VertexData> vertexDataRange;
	
	String[] keyNames;

	float[] keyWeights;

	String[] names;
	float[] weights;

	private long lastMorphUpdate;
	private long lastSkinUpdate;
	private boolean deformed;
	private boolean lastUpdateFlag;

	/** The vertex data for the vertex buffer are optional replaced by a updated copy, if the vertex data must be updated. */
	VertexData vertexData;

	Box animatedBox;
	Sphere animatedSphere;
	Cylinder animatedCylinder;
	Capsule animatedCapsule;

	
	 public GeometryData(FaceData faces, String materialKey) {
		this(faces, (Object)materialKey);
	}

	 public GeometryData(FaceData faces, int materialIndex) {
		// A negative index means no material key.
		this(faces, materialIndex < 0 ? null : Integer.valueOf(materialIndex));
	}

	/** Creates new geometry data.
	 * @param faceData The loaded or custom face data. Must not be null!
	 * @param materialKey An Integer, String or {@link AssetKey} identifying the material, or null. */
	public GeometryData(FaceData faceData, Object materialKey) {
		this.faceData = faceData;
		// Drawing uses the original vertices until onVerticesAccess swaps in a deformed copy.
		this.vertexData = faceData.vertices;
		this.materialKey = materialKey;
		// init marks transform, bounds and material dirty, so the first getMaterial resolves the
		// material from the model.
		init();
	}
	
	/** Common basic components initialization. */
	final void init() {
		onVerticesChanged(false);
		markTransformDirty();
		markMaterialDirty();
		model = null;
		mesh = null;
		material = null;
	}

	static final GeometryData read(IByteInputStream in, String[] names) throws IOException {
		// Type 0 is followed by a material index. A positive type is followed by a kind byte: 1
		// for an index, 2 for a string, 3 for an AssetKey, and any other kind leaves the key null.
		// A negative type has no key.
		int type = in.readByte();
		FaceData face = FaceData.read(in, names);
		Object materialKey = null;
		if (type == 0)
			materialKey = Integer.valueOf(in.readInt());
		else if (type > 0)
			switch (in.readByte()) {
				case 1:
					materialKey = Integer.valueOf(in.readInt());
					break;
				case 2:
					materialKey = Model.readString(in, names, true);
					break;
				case 3:
					materialKey = new AssetKey(Model.readString(in, names, true));
					break;
			}
		int flags = in.readInt();
		Box box = Model.readBoolean(in) ? Model.readBox(in) : null;
		Sphere sphere = Model.readBoolean(in) ? Model.readSphere(in) : null;
		// Cylinder and capsule are stored only when type is at least 2; the short-circuit skips
		// reading their presence flags otherwise.
		Cylinder cylinder = type < 2 || !Model.readBoolean(in) ? null : Model.readCylinder(in);
		Capsule capsule = type < 2 || !Model.readBoolean(in) ? null : Model.readCapsule(in);
		GeometryData geom = new GeometryData(face, materialKey);
		// The stored flags replace everything the constructor set, including the dirty bits from
		// init.
		geom.flags = flags;
		geom.localBox = box;
		geom.localSphere = sphere;
		geom.localCylinder = cylinder;
		geom.localCapsule = capsule;
		return geom;
	}

	@Override
	public final String toString() {
		return "geometry@" + hashCode() + '(' + materialKey + ')';
	}

	// -----------------------------------------------------//
	// SECTION: conform to FaceData changes
	// -----------------------------------------------------//

	/** Creates a new {@link GeometryData} that uses the faces of this geometry with the given vertex data.
	 * 
	 * @param replacementVertices The replacement VertexData object.
	 * @return New {@link GeometryData} which contains the given replacement vertices. */
	public final GeometryData with(VertexData replacementVertices) {
		VertexData vertexData = replacementVertices;
		FaceData original = faceData;
		// The faces object is shared with this geometry, not copied; renderer data is not carried
		// over.
		FaceData copyFaceData = new FaceData(original.faces, vertexData);
		copyFaceData.tangentOrientation = (original.tangentOrientation);
		return with(copyFaceData);
	}

	/** Creates a new {@link GeometryData} with another {@link FaceData} object, keeping the material key, model and flags.
	 * 
	 * @param newFaceData The FaceData for a new {@link GeometryData} object.
	 * @return The new {@link GeometryData} with the given FaceData */
	public final GeometryData with(FaceData newFaceData) {
		GeometryData copy = new GeometryData(newFaceData, materialKey);
		copy.model = model;
		// The copy keeps the dirty bits from its own init, takes the visible bit from this geometry
		// and ORs in this geometry's flags; mesh and cached volumes are not carried over.
		copy.flags = (copy.flags & ~32) | (flags);
		return copy;
	}
	
	/** Creates a copy of this geometry unless its vertices are static.
	 *
	 * @param force If true a copy is always made.<br>
	 *            If false a copy is only made when {@link FaceData#vertices} are not static.
	 * @return this if no copy was necessary, otherwise the copy of the geometry. */
	final GeometryData copyForEdit(boolean force) {
		// A copy made here still shares this geometry's FaceData.
		if (!force && faceData.vertices.isStatic()) return this;

		return with(this.faceData);
	}

	@Override
	public final void destroy(IGLApi api) {
		// When no deformed copy exists, vertexData is the same object as getVertices(), so destroy
		// runs on it twice.
		if (rendererData != null) this.rendererData.destroy(api);

		if (getFaceData().rendererData != null) this.getFaceData().rendererData.destroy(api);

		this.getVertices().destroy(api);

		this.vertexData.destroy(api);
	}

	/** Notifies the renderer that the given vertex data and its morph frames and targets lost their context. */
	static final void onContextLost(VertexData data) {
		// Recurses into morph frames and morph targets, since each holds its own renderer data.
		Renderer.onContextLost(data.rendererData);
		if (data.morph != null) {
			for (VertexData frame : data.morph.getFrameVertexDatas()) {
				onContextLost(frame);
			}
		}
		if (data.morphTargets != null) {
			for (VertexData target : data.morphTargets.getTargetVertexDatas()) {
				onContextLost(target);
			}
		}
	}

	/** Returns the material, looking it up again from the model when it was marked dirty. */
	public final IMaterial getMaterial() {
		// The dirty bit is cleared only while a model is attached; without one the lookup stays
		// pending.
		if (model != null && (flags & 4096) != 0) {
			flags &= ~4096;
			IMaterial previous = material;
			material = model.getMaterial(materialKey);
			// The assets are notified only for a different, non-null material on a geometry with a
			// mesh.
			if (previous != material && material != null && mesh != null) {
				model.assets.onMaterialChanged(mesh, material);
			}
		}
		return material;
	}

	@Override
	public final IVolume<?> getVolume(int options) {
		// BOX is used when the options carry no type, and an unknown type yields null. Results
		// stay cached until markBoundsDirty(true) clears them.
		VolumeType volumeType = VolumeOptions.getType(VolumeOptions.withDefaultType(options, VolumeType.BOX));
		if (volumeType == VolumeType.BOX) {
			if (animatedBox == null) animatedBox = (Box)computeVolume(volumeType);

			return animatedBox;
		} else if (volumeType == VolumeType.SPHERE) {
			if (animatedSphere == null) animatedSphere = (Sphere)computeVolume(volumeType);

			return animatedSphere;
		} else if (volumeType == VolumeType.CYLINDER) {
			if (animatedCylinder == null) animatedCylinder = (Cylinder)computeVolume(volumeType);

			return animatedCylinder;
		} else if (volumeType == VolumeType.CAPSULE) {
			if (animatedCapsule == null) animatedCapsule = (Capsule)computeVolume(volumeType);

			return animatedCapsule;
		} else
			return null;
	}

	/** Computes the volume of the skinned, morphed or static vertices. */
	private final IVolume computeVolume(VolumeType volumeType) {
		VertexData vertices = getVertices();
		boolean isMorphing = vertices.hasMorphing();
		boolean isMorphTargeting = vertices.hasMorphTargets();
		// Skinning is used only once the model has skin matrices; otherwise morphing, morph
		// targets or static vertices decide the volume.
		boolean isSkinning = vertices.hasSkinning() && model.skinMatrices != null;

		if (isSkinning) {
			IVolume[] pool = vertices.skin.getBoneBvs(model.skeleton, this, volumeType);
			return VolumeBuilder.combineVolumes(model.skinMatrices, pool);
		} else if (isMorphing) {
			KeyRange<VertexData> range = getVertexDataRange();
			int idA = range.getPreviousID();
			int idB = range.getNextID();
			MorphData morphTarget = faceData.vertices.morph;
			IVolume volumeA = morphTarget.getFrameVolume(this, volumeType, idA);
			// With equal frame ids the frame volume is returned directly; otherwise the result is
			// built on a clone of volume A, weighted by the range's t.
			if (idA != idB) {
				IVolume volumeB = morphTarget.getFrameVolume(this, volumeType, idB);
				return volumeA.clone().interpolate(volumeA, volumeB, range.getT());
			}
			return volumeA;
		} else if (isMorphTargeting) {
			return vertices.morphTargets.computeVolume(volumeType, this);
		} else {
			return computeStaticVolume(volumeType);
		}
	}

	final IVolume computeStaticVolume(VolumeType volumeType) {
		VertexData vertices = getVertices();
		if (volumeType == VolumeType.BOX) {
			// The local volumes are cleared only by onVerticesChanged(true).
			if (localBox == null) localBox = (Box)VolumeBuilder.fromGeometry(volumeType, this, vertices, null);

			return localBox;
		} else if (volumeType == VolumeType.SPHERE) {
			if (localSphere == null) localSphere = (Sphere)VolumeBuilder.fromGeometry(volumeType, this, vertices, null);

			return localSphere;
		} else if (volumeType == VolumeType.CYLINDER) {
			if (localCylinder == null) localCylinder = (Cylinder)VolumeBuilder.fromGeometry(volumeType, this, vertices, null);

			return localCylinder;
		} else if (volumeType == VolumeType.CAPSULE) {
			if (localCapsule == null) localCapsule = (Capsule)VolumeBuilder.fromGeometry(volumeType, this, vertices, null);

			return localCapsule;
		} else
			return null;
	}

	/** Callback method to notify, that the vertex data was changed. Resets the replacement vertex data and update state.
	 *
	 * @param constantData Set to true to also drop the cached volumes */
	public final void onVerticesChanged(boolean constantData) {
		if (constantData) { localBox = null; localSphere = null; localCylinder = null; localCapsule = null; }

		// With deformed set to false, skinning is reapplied on the next access. -2 makes the morph
		// check differ from any stored update stamp other than -2.
		lastMorphUpdate = lastSkinUpdate = -2;
		deformed = lastUpdateFlag = false;

		// Render with the original vertex data again
		this.vertexData = this.faceData.vertices;
		this.vertexDataRange = null;

		// The animated volumes are dropped only when constantData is true; bit 512 is set either
		// way.
		markBoundsDirty(constantData);
	}

	/** Internal marking model-dependent volumes as dirty. */
	private final void markBoundsDirty(boolean bv) {
		// Bit 512 marks the bounds dirty.
		this.flags |= 512;
		if (bv) { animatedBox = null; animatedSphere = null; animatedCylinder = null; animatedCapsule = null; }
	}

	final void markTransformDirty() {
		// Bit 0x100 (256) marks the transform dirty.
		this.flags |= 0x100;
	}

	public final KeyRange<VertexData> getVertexDataRange() {
		// Built lazily and reset to null whenever vertexData is replaced. Requires a model; with
		// no graph the range is filled with a null node.
		if (vertexDataRange == null) {
			vertexDataRange = new KeyRange<VertexData>();
			AnimGraph animGraph = model.getAnimationContext().getAnimGraph();
			AnimNode animNode = (animGraph != null) ? animGraph.getKeyFrameNode() : null;

			vertexData.fillKeyRange(vertexDataRange, animNode);
		}

		return vertexDataRange;
	}

	// -----------------------------------------------------//
	// SECTION: Geometry update
	// -----------------------------------------------------//


	/** Applies morph targets and skinning to a copy of the vertex data when they are out of date. */
	public final void onVerticesAccess(boolean debugCopy, boolean isFrontDraw) {
		VertexData vertexData = getVertices();
		
		// --> 1. FIND OUT WHAT SHOULD/CAN BE UPDATED

		boolean morphTargetsUpdate = vertexData.hasMorphTargets();

		boolean skinningUpdate = vertexData.hasSkinning() && this.model.skeleton != null;

		// Without renderer data, morph targets are reapplied on every access.
		if (morphTargetsUpdate && this.rendererData != null) morphTargetsUpdate = lastMorphUpdate != rendererData.lastAnimUpdate;

		// Skinning is reapplied when the model's update stamp moved, when nothing has been
		// deformed since the last reset, or when a front draw follows a non-front update.
		if (skinningUpdate && this.model.rendererData != null)
			skinningUpdate = lastSkinUpdate != this.model.rendererData.lastAnimUpdate || !this.deformed
					|| (isFrontDraw && !this.lastUpdateFlag);

		// --> 2. USE A TEMP REPLACEMENT BUFFER AND APPLY MORPH TARGETS AND SKINNING

		if (skinningUpdate || morphTargetsUpdate) {
			GeometryData geom = this;
		
			// Create duplicate copy of original data:
			if (geom.vertexData == geom.faceData.vertices) {
				VertexData origData = geom.faceData.vertices;
				// Precondition: positions exist, and the data has skinning, morph targets or the
				// physic flag.
				if (!((origData.positions != null) && (origData.hasSkinning() || origData.hasMorphTargets() || origData.physic))) throw new IllegalStateException();
				
				VertexData tempData  = new VertexData();
				tempData.set(origData);
				tempData.positions = origData.positions.clone();
				if (origData.normals != null) tempData.normals = origData.normals.clone();
				if (origData.tangents != null) tempData.tangents = origData.tangents.clone();

				geom.vertexData = tempData;
				geom.vertexDataRange = null;
			}

			VertexData updateBuffer = geom.vertexData;
			// Skinning reads from the morphed buffer once morph targets were applied, so both
			// deformations stack.
			VertexData origData = vertexData;

			if (morphTargetsUpdate) {
				MorphTargets morphTargets = getVertices().morphTargets;
				morphTargets.apply(this, origData, updateBuffer, isFrontDraw);
				origData = updateBuffer;
				if (rendererData != null) lastMorphUpdate = rendererData.lastAnimUpdate;

			}

			if (skinningUpdate) {
				Skin skin = getVertices().skin;
				skin.apply(origData, updateBuffer, model.skinMatrices, isFrontDraw);
				if (this.model.rendererData != null) lastSkinUpdate = model.rendererData.lastAnimUpdate;
			}
			deformed = true;
			lastUpdateFlag = isFrontDraw;
			// The vertices moved, so the cached animated volumes are dropped.
			markBoundsDirty(true);
		}
	}

	public final VertexData getVertices() {
		return faceData.vertices;
	}

	public final void setMaterialKey(String materialKey) {
		setMaterialKey((Object)materialKey);
	}

	public final void setMaterialKey(int materialIndex) {
		setMaterialKey(materialIndex < 0 ? null : Integer.valueOf(materialIndex));
	}

	public final void setMaterialKey(AssetKey materialKey) {
		setMaterialKey((Object)materialKey);
	}

	/** @param materialKey An Integer, String or {@link AssetKey} identifying the material, or null.
	 * @throws IllegalArgumentException if the key has another type. */
	public final void setMaterialKey(Object materialKey) {
		Class<?> keyClass;
		// Exact classes are compared, so subclasses of these types are rejected.
		if (materialKey != null && (keyClass = materialKey.getClass()) != Integer.class && keyClass != String.class && keyClass != AssetKey.class) throw new IllegalArgumentException();
		// An equal key leaves the material clean.
		if (Objects.equals(this.materialKey, materialKey)) return;
		this.materialKey = materialKey;
		markMaterialDirty();
	}
	
	/** Internal method to mark the material as dirty.*/
	final void markMaterialDirty() {
		this.flags |= 4096;
	}
	
	/** Returns true if the geometry is visible and not culled. */
	public final boolean isVisibleAndNotCulled() {
		int mask = 32 | 64;
		// True only when bit 32 is set and bit 64 is clear.
		return (flags & mask) == 32;
	}

	@Override
	public final boolean isVisible() {
		return (flags & 32) != 0;
	}

	public final void setVisible(boolean visible) {
		// Bit 1024 is set only on an actual change and is never cleared here.
		if (((flags & 32) != 0) != visible) {
			if (visible)
				flags |= 32;
			else
				flags &= ~32;
			// Mark the visibility as changed.
			flags |= 1024;
		}
	}

	@Override
	public final boolean isCulled() {
		return (flags & 64) != 0;
	}
	
	@Override
	public final void setCulled(boolean hide) {
		// Bit 2048 is set only on an actual change and is never cleared here.
		if (((flags & 64) != 0) != hide) {
			if (hide)
				flags |= 64;
			else
				flags &= ~64;
			// Mark the culling state as changed.
			flags |= 2048;
		}
	}

	public final boolean isDrawBoundingVolume() {
		return (flags & 128) != 0;
	}

	public final void setDrawBoundingVolume(boolean visible) {
		if (visible)
			flags |= 128;
		else
			flags &= ~128;
	}

	// -----------------------------------------------------//
	// SECTION: Getters
	// -----------------------------------------------------//


	public final FaceData getFaceData() {
		return faceData;
	}

	public final Object getMaterialKey() {
		return materialKey;
	}
}
