package com.ixledex.scene.octree;

/**
 * Per-node answer of a visitor or filter during a traversal.
 */
public final class TraversalStatus{

	/** whether the children of the current node are traversed */
	public boolean recursive;

	public TraversalStatus(){
		reset();
	}

	public final void reset(){
		recursive = true;
	}
}
