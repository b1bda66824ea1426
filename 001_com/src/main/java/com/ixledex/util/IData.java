package com.ixledex.util;

/**
 * A value that can be copied, cloned and interpolated, as keyed by animations.
 */
public interface IData<T> extends IValueCopy<T>, Cloneable
{
	/** Sets this to the interpolation from a (weight 0) to b (weight 1) and returns this. */
	public T interpolate(T a, T b, float weight);

	public T clone();
}
