/*
 * Holds the weight key frames of one named motion for each morph target name, and reads and writes
 * them in the model's binary layout. The layout is a leading byte, the motion name, a target
 * count, then for each target its name, its key count and its time/weight pairs.
 */
package com.ixledex.model;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Percent;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The weight keys of the morph targets played by an animation, by target name. */
public final class MorphMotion {

	public String name;
	public Map<String, KeyFrame<Percent>> targetKeys = new HashMap<String, KeyFrame<Percent>>();

	public MorphMotion(String name) {
		this.name = name;
	}

	static final MorphMotion read(IByteInputStream in, String[] names) throws IOException {
		in.readByte();
		// Names are resolved through the shared string table, matching the indices that write
		// takes from strings.
		MorphMotion motion = new MorphMotion(Model.readString(in, names, true));
		for (int t = 0, numTargets = in.readInt(); t < numTargets; t++) {
			String target = Model.readString(in, names, true);
			int numKeys = in.readInt();
			KeyFrame<Percent> keys = new KeyFrame<Percent>(numKeys);
			for (int k = 0; k < numKeys; k++) {
				float time = in.readFloat();
				keys.insert(time, new Percent(in.readFloat()));
			}
			motion.targetKeys.put(target, keys);
		}
		return motion;
	}

	final void write(IByteOutputStream out, Array<String> strings) throws IOException {
		out.writeByte((byte) 1);
		out.writeInt(strings.indexOf(name));
		out.writeInt(targetKeys.size());
		// Targets are written in HashMap iteration order, not in the order they were read or put.
		for (Map.Entry<String, KeyFrame<Percent>> entry : targetKeys.entrySet()) {
			out.writeInt(strings.indexOf(entry.getKey()));
			KeyFrame<Percent> keys = entry.getValue();
			out.writeInt(keys.size());
			for (int k = 0; k < keys.size(); k++) {
				out.writeFloat(keys.getTimeAt(k));
				out.writeFloat(keys.getValueAt(k).get());
			}
		}
	}
}
