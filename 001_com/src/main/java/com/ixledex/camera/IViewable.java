package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * Anything a view can be taken from.
 */
public interface IViewable {

    /**
     * Writes the view (look-at) matrix into result and returns it.
     */
    Mat4x4 getLookAt(Mat4x4 result);
}
