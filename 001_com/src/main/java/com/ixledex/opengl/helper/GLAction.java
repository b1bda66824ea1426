package com.ixledex.opengl.helper;

import com.ixledex.opengl.IGLApi;

/**
 * Work to run while a GL context is current.
 */
@FunctionalInterface
public interface GLAction {
    void runInGLContext(IGLApi gpu);
}
