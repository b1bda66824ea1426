package com.ixledex.scene.octree;

/**
 * Called for each node of a traversal. Clearing {@link TraversalStatus#recursive} skips the node's
 * children.
 */
public interface OctreeVisitor<T>{

	void visit(Octree<T> node, TraversalStatus status);
}
