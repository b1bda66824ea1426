/*
 * Stores vertex-data key frames with their times in two parallel lists and, for a given animation
 * time, picks the pair of frames to blend and the blend fraction. Per-frame volumes are computed
 * lazily for each volume type and dropped whenever frames are added or transformed. Copies, index
 * remaps and the binary reader all rebuild through addFrame, so times and frames stay the same
 * length.
 */
package com.ixledex.model;

import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.util.Array;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeComputer;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;

/** Key frames of whole vertex data, played by interpolating the two frames around the animation time. */
public final class MorphData implements Cloneable {

	private final Array<VertexData> frames = new Array<VertexData>();
	/**
	 * Parallel to frames: times[i] is the time of frames.get(i), and addFrame grows it by one on
	 * each call.
	 */
	private float[] times = new float[0];
	/** Volume of each frame, per volume type. */
	private final IVolume<?>[][] volumes = new IVolume<?>[VolumeType.values().length][];

	public MorphData() {
	}

	/** Adds a frame; frames must be added in time order. */
	public final void addFrame(float time, VertexData frame) {
		frames.add(frame);
		times = java.util.Arrays.copyOf(times, frames.size());
		times[frames.size() - 1] = time;
		// Clears every per-type cache so getFrameVolume reallocates it for the new frame count.
		java.util.Arrays.fill(volumes, null);
	}

	public final VertexData getFrameVertexData(int index) {
		return frames.get(index);
	}

	public final Iterable<VertexData> getFrameVertexDatas() {
		return frames;
	}

	public final int getNumFrames() {
		return frames.size();
	}

	/** Fills the range with the two frames around the current time of the node (time 0 without node). */
	final boolean fillKeyRange(KeyRange<VertexData> range, AnimNode node) {
		if (frames.isEmpty()) return false;
		float time = node == null ? 0f : (float) node.getCurrentTime();
		int last = frames.size() - 1;
		// A time at or before the first key, or at or after the last key, clamps to that frame
		// with fraction 0.
		if (time <= times[0]) return range.set(0, frames.get(0), 0, frames.get(0), 0f);
		if (time >= times[last]) return range.set(last, frames.get(last), last, frames.get(last), 0f);
		int next = 1;
		// Stops at the first key not earlier than time; time is below times[last] here, so next
		// never passes last.
		while (times[next] < time)
			next++;
		int previous = next - 1;
		// Keys in time order give times[previous] < time <= times[next], so the divisor is
		// positive; e.g. times {0, 1, 3} and time 2 give previous 1, next 2 and t 0.5.
		float t = (time - times[previous]) / (times[next] - times[previous]);
		return range.set(previous, frames.get(previous), next, frames.get(next), t);
	}

	public final IVolume getFrameVolume(GeometryData geometry, VolumeType volumeType, int index) {
		IVolume<?>[] cache = volumes[volumeType.ordinal()];
		// The cache is reallocated when it is missing or when its length no longer matches the
		// frame count.
		if (cache == null || cache.length != frames.size()) volumes[volumeType.ordinal()] = cache = new IVolume<?>[frames.size()];
		if (cache[index] == null) cache[index] = VolumeComputer.compute(volumeType, frames.get(index).positions);
		return cache[index];
	}

	public final MorphData mapIndices(int[] old2NewMap, int newVertexNum) {
		MorphData result = new MorphData();
		for (int i = 0; i < frames.size(); i++)
			result.addFrame(times[i], frames.get(i).mapIndices(old2NewMap, newVertexNum));
		return result;
	}

	public final boolean multiply(Mat4x4 matrix) {
		boolean changed = false;
		for (VertexData frame : frames)
			changed |= frame.multiply(matrix);
		java.util.Arrays.fill(volumes, null);
		return changed;
	}

	@Override
	public final MorphData clone() {
		MorphData result = new MorphData();
		for (int i = 0; i < frames.size(); i++)
			result.addFrame(times[i], frames.get(i).clone());
		return result;
	}

	static final MorphData read(IByteInputStream in, String[] names) throws IOException {
		// Skips the leading byte that write stores as 1, then reads a frame count and, for each
		// frame, its time and vertex data.
		in.readByte();
		MorphData morph = new MorphData();
		for (int i = 0, n = in.readInt(); i < n; i++) {
			float time = in.readFloat();
			morph.addFrame(time, VertexData.readVertexData(in, names));
		}
		return morph;
	}

	final void write(IByteOutputStream out, Array<String> strings) throws IOException {
		out.writeByte((byte) 1);
		out.writeInt(frames.size());
		for (int i = 0; i < frames.size(); i++) {
			out.writeFloat(times[i]);
			frames.get(i).writeVertexData(out, strings);
		}
	}
}
