package com.ixledex.animation;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Model;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/** Animation referring to a skeleton motion and/or morph motions, played in between {@link #start} and {@link #end}. */
public class Animation implements Cloneable {

	/** The Animation name. */
	public String name;

	/** Time at which the animation starts. */
	public float start = 0;

	/** Time at which the animation ends. */
	public float end = 0;

	/** Time at which a loop iteration restarts. The animation loops when it is lower than {@link #end}. */
	public float loop = 0;

	/** Time delay in between end of this Animation and the start of an iteration. Should be zero or greater. */
	public float loopDuration = 0;

	/** The relative speed of the animation. */
	public float speed = 1;

	/** Skeleton motion name. May be null. */
	public String skeletonMotion = null;

	/** Morphing motion names. */
	public final HashSet<String> morphMotions = new HashSet<String>();

	public static final Animation read(IByteInputStream in, String[] strings) throws IOException {
		final Animation om = new Animation();

		// Version 0 carries no skeleton motion or morph motions. From version 2, names are stored
		// as indices into strings, matching write.
		final int version = in.readByte();
		om.name = Model.readString(in, strings, version >= 2);
		om.start = in.readFloat();
		om.end = in.readFloat();

		om.loop = in.readFloat();
		om.loopDuration = in.readFloat();
		om.speed = in.readFloat();

		if (version > 0) {
			om.skeletonMotion = Model.readString(in, strings, version >= 2);

			int len = in.readInt();
			for (int i = 0; i < len; i++) {
				om.morphMotions.add(Model.readString(in, strings, version >= 2));
			}
		}
		return om;
	}

	@SuppressWarnings("unchecked")
	public final void write(IByteOutputStream out, Array<String> strings) throws IOException {
		// Always writes version 2, so every name goes out as an index into strings, in the field
		// order read expects.
		final byte version = 2;
		out.writeByte(version);

		out.writeInt(strings.indexOf(name));
		out.writeFloat(start);
		out.writeFloat(end);

		out.writeFloat(loop);
		out.writeFloat(loopDuration);
		out.writeFloat(speed);

		out.writeInt(strings.indexOf(skeletonMotion));

		out.writeInt(morphMotions.size());
		// Set order is unspecified, but read collects the names back into a set, so the order does
		// not matter.
		for (Iterator<String> it = morphMotions.iterator(); it.hasNext();) {
			out.writeInt(strings.indexOf(it.next()));
		}
	}

	@Override
	public final String toString() {
		return name == null ? "" : name;
	}

	@Override
	public final Animation clone() {
		final Animation clone = new Animation();
		clone.name = name;
		clone.start = start;
		clone.end = end;
		clone.loop = loop;
		clone.loopDuration = loopDuration;
		clone.speed = speed;
		clone.skeletonMotion = skeletonMotion;

		clone.morphMotions.addAll(morphMotions);
		return clone;
	}

	/** @return the end - start */
	public final float getLength() {
		return end - start;
	}

	/** @return the length of one loop iteration, including the loop duration */
	public final float getLengthInLoop() {
		// E.g. start 0, end 10, loop 4 and loopDuration 2 give (10 - 4) + 2 = 8.
		return (end - getLoopTime()) + loopDuration;
	}
	
	public final float getProgression(float recordTime) {
		// E.g. start 2, end 6 and recordTime 4 give 0.5. Times outside the range clamp to 0 or 1.
		return MathFunc.clamp((recordTime - start) / (end - start), 0, 1);
	}

	public final float getTime(float progression) {
		final float p = MathFunc.clamp(progression, 0, 1);
		return start + (end - start) * p;
	}

	/** Return true if {@link #loop} is < end. */
	public final boolean isLoop() {
		// With the defaults, loop and end are both 0, so a new Animation does not loop.
		return this.loop < this.end;
	}

	/** Return {@link #loop} the moment where the loop iteration starts. */
	public final float getLoopTime() {
		// A loop value outside [start, end) falls back to start.
		return loop >= start && loop < end ? loop : start;
	}
}
