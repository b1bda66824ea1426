package com.ixledex.math;

/**
 * Object placed in space by a transform.
 */
public interface ITransformable {

	/**
	 * Copies the object's transform into result and returns result.
	 */
	public Transform getTransform(Transform result);

	/**
	 * Replaces the object's transform.
	 */
	public void setTransform(Transform transform);

	/**
	 * Applies the transform on top of the object's own.
	 */
	public default void transform(Transform transform) {
		final Transform own = getTransform(new Transform());
		setTransform(own.multiply(transform, own));
	}
}
