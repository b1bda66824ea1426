package com.ixledex.util;

/**
 * Generic tree node holding a value; nodes are found by value reference.
 */
public class Tree<T> implements ITree<Tree<T>>
{
	private final T value;
	private final Array<Tree<T>> children = new Array<Tree<T>>(0);

	public Tree(final T value)
	{this.value = value;}

	public final T get()
	{return value;}

	public final T getValue()
	{return value;}

	@Override
	public final Tree<T> getChild(final int index)
	{return children.get(index);}

	@Override
	public final int getNumChilds()
	{return children.size();}

	@Override
	public final void addChild(final Tree<T> child)
	{children.add(child);}

	/** Adds a new child node holding value and returns it. */
	public final Tree<T> connect(final T value)
	{
		final Tree<T> node = new Tree<T>(value);
		children.add(node);
		return node;
	}

	/**
	 * Moves the node holding child, with its subtree, under the node holding parent. False when
	 * either is not in this tree, or when parent lies under child.
	 */
	public final boolean reconnect(final T parent, final T child)
	{
		final Tree<T> childNode = Trees.findValue(this, child);
		final Tree<T> parentNode = Trees.findValue(this, parent);
		if(childNode == null || parentNode == null || childNode == this || Trees.distance(childNode, parentNode) >= 0)
		{return false;}
		removeNode(childNode);
		parentNode.addChild(childNode);
		return true;
	}

	/** Detaches node, with its subtree, from its parent in this tree. */
	public final boolean removeNode(final Tree<T> node)
	{
		final Tree<T> parent = Trees.find(this, n -> Trees.indexOfChild(n, node) >= 0);
		return parent != null && parent.children.remove(node);
	}

	/** The nodes from ancestor down to this node, or null when this is not under ancestor. */
	public final Array<Tree<T>> getPathTo(final Tree<T> ancestor)
	{
		final Array<Tree<T>> path = Trees.pathFrom(ancestor, this);
		return path.isEmpty() ? null : path;
	}
}
