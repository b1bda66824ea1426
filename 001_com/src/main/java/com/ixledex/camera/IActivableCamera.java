package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * A camera that can be switched on and off and placed from a look-at matrix.
 */
public interface IActivableCamera extends ICamera {

    void setLookAt(Mat4x4 lookAt);

    boolean isActive();

    void setActive(boolean active);
}
