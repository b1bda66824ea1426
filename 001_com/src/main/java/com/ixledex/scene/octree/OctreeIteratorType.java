package com.ixledex.scene.octree;

/**
 * The node orders {@link Octree#iterator(OctreeIteratorType, OctreeFilter)} offers.
 */
public enum OctreeIteratorType{
	PRE_ORDER, LEVEL_ORDER, LEVEL_ORDER_REVERSE
}
