package com.ixledex.model;

import app.engine.MotionRetargeter;

import com.ixledex.animation.Animation;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A joint hierarchy given by its bind pose, with the joint motions of the animations. Every motion
 * has the joints of the bind pose in the same order.
 */
public final class Skeleton {

	private JointMotion bindPose;
	private final Array<JointMotion> motions = new Array<JointMotion>();
	/** Inverse absolute bind pose matrix of each joint. */
	Mat4x4[] inverseBindMatrices;

	public Skeleton(JointMotion bindPose) {
		this.bindPose = bindPose;
	}

	public final JointMotion getBindPose() {
		return bindPose;
	}

	public final void addMotion(JointMotion motion) {
		motions.add(motion);
	}

	public final void removeMotion(JointMotion motion) {
		motions.remove(motion);
	}

	/** @param index Index of the motion; the bind pose is not one of them. */
	public final JointMotion getMotion(int index) {
		return motions.get(index);
	}

	/** @return The motion of that name, the bind pose for {@link JointMotion#BIND_POSE}, or null. */
	public final JointMotion getMotion(String name) {
		if (name == null) return null;
		if (name.equals(bindPose.name)) return bindPose;
		for (JointMotion motion : motions)
			if (name.equals(motion.name)) return motion;
		return null;
	}

	public final int getNumMotions() {
		return motions.size();
	}

	/** @return The index of the joint of that name, or -1. */
	public final int jointNameToID(String name) {
		return bindPose.indexOf(name);
	}

	/** Renames a joint in the bind pose and every motion. */
	public final void renameJoint(int index, String name) {
		bindPose.joints[index].name = name;
		for (JointMotion motion : motions)
			motion.joints[index].name = name;
	}

	/** Computes the inverse absolute bind pose matrix of each joint. */
	public final void makeBindPoseMatrices() {
		int numJoints = bindPose.joints.length;
		Mat4x4[] absolute = Mat4x4.allocate(numJoints);
		bindPose.getAbsoluteMatrices(absolute, 0f);
		inverseBindMatrices = Mat4x4.allocate(numJoints);
		for (int i = 0; i < numJoints; i++)
			inverseBindMatrices[i].inverse(absolute[i]);
	}

	/**
	 * Orders the joints so that every parent comes before its children, keeping the order
	 * otherwise.
	 * @return The mapping from old to new joint index, or null if the order did not change.
	 */
	public final HashMap<Integer, Integer> sort() {
		final Joint[] joints = bindPose.joints;
		final int numJoints = joints.length;
		HashMap<Integer, Integer> mapping = new HashMap<Integer, Integer>();
		boolean[] placed = new boolean[numJoints];
		int next = 0;
		boolean changed = false;
		while (next < numJoints) {
			int before = next;
			for (int i = 0; i < numJoints; i++) {
				if (!placed[i] && (joints[i].parent < 0 || placed[joints[i].parent])) {
					placed[i] = true;
					changed |= i != next;
					mapping.put(i, next++);
				}
			}
			if (before == next) throw new IllegalStateException("Cyclic joint hierarchy");
		}
		if (!changed) return null;
		bindPose.reorderJoints(mapping);
		for (JointMotion motion : motions)
			motion.reorderJoints(mapping);
		if (inverseBindMatrices != null) makeBindPoseMatrices();
		return mapping;
	}

	/** Changes the joint indices of the skin vertices of the model and its children by the mapping from {@link #sort()}. */
	public final void applySort(Model model, HashMap<Integer, Integer> mapping) {
		for (int lod = 0; lod < model.getNumLodLevels(); lod++)
			for (Mesh mesh : model.getMeshes(lod))
				remapSkin(mesh, mapping);
		for (Model child : model.getChilds())
			applySort(child, mapping);
	}

	private static void remapSkin(Mesh mesh, Map<Integer, Integer> mapping) {
		for (GeometryData geometry : mesh.getGeometries()) {
			SkinData skin = geometry.getVertices().skin;
			if (skin == null) continue;
			SkinVertices vertices = skin.skinVertices;
			for (int v = 0; v < vertices.length; v++)
				for (int s = 0; s < SkinVertices.NUM_INFLUENCES; s++) {
					Integer id = mapping.get(vertices.getMatrixID(v, s));
					vertices.setMatrixID(v, s, id == null ? 0 : id);
				}
		}
		for (Mesh child : mesh.getChilds())
			remapSkin(child, mapping);
	}

	/** Applies the matrix to the root joints of the bind pose and every motion. */
	public final void transform(Mat4x4 matrix) {
		Transform t = new Transform();
		t.setMatrix(matrix);
		for (Joint joint : bindPose.joints)
			if (joint.parent < 0) joint.applyTransform(t);
		for (JointMotion motion : motions)
			for (Joint joint : motion.joints)
				if (joint.parent < 0) joint.applyTransform(t);
		makeBindPoseMatrices();
	}

	/**
	 * Keeps only the selected joints. A kept joint whose parent is dropped is attached to its
	 * nearest kept ancestor; skin influences of dropped joints go to that ancestor too.
	 */
	public final void filter(Model model, boolean[] selected) {
		final Joint[] joints = bindPose.joints;
		HashMap<Integer, Integer> keep = new HashMap<Integer, Integer>();
		for (int i = 0, next = 0; i < joints.length; i++)
			if (selected[i]) keep.put(i, next++);
		HashMap<Integer, Integer> skinMapping = new HashMap<Integer, Integer>();
		for (int i = 0; i < joints.length; i++) {
			int j = i;
			while (j >= 0 && !selected[j])
				j = joints[j].parent;
			skinMapping.put(i, j < 0 ? 0 : keep.get(j));
		}
		boolean global = bindPose.hasUnselectedParent(selected);
		bindPose = bindPose.filterJoints(global, keep);
		for (int m = 0; m < motions.size(); m++)
			motions.set(m, motions.get(m).filterJoints(global, keep));
		applySort(model, skinMapping);
		makeBindPoseMatrices();
		model.skeletonAbsoluteMatrices = null;
		model.initialize();
	}

	/** @return A deep copy of the bind pose and motions. */
	public final Skeleton duplicate() {
		Skeleton copy = new Skeleton(bindPose.clone());
		for (JointMotion motion : motions)
			copy.motions.add(motion.clone());
		copy.inverseBindMatrices = inverseBindMatrices;
		return copy;
	}

	/**
	 * Retargets a motion of another skeleton onto this one and adds it with its animation to the
	 * model.
	 * @param model The model of this skeleton.
	 * @param motion The source motion and its animation.
	 * @param sourceBindPose The bind pose of the source skeleton.
	 * @param jointNameMap Maps the joint names of this skeleton to those of the source.
	 * @param keepBindPose Joints of this skeleton that keep their bind pose.
	 * @param skipFirstKey The first key of the source (often a T-pose) is left out.
	 * @param useRestRotation Joints without mapped children also take the source rotation relative to its rest pose.
	 * @param scaleToTarget Root moves are scaled by the ratio of the root heights.
	 * @param name Name of the new animation and motion, or null for the source animation name.
	 * @return The new motion. */
	public final Motion retarget(Model model, Motion motion, JointMotion sourceBindPose, Map<String, String> jointNameMap,
			Set<String> keepBindPose, boolean skipFirstKey, boolean useRestRotation, boolean scaleToTarget, String name) {
		MotionRetargeter r = new MotionRetargeter(model, motion, sourceBindPose, jointNameMap, keepBindPose, skipFirstKey,
				useRestRotation, scaleToTarget);
		final Joint[] joints = bindPose.joints;
		final int numJoints = joints.length;
		r.jointEnabled = new boolean[numJoints];
		for (int i = 0; i < numJoints; i++)
			r.jointEnabled[i] = r.findMappedJoint(joints[i].name, sourceBindPose) != null
					&& (keepBindPose == null || !keepBindPose.contains(joints[i].name));
		r.targetBase = MotionRetargeter.copyMotion("base", bindPose);
		r.targetRest = MotionRetargeter.copyMotion("rest", bindPose);
		r.restMotion = r.samplePose("rest", sourceBindPose, 0f);
		// Roots move by their offset from the source rest pose, so the rest roots stand where the source's do.
		for (int i = 0; i < numJoints; i++)
			if (joints[i].parent < 0)
				r.targetRest.joints[i].keys.getValueAt(0).setPosition(r.restMotion.joints[i].keys.getValueAt(0).getPosition(new Vec3()));
		r.targetRestTwist = restTwists(r, r.targetRest);
		r.sourceRestTwist = restTwists(r, r.restMotion);
		r.positionScale = scaleToTarget ? rootHeight(bindPose) / Math.max(1e-6f, rootHeight(sourceBindPose)) : 1f;
		r.retarget();

		JointMotion result = r.retargeted;
		Animation animation = motion.animation.clone();
		if (name != null) animation.name = name;
		result.name = animation.name;
		model.addAnimation(animation, result);
		return new Motion(animation, result);
	}

	/** The twist of the chain from each joint to its first enabled descendant. */
	private static float[] restTwists(MotionRetargeter r, JointMotion pose) {
		float[] twists = new float[pose.joints.length];
		Vec3 axis = new Vec3();
		for (int i = 0; i < twists.length; i++) {
			Array<Joint> children = r.findEnabledChildren(pose, pose.joints[i]);
			if (!children.isEmpty())
				twists[i] = MotionRetargeter.chainTwistAngle(MotionRetargeter.getJointChain(pose, pose.joints[i], children.get(0)), axis);
		}
		return twists;
	}

	private static float rootHeight(JointMotion pose) {
		Vec3 position = new Vec3();
		for (Joint joint : pose.joints)
			if (joint.parent < 0) {
				joint.keys.getValueAt(0).getPosition(position);
				return Math.abs(position.y);
			}
		return 1f;
	}

	// -----------------------------------------------------//
	// SECTION: .jmf binary format
	// -----------------------------------------------------//

	static final Skeleton read(IByteInputStream in, String[] names) throws IOException {
		in.readByte();
		Skeleton skeleton = new Skeleton(JointMotion.read(in, names));
		for (int i = 0, n = in.readInt(); i < n; i++)
			skeleton.motions.add(JointMotion.read(in, names));
		skeleton.makeBindPoseMatrices();
		return skeleton;
	}

	final void write(IByteOutputStream out, Array<String> strings) throws IOException {
		out.writeByte((byte) 1);
		bindPose.write(out, strings);
		out.writeInt(motions.size());
		for (JointMotion motion : motions)
			motion.write(out, strings);
	}
}
