package com.ixledex.util;

/**
 * A value that can take a copy of another value of its type.
 */
public interface IValueCopy<T>
{
	/** Copies src into this and returns this. */
	public T set(T src);
}
