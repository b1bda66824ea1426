package com.ixledex.util;

/**
 * A tree node whose children are of its own type T.
 */
public interface ITree<T>
{
	public T getChild(int index);

	public int getNumChilds();

	public void addChild(T child);
}
