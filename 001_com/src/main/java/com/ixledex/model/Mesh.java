package com.ixledex.model;

import app.engine.TangentBasis;
import app.engine.VolumeBuilder;

import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.IVolume;

import java.io.IOException;

/** A node of the mesh tree of a {@link Model}: geometries with an optional animated transform, which may follow a joint. */
public class Mesh implements ICullable {

	private static final int VISIBLE = 1, CULLED = 2, DRAW_BV = 4;

	public String name;

	private Array<GeometryData> geometries = new Array<GeometryData>(1);
	private Array<Mesh> childs = new Array<Mesh>(0);
	private KeyFrame<Transform> transforms;
	private Transform transform;
	private final Mat4x4 matrix = new Mat4x4();
	private String linkToJoint;
	private int flags = VISIBLE;
	Model model;

	public Mesh() {
	}

	@Override
	public String toString() {
		return name == null ? "mesh@" + hashCode() : name;
	}

	// -----------------------------------------------------//
	// SECTION: hierarchy
	// -----------------------------------------------------//

	public final Array<Mesh> getChilds() {
		return childs;
	}

	/** Replaces the children and returns the previous ones. Null leaves no children. */
	public final Array<Mesh> setChilds(Array<Mesh> childs) {
		Array<Mesh> old = this.childs;
		this.childs = childs == null ? new Array<Mesh>(0) : childs;
		return old;
	}

	public final int getNumChilds() {
		return childs.size();
	}

	public final void addChild(Mesh child) {
		childs.add(child);
		if (model != null) child.link(model, this);
	}

	public final void removeChild(Mesh child) {
		childs.remove(child);
	}

	/** Links the geometries and children to the model again, after the tree was changed. */
	public final void onHierarchyChanged() {
		if (model != null) link(model, null);
	}

	final void link(Model model, Mesh parent) {
		this.model = model;
		for (GeometryData geometry : geometries) {
			if (geometry.model != model || geometry.mesh != this) {
				geometry.model = model;
				geometry.mesh = this;
				geometry.markMaterialDirty();
				geometry.markTransformDirty();
			}
		}
		for (Mesh child : childs)
			child.link(model, this);
	}

	/**
	 * Copies this mesh.
	 * @param copyChilds the children are copied too, else the copy shares the child array
	 * @param copyGeometries the geometries are copied (sharing their faces and vertices), else shared
	 * @param copyTransforms the transform keys are copied, else shared */
	public final Mesh duplicate(boolean copyChilds, boolean copyGeometries, boolean copyTransforms) {
		Mesh copy = new Mesh();
		copy.name = name;
		copy.flags = flags;
		copy.linkToJoint = linkToJoint;
		for (GeometryData geometry : geometries)
			copy.geometries.add(copyGeometries ? geometry.with(geometry.faceData) : geometry);
		if (copyChilds) {
			for (Mesh child : childs)
				copy.childs.add(child.duplicate(true, copyGeometries, copyTransforms));
		} else {
			copy.childs = childs;
		}
		if (transforms != null && copyTransforms) {
			copy.transforms = new KeyFrame<Transform>(transforms.size());
			for (int i = 0; i < transforms.size(); i++)
				copy.transforms.insert(transforms.getTimeAt(i), transforms.getValueAt(i).clone());
		} else {
			copy.transforms = transforms;
		}
		copy.updateTransform(null);
		return copy;
	}

	// -----------------------------------------------------//
	// SECTION: geometries
	// -----------------------------------------------------//

	public final Array<GeometryData> getGeometries() {
		return geometries;
	}

	/** Replaces the geometries and returns the previous ones. Null leaves no geometry. */
	public final Array<GeometryData> setGeometries(Array<GeometryData> geometries) {
		Array<GeometryData> old = this.geometries;
		this.geometries = geometries == null ? new Array<GeometryData>(1) : geometries;
		if (model != null) link(model, null);
		return old;
	}

	public final void addGeometry(GeometryData geometry) {
		geometries.add(geometry);
		if (model != null) {
			geometry.model = model;
			geometry.mesh = this;
			geometry.markMaterialDirty();
		}
	}

	public final void removeGeometry(GeometryData geometry) {
		geometries.remove(geometry);
	}

	public final int getNumGeometries() {
		return geometries.size();
	}

	/** @return The number of faces of the geometries of this mesh. */
	public final int getNumFaces() {
		int count = 0;
		for (GeometryData geometry : geometries)
			count += geometry.faceData.getNumFaces();
		return count;
	}

	/**
	 * Computes the tangents of the geometries flagged in use that have positions, normals and
	 * texture coordinates but no tangents yet.
	 */
	public final void useTangents(boolean[] use) {
		final TangentBasis basis = new TangentBasis();
		final Vec3 tangent = new Vec3(), bitangent = new Vec3(), normal = new Vec3(), tmp = new Vec3();
		final int[] face = new int[3];
		for (int g = 0; g < geometries.size() && g < use.length; g++) {
			if (!use[g]) continue;
			GeometryData geometry = geometries.get(g);
			VertexData vertices = geometry.getVertices();
			if (vertices.tangents != null || vertices.positions == null || vertices.normals == null || vertices.texCoords == null) continue;
			Faces faces = geometry.faceData.faces;
			Vec3Array tangents = new Vec3Array(vertices.positions.length);
			float handedness = 0;
			for (int f = 0, n = faces.getNumFaces(); f < n; f++) {
				faces.get(f, face);
				basis.computeTangents(vertices.positions, vertices.texCoords, face, tangent, bitangent);
				for (int c = 0; c < 3; c++)
					tangents.add(face[c], tangent);
				vertices.normals.get(face[0], normal);
				handedness += tmp.cross(normal, tangent).dot(bitangent) < 0 ? -1 : 1;
			}
			TangentBasis.orthogonalize(tangents.length, vertices.normals, tangents);
			vertices.tangents = tangents;
			geometry.faceData.tangentOrientation = handedness < 0 ? -1 : 1;
			if (vertices.rendererData != null) vertices.rendererData.updateVtx();
			geometry.onVerticesChanged(false);
		}
	}

	final void markMaterialDirty() {
		for (GeometryData geometry : geometries)
			geometry.markMaterialDirty();
		for (Mesh child : childs)
			child.markMaterialDirty();
	}

	// -----------------------------------------------------//
	// SECTION: transform and animation
	// -----------------------------------------------------//

	/** @return The current transform, or null if the mesh has none. */
	public final Transform getTransform() {
		return transform;
	}

	public final Transform getTransform(Transform result) {
		if (transform == null)
			result.setIdentity();
		else
			result.set(transform);
		return result;
	}

	/** Replaces the transform keys by the given transform; null removes the transform. */
	public final void setTransform(Transform transform) {
		if (transform == null) {
			transforms = null;
		} else {
			transforms = new KeyFrame<Transform>(1);
			transforms.insert(0f, transform.clone());
		}
		updateTransform(null);
	}

	/** Applies the given transform after each transform key of this mesh. */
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
	}

	/** @return The current matrix, including the joint the mesh follows. */
	public final Mat4x4 getMatrix() {
		return matrix;
	}

	public final Mat4x4 getMatrix(Mat4x4 result) {
		result.set(matrix);
		return result;
	}

	public final KeyFrame<Transform> getTransforms() {
		return transforms;
	}

	public final void setTransforms(KeyFrame<Transform> transforms) {
		this.transforms = transforms;
		updateTransform(null);
	}

	/** Resets the morph key ranges of the geometries, so they follow a changed animation. */
	public final void onAnimationChanged() {
		for (GeometryData geometry : geometries)
			if (geometry.getVertices().hasMorphing()) geometry.onVerticesChanged(false);
		for (Mesh child : childs)
			child.onAnimationChanged();
	}

	public final boolean isLinkedToJoint() {
		return linkToJoint != null;
	}

	public final String getLinkToJoint() {
		return linkToJoint;
	}

	/** @param joint The name of the joint of the model skeleton this mesh follows, or null. */
	public final void setLinkToJoint(String joint) {
		this.linkToJoint = joint;
	}

	final void update(Model model, AnimNode node) {
		updateTransform(node);
		if (linkToJoint != null && model.skeleton != null && model.skeletonAbsoluteMatrices != null) {
			int joint = model.skeleton.jointNameToID(linkToJoint);
			if (joint >= 0) {
				if (transform == null) transform = new Transform();
				matrix.multiply(model.skeletonAbsoluteMatrices[joint], matrix);
				transform.setMatrix(matrix);
			}
		}
		if (node != null || linkToJoint != null)
			for (GeometryData geometry : geometries)
				geometry.markTransformDirty();
		for (Mesh child : childs)
			child.update(model, node);
	}

	private void updateTransform(AnimNode node) {
		transform = updateTransform(transforms, transform, node, matrix);
	}

	/** Sets matrix from the transforms at the node (at time 0 without one).
	 * @return transform, or a new one if it is null; null and identity without transforms */
	static Transform updateTransform(KeyFrame<Transform> transforms, Transform transform, AnimNode node, Mat4x4 matrix) {
		if (transforms == null || transforms.isEmpty()) {
			matrix.setIdentity();
			return null;
		}
		if (transform == null) transform = new Transform();
		if (node != null)
			transforms.getValue(transform, node);
		else
			transforms.getValue(transform, 0f);
		transform.getMatrix(matrix);
		return transform;
	}

	// -----------------------------------------------------//
	// SECTION: visibility
	// -----------------------------------------------------//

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

	/** @return The volume of the visible geometries and children, in mesh space. */
	@Override
	public final IVolume<?> getVolume(int options) {
		return VolumeBuilder.fromMesh(options, this, false, false, false, true, false);
	}

	// -----------------------------------------------------//
	// SECTION: resources
	// -----------------------------------------------------//

	final void destroy(IGLApi api) {
		for (GeometryData geometry : geometries)
			geometry.destroy(api);
		for (Mesh child : childs)
			child.destroy(api);
	}

	final void onContextLost() {
		for (GeometryData geometry : geometries) {
			Renderer.onContextLost(geometry.rendererData);
			Renderer.onContextLost(geometry.faceData.rendererData);
			GeometryData.onContextLost(geometry.getVertices());
		}
		for (Mesh child : childs)
			child.onContextLost();
	}

	// -----------------------------------------------------//
	// SECTION: .jmf binary format
	// -----------------------------------------------------//

	static final Mesh read(IByteInputStream in, String[] names) throws IOException {
		in.readByte();
		Mesh mesh = new Mesh();
		mesh.name = Model.readString(in, names, true);
		mesh.linkToJoint = Model.readString(in, names, true);
		mesh.flags = in.readInt();
		if (Model.readBoolean(in)) mesh.transforms = KeyFrame.read(in);
		for (int i = 0, n = in.readInt(); i < n; i++)
			mesh.geometries.add(GeometryData.read(in, names));
		for (int i = 0, n = in.readInt(); i < n; i++)
			mesh.childs.add(read(in, names));
		mesh.updateTransform(null);
		return mesh;
	}

	final void write(IByteOutputStream out, Array<String> strings) throws IOException {
		out.writeByte((byte) 1);
		out.writeInt(strings.indexOf(name));
		out.writeInt(strings.indexOf(linkToJoint));
		out.writeInt(flags);
		Model.writeBoolean(out, transforms != null);
		if (transforms != null) KeyFrame.write(out, transforms, Transform.class);
		out.writeInt(geometries.size());
		for (GeometryData geometry : geometries)
			Model.writeGeometry(out, geometry, strings);
		out.writeInt(childs.size());
		for (Mesh child : childs)
			child.write(out, strings);
	}
}
