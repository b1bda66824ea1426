package com.ixledex.opengl.helper;

import com.ixledex.opengl.IGLApi;

/**
 * Owner of GL resources that must be released with the context current.
 */
@FunctionalInterface
public interface IDestroyable {
    void destroy(IGLApi gpu);
}
