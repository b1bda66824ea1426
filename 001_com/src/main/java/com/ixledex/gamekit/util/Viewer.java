package com.ixledex.gamekit.util;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;

/**
 * A movable point of view: a transform (the camera's place in the world), a speed and the bounds
 * of the viewer.
 */
public class Viewer implements IMovable {

	private final IBoundable bounds;
	private final Transform transform = new Transform();
	private final Vec3 speed = new Vec3();

	public Viewer(IBoundable bounds) {
		this.bounds = bounds;
	}

	/**
	 * Starts at the place of the given transformable.
	 */
	public Viewer(IBoundable bounds, ITransformable start) {
		this(bounds);
		start.getTransform(this.transform);
	}

	@Override
	public Transform getTransform(Transform result) {
		return result.set(this.transform);
	}

	@Override
	public void setTransform(Transform transform) {
		this.transform.set(transform);
	}

	@Override
	public Mat4x4 getLookAt(Mat4x4 result) {
		return this.transform.getLookAtMatrix(result);
	}

	/**
	 * The transform becomes the inverse of the viewing matrix.
	 */
	@Override
	public void setLookAt(Mat4x4 lookAt) {
		this.transform.setMatrix(new Mat4x4().inverse(lookAt));
	}

	@Override
	public Vec3 getSpeed(Vec3 vOut) {
		return vOut.set(this.speed);
	}

	@Override
	public void setSpeed(Vec3 vSpeed) {
		this.speed.set(vSpeed);
	}

	@Override
	public IVolume<?> getVolume(int options) {
		return this.bounds.getVolume(options);
	}
}
