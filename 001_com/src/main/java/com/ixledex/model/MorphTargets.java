/*
 * Blends named offset targets onto base vertex data, with weights sampled from the model's current
 * animation. weights gathers one weight per target from the morph motions that the playing
 * animation lists. apply sums the weighted offsets into a destination, while getHwTargets instead
 * picks the strongest targets for a given number of slots. Volumes over the base plus each fully
 * applied target are cached per volume type and cleared when targets are added or transformed.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.util.Array;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeComputer;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;

/**
 * Named morph targets of a vertex data, each an offset from the base vertices. Their weights come
 * from the morph motions of the animation the model plays.
 */
public final class MorphTargets implements Cloneable {

	private final Array<String> names = new Array<String>();
	/**
	 * Parallel to names: targets.get(i) is the target named names.get(i).
	 */
	private final Array<VertexData> targets = new Array<VertexData>();
	private final IVolume<?>[] volumes = new IVolume<?>[VolumeType.values().length];

	public MorphTargets() {
	}

	/** @param target Offsets from the base vertices. */
	public final void addTarget(String name, VertexData target) {
		names.add(name);
		targets.add(target);
		java.util.Arrays.fill(volumes, null);
	}

	public final int getNumTargets() {
		return targets.size();
	}

	public final Iterable<VertexData> getTargetVertexDatas() {
		return targets;
	}

	/** @return The current weight of each target, from the morph motions of the animation of the geometry's model. */
	private float[] weights(GeometryData geometry) {
		float[] weights = new float[targets.size()];
		Model model = geometry.model;
		// Without a model or a playing animation every weight stays 0, and the geometry's names
		// and weights are left unchanged.
		if (model == null) return weights;
		AnimGraph graph = model.getAnimationContext().getAnimGraph();
		AnimNode node = graph == null ? null : graph.getKeyFrameNode();
		Animation animation = model.getAnimationContext().getAnimation();
		if (animation == null) return weights;
		Percent weight = new Percent();
		for (MorphMotion motion : model.morphMotions) {
			// Only motions that the current animation lists contribute; if several of them key the
			// same target, the last one in model.morphMotions sets its weight.
			if (!animation.morphMotions.contains(motion.name)) continue;
			for (int i = 0; i < names.size(); i++) {
				KeyFrame<Percent> keys = motion.targetKeys.get(names.get(i));
				if (keys == null || keys.isEmpty()) continue;
				// Samples at the key frame node's time when the animation graph supplies one,
				// otherwise at the animation start.
				if (node != null)
					keys.getValue(weight, node);
				else
					keys.getValue(weight, animation.start);
				weights[i] = weight.get();
			}
		}
		geometry.names = names.toArray(new String[0]);
		geometry.weights = weights;
		return weights;
	}

	/** Writes the base vertices of from plus the weighted targets into to. */
	public final void apply(GeometryData geometry, VertexData from, VertexData to, boolean isFrontDraw) {
		float[] weights = weights(geometry);
		// The last argument picks the attribute to blend: 0 for positions, 1 for normals, 2 for
		// tangents.
		add(from.positions, to.positions, weights, 0);
		add(from.normals, to.normals, weights, 1);
		add(from.tangents, to.tangents, weights, 2);
		if (to.rendererData != null) to.rendererData.updateVtx();
	}

	private void add(Vec3Array base, Vec3Array result, float[] weights, int kind) {
		if (base == null || result == null) return;
		final Vec3 sum = new Vec3(), offset = new Vec3();
		// Only vertices present in both base and result are written; a vertex past a target's
		// length gets no offset from that target.
		for (int v = 0, n = Math.min(base.length, result.length); v < n; v++) {
			base.get(v, sum);
			for (int t = 0; t < weights.length; t++) {
				VertexData data = targets.get(t);
				Vec3Array target = kind == 0 ? data.positions : kind == 1 ? data.normals : data.tangents;
				if (weights[t] == 0 || target == null || v >= target.length) continue;
				// Adds the offset scaled by the weight; e.g. base (1, 0, 0) with offset (0, 2, 0)
				// at weight 0.5 gives (1, 1, 0).
				sum.addScale(sum, target.get(v, offset), weights[t]);
			}
			// Normals and tangents are renormalized because summed directions lose unit length;
			// positions are not.
			if (kind != 0) sum.normalize();
			result.set(v, sum);
		}
	}

	/** Puts the (up to) four targets of highest current weight into vertexDatas and their weights into weights; other slots get null and 0. */
	public final void getHwTargets(GeometryData geometry, VertexData[] vertexDatas, float[] weights) {
		float[] all = weights(geometry);
		boolean[] used = new boolean[all.length];
		// The slot count is vertexDatas.length, and weights needs at least that many entries. Each
		// slot takes the largest unused nonzero weight, with ties going to the lower index; e.g.
		// weights {0.2, 0, 0.7, 0.2} fill four slots with targets 2, 0 and 3, then null with
		// weight 0.
		for (int slot = 0; slot < vertexDatas.length; slot++) {
			int best = -1;
			for (int t = 0; t < all.length; t++)
				if (!used[t] && all[t] != 0 && (best < 0 || all[t] > all[best])) best = t;
			if (best >= 0) used[best] = true;
			vertexDatas[slot] = best < 0 ? null : targets.get(best);
			weights[slot] = best < 0 ? 0 : all[best];
		}
	}

	/** @return The volume of the base vertices and every fully applied target. */
	public final IVolume computeVolume(VolumeType volumeType, GeometryData geometry) {
		IVolume<?> volume = volumes[volumeType.ordinal()];
		if (volume == null) {
			Vec3Array base = geometry.getVertices().positions;
			// Capacity covers the base plus one full copy per target, e.g. 100 vertices and 2
			// targets give 300; n counts the points actually set, since a target shorter than the
			// base adds fewer.
			Vec3Array points = new Vec3Array(base.length * (targets.size() + 1));
			Vec3 p = new Vec3(), offset = new Vec3();
			int n = 0;
			for (int v = 0; v < base.length; v++)
				points.set(n++, base.get(v, p));
			for (VertexData target : targets)
				if (target.positions != null)
					for (int v = 0; v < base.length && v < target.positions.length; v++)
						points.set(n++, base.get(v, p).add(target.positions.get(v, offset)));
			volumes[volumeType.ordinal()] = volume = VolumeComputer.compute(volumeType, points, n);
		}
		return volume;
	}

	public final MorphTargets mapIndices(int[] old2NewMap, int newVertexNum) {
		MorphTargets result = new MorphTargets();
		for (int i = 0; i < targets.size(); i++)
			result.addTarget(names.get(i), targets.get(i).mapIndices(old2NewMap, newVertexNum));
		return result;
	}

	/** Transforms the offsets as directions: targets move with the base vertices. */
	public final boolean multiply(Mat4x4 matrix) {
		Vec3 v = new Vec3();
		for (VertexData target : targets) {
			if (target.positions != null)
				for (int i = 0; i < target.positions.length; i++)
					target.positions.set(i, matrix.transform(v, target.positions.get(i, v)));
			if (target.normals != null) target.normals.transform(matrix, false);
			if (target.tangents != null) target.tangents.transform(matrix, false);
		}
		java.util.Arrays.fill(volumes, null);
		// Reports a change whenever any target exists, whether or not the matrix moved anything.
		return !targets.isEmpty();
	}

	@Override
	public final MorphTargets clone() {
		MorphTargets result = new MorphTargets();
		for (int i = 0; i < targets.size(); i++)
			result.addTarget(names.get(i), targets.get(i).clone());
		return result;
	}

	static final MorphTargets read(IByteInputStream in, String[] names) throws IOException {
		// Skips the leading byte that write stores as 1, then reads a target count and, for each
		// target, its name and offset vertex data.
		in.readByte();
		MorphTargets result = new MorphTargets();
		for (int i = 0, n = in.readInt(); i < n; i++) {
			String name = Model.readString(in, names, true);
			result.addTarget(name, VertexData.readVertexData(in, names));
		}
		return result;
	}

	final void write(IByteOutputStream out, Array<String> strings) throws IOException {
		out.writeByte((byte) 1);
		out.writeInt(targets.size());
		for (int i = 0; i < targets.size(); i++) {
			out.writeInt(strings.indexOf(names.get(i)));
			targets.get(i).writeVertexData(out, strings);
		}
	}
}
