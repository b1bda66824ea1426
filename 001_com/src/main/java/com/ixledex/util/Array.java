package com.ixledex.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.RandomAccess;

/**
 * Growable list that also serves as a stack (push, pop, peek) and gives access to its backing
 * array (fastAccess).
 */
public class Array<T> extends AbstractList<T> implements RandomAccess, Cloneable
{
	private Object[] data;
	private int size;
	/** Growth step; 0 doubles the capacity. */
	private final int increment;

	public Array()
	{this(10, 0);}

	public Array(final int capacity)
	{this(capacity, 0);}

	public Array(final int capacity, final int increment)
	{
		this.data = new Object[capacity];
		this.increment = increment;
	}

	@SafeVarargs
	public static <T> Array<T> of(final T... values)
	{
		final Array<T> array = new Array<>(values.length);
		System.arraycopy(values, 0, array.data, 0, values.length);
		array.size = values.length;
		return array;
	}

	private void ensureCapacity(final int capacity)
	{
		if(capacity > data.length)
		{
			final int grown = data.length + (increment > 0 ? increment : Math.max(data.length, 1));
			data = Arrays.copyOf(data, Math.max(capacity, grown));
		}
	}

	private void checkIndex(final int index)
	{
		if(index < 0 || index >= size)
		{throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);}
	}

	@Override
	public int size()
	{return size;}

	@Override
	@SuppressWarnings("unchecked")
	public T get(final int index)
	{
		checkIndex(index);
		return (T) data[index];
	}

	@Override
	@SuppressWarnings("unchecked")
	public T set(final int index, final T value)
	{
		checkIndex(index);
		final T old = (T) data[index];
		data[index] = value;
		return old;
	}

	@Override
	public boolean add(final T value)
	{
		ensureCapacity(size + 1);
		data[size++] = value;
		++modCount;
		return true;
	}

	@Override
	public void add(final int index, final T value)
	{
		if(index < 0 || index > size)
		{throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);}
		ensureCapacity(size + 1);
		System.arraycopy(data, index, data, index + 1, size - index);
		data[index] = value;
		++size;
		++modCount;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T remove(final int index)
	{
		checkIndex(index);
		final T old = (T) data[index];
		System.arraycopy(data, index + 1, data, index, size - index - 1);
		data[--size] = null;
		++modCount;
		return old;
	}

	@Override
	public void clear()
	{
		Arrays.fill(data, 0, size, null);
		size = 0;
		++modCount;
	}

	/** Replaces the content with the content of other. */
	public void set(final Array<? extends T> other)
	{
		if(other == this)
		{return;}
		clear();
		ensureCapacity(other.size);
		System.arraycopy(other.data, 0, data, 0, other.size);
		size = other.size;
	}

	public void addElements(final Iterable<? extends T> values)
	{
		for(final T value : values)
		{add(value);}
	}

	/** Adds every value; true when values held any. */
	public boolean addAll(final Iterable<? extends T> values)
	{
		final int oldSize = size;
		addElements(values);
		return size != oldSize;
	}

	/** Grows with nulls or truncates to the given size. */
	public void setSize(final int newSize)
	{
		ensureCapacity(newSize);
		if(newSize < size)
		{Arrays.fill(data, newSize, size, null);}
		size = newSize;
		++modCount;
	}

	public void push(final T value)
	{add(value);}

	/** Removes and returns the last element. */
	public T pop()
	{return remove(size - 1);}

	/** The last element, or null when empty. */
	@SuppressWarnings("unchecked")
	public T peek()
	{return size == 0 ? null : (T) data[size - 1];}

	public T removeLast()
	{return remove(size - 1);}

	/** The backing array: elements from 0 to size() - 1 are valid; changes write through. */
	public Object[] fastAccess()
	{return data;}

	@Override
	@SuppressWarnings("unchecked")
	public Array<T> clone()
	{
		try
		{
			final Array<T> copy = (Array<T>) super.clone();
			copy.data = Arrays.copyOf(data, data.length);
			return copy;
		}
		catch(final CloneNotSupportedException e)
		{throw new AssertionError(e);}
	}
}
