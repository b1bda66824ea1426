/*
 * Holds per-vertex joint ids and weights in a SkinVertices and blends source vertex data into
 * destination vertex data with them: positions go through multiply, while normals and tangents go
 * through transform and are renormalized. It also caches per-joint bind-pose volumes for each
 * volume type, remaps vertices to new indices, and reads or writes its data as a byte, the vertex
 * count, then all ids and all weights.
 */
package com.ixledex.model;

import app.engine.VolumeBuilder;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;

/** The joint influences of the vertices of a vertex data, and the skinning they drive. */
public final class SkinData implements Skin, Cloneable {

	public final SkinVertices skinVertices;

	/** Bind pose volume of the vertices of each joint, per volume type. */
	private final IVolume<?>[][] boneBvs = new IVolume<?>[VolumeType.values().length][];

	public SkinData(int vertexCount) {
		this(new SkinVertices(vertexCount));
	}

	private SkinData(SkinVertices skinVertices) {
		this.skinVertices = skinVertices;
	}

	@Override
	public final SkinData clone() {
		return new SkinData(skinVertices.clone());
	}

	@Override
	public final void apply(VertexData from, VertexData to, Mat4x4[] matrices, boolean isFrontDraw) {
		// The last argument selects multiply for positions and transform plus normalization for
		// normals and tangents.
		skin(from.positions, to.positions, matrices, true);
		skin(from.normals, to.normals, matrices, false);
		skin(from.tangents, to.tangents, matrices, false);
		// The renderer is told only after all three arrays are written.
		if (to.rendererData != null) to.rendererData.updateVtx();
	}

	/** Writes the weighted sum of the joint-transformed source vectors to destination. */
	private void skin(Vec3Array source, Vec3Array destination, Mat4x4[] matrices, boolean points) {
		if (source == null || destination == null) return;
		final Vec3 in = new Vec3(), out = new Vec3(), sum = new Vec3();
		// Clamping to the shortest of the three lengths keeps every index in range when the arrays
		// differ in size.
		final int count = Math.min(Math.min(source.length, destination.length), skinVertices.length);
		for (int v = 0; v < count; v++) {
			source.get(v, in);
			sum.setZero();
			float total = 0;
			for (int s = 0; s < SkinVertices.NUM_INFLUENCES; s++) {
				float weight = skinVertices.getWeight(v, s);
				if (weight == 0) continue;
				int id = skinVertices.getMatrixID(v, s);
				// A skipped slot adds nothing to total, so a vertex whose slots are all skipped
				// keeps its source value.
				if (id < 0 || id >= matrices.length) continue;
				if (points)
					matrices[id].multiply(out, in);
				else
					matrices[id].transform(out, in);
				sum.addScale(sum, out, weight);
				total += weight;
			}
			// For example, weights 0.7 and 0.3 on two valid joints give total 1; with no usable
			// slot, total stays 0 and the vertex is copied.
			if (total == 0)
				sum.set(in);
			else if (!points)
				sum.normalize();
			destination.set(v, sum);
		}
	}

	/**
	 * @return Per joint of the skeleton, the bind pose volume of the vertices it influences, or null
	 *         where it influences none. */
	public final IVolume[] getBoneBvs(Skeleton skeleton, GeometryData geometry, VolumeType volumeType) {
		IVolume<?>[] volumes = boneBvs[volumeType.ordinal()];
		int numJoints = skeleton.getBindPose().joints.length;
		// The cache is rebuilt only when it is missing or the skeleton's joint count differs from
		// the cached array length.
		if (volumes == null || volumes.length != numJoints) {
			volumes = new IVolume<?>[numJoints];
			Vec3Array positions = geometry.getVertices().positions;
			for (int j = 0; j < numJoints; j++)
				volumes[j] = VolumeBuilder.fromSkinnedVertices(volumeType, positions, skinVertices, j);
			boneBvs[volumeType.ordinal()] = volumes;
		}
		return volumes;
	}

	/** @return A copy whose vertex old2NewMap[i] is vertex i of this one. */
	public final SkinData mapIndices(int[] old2NewMap, int newVertexNum) {
		SkinData result = new SkinData(newVertexNum);
		// Negative map entries drop a vertex, and result vertices that nothing maps to keep zero
		// weights.
		for (int i = 0; i < old2NewMap.length && i < skinVertices.length; i++)
			if (old2NewMap[i] >= 0) result.skinVertices.set(skinVertices, i, old2NewMap[i]);
		return result;
	}

	static final SkinData read(IByteInputStream in) throws IOException {
		// The leading byte is skipped; write puts 1 there.
		in.readByte();
		int length = in.readInt();
		// The upper bound keeps length times 4 within int range; 536870911 is the largest accepted
		// count.
		if (length < 0 || length > Integer.MAX_VALUE / SkinVertices.NUM_INFLUENCES) throw new IOException("Invalid skin size: " + length);
		SkinData skin = new SkinData(length);
		in.readInts(skin.skinVertices.ids, 0, skin.skinVertices.ids.length);
		in.readFloats(skin.skinVertices.weights, 0, skin.skinVertices.weights.length);
		return skin;
	}

	final void write(IByteOutputStream out) throws IOException {
		out.writeByte((byte) 1);
		out.writeInt(skinVertices.length);
		out.writeInts(skinVertices.ids, 0, skinVertices.ids.length);
		out.writeFloats(skinVertices.weights, 0, skinVertices.weights.length);
	}
}
