package com.ixledex.scene.octree;

/**
 * Decides, per node, whether an iterator skips it. The filter may clear
 * {@link TraversalStatus#recursive} to keep the iterator out of the node's children.
 */
public interface OctreeFilter<T>{

	/**
	 * @return true to skip the node
	 */
	boolean filter(Octree<T> node, TraversalStatus status);
}
