package com.ixledex.model;

import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.IByteInputStream;
import com.ixledex.math.Transform;

import java.io.IOException;

/** Node with specified transforms.
 * <p>
 * Nodes might have their keyframe informations. */
public final class Joint
implements Cloneable, Comparable<Joint>
{
	/** The name of the node. */
	public String name;

	/** The index to the parent, it might be -1 (root). */
	public int parent;

	/** The key frames of the node transform. */
	public KeyFrame<Transform> keys;

	/** Constructs a root node with the provided name and one key.
	 * 
	 * @param name The name of the node */
	public Joint(String name) {
		this.name = name;
		parent = -1;
		// A new joint starts as a root with a single key frame.
		this.keys = new KeyFrame<Transform>(1);
	}

	static final Joint read(IByteInputStream in, String[] names) throws IOException {
		// A positive byte marks the name as unique; that choice is passed on to readString.
		boolean unique = in.readByte() > 0;
		String name = Model.readString(in, names, unique);
		int parent = in.readInt();
		KeyFrame<Transform> node = KeyFrame.read(in);

		Joint Joint = new Joint(name);
		Joint.parent = parent;
		Joint.keys = node;
		return Joint;
	}

	@Override
	public final int compareTo(Joint n) {
		// Orders joints by parent index, so roots (-1) sort first; e.g. parents -1 and 3 compare
		// as -4.
		return parent - n.parent;
	}

	/** Deep copies this node. */
	@Override
	public final Joint clone() {
		Joint clone = new Joint(name);
		clone.parent = parent;
		// The clone always holds a KeyFrameTransform, whatever KeyFrame type the source used.
		clone.keys = new KeyFrameTransform(this.keys.size());
		clone.keys.set(this.keys);
		return clone;
	}

	@Override
	public final String toString() {
		return this.name;
	}

	// -----------------------------------------------------//
	// SECTION: Skeleton Applying
	// -----------------------------------------------------//

	/** Multiplies the key frames with the given transform if this node is a root. */
	final void applyTransform(Transform modelMatrix) {
		// Only roots are changed; the keys of joints with a parent are left as they are.
		if (parent < 0) KeyFrameTransform.multiply(keys, modelMatrix, false);
	}

	// -----------------------------------------------------//
	// SECTION: Getters / Setters
	// -----------------------------------------------------//

	public final String getName() {
		return name;
	}

	public final int getParent() {
		return parent;
	}

	public final void setParent(int parent) {
		this.parent = parent;
	}
}
