package com.ixledex.shape;

import com.ixledex.math.Mat4x4;
import com.ixledex.visibility.IVolume;

/**
 * Culling / clipping of a shape.
 */
public interface IShapeCuller {

    /**
     * Check if a volume is culled by the frustum.
     *
     * @param volume the volume to check against the frustum.
     * @return true if the volume is culled by the frustum, false otherwise.
     */
    boolean isCulled(IVolume<?> volume);

    /**
     * Pushes a transformation matrix onto the transformation stack.
     *
     * @param transformation the transformation matrix to push
     */
    void push(Mat4x4 transformation);

    /**
     * Pop the top matrix from the stack, discarding it.
     */
    void pop();
}
