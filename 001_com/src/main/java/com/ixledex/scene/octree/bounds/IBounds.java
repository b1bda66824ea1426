package com.ixledex.scene.octree.bounds;

import com.ixledex.math.Vec3;
import com.ixledex.visibility.IVolume;

/**
 * The region covered by one octree node.
 */
public interface IBounds<T extends IBounds<T>> {

    /** 3 for an octree, 2 for a quadtree on x and z */
    int getNumAxis();

    /**
     * @return the point relative to these bounds, each axis mapped to [0, 1]
     */
    Vec3 getPointT(Vec3 point);

    IVolume<?> getVolume(int options);

    /**
     * @param index child index, bit 0 for x, then y and z (or z alone with two axes)
     */
    T subdivide(int index);
}
