package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.util.Array;

import java.io.IOException;

/** A skeleton motion with the animation playing it, stored apart from a model (".jaf"). */
public final class Motion {

	public final Animation animation;
	public final JointMotion jointMotion;

	public Motion(Animation animation, JointMotion jointMotion) {
		this.animation = animation;
		this.jointMotion = jointMotion;
	}

	/**
	 * Adds the motion and its animation to the model.
	 * @throws IllegalArgumentException if the model has no skeleton with the joints of the motion. */
	public final void load(Model model) {
		Skeleton skeleton = model.skeleton;
		if (skeleton == null || skeleton.getBindPose().joints.length != jointMotion.joints.length)
			throw new IllegalArgumentException("The motion " + jointMotion.name + " does not fit the skeleton of " + model);
		model.addAnimation(animation.clone(), jointMotion);
	}

	public static final Motion read(IByteInputStream in) throws IOException {
		String[] names = Model.readStrings(in);
		Animation animation = Animation.read(in, names);
		JointMotion jointMotion = JointMotion.read(in, names);
		return new Motion(animation, jointMotion);
	}

	public final void write(IByteOutputStream out) throws IOException {
		Model.writeWithStrings(out, (IByteOutputStream body, Array<String> strings) -> {
			animation.write(body, strings);
			jointMotion.write(body, strings);
		});
	}
}
