package com.ixledex.math;

/**
 * Indexed storage of values that are copied out into a caller's instance.
 */
public interface IndexedData<T> {

	/**
	 * Copies the element at index into result and returns result.
	 */
	public T get(int index, T result);
}
