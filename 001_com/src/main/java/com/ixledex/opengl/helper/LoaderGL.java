/*
 * Runs a GL action on the scene target's loader context when one exists and is running, otherwise
 * at once on the calling thread with the given GPU.
 */
package com.ixledex.opengl.helper;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;

/**
 * Helper class to run an action "runInGLContext" within loaderGL thread
 */
public class LoaderGL {

    public static void loadInGLContext(final IGLApi gpu, final GLAction action) {
        final IGLLoaderContext loaderContext = gpu.getSceneTarget().getLoaderContext();
        if(loaderContext != null && loaderContext.isRunning()) {
            loaderContext.runInGLContext(action);
        } else {
            action.runInGLContext(gpu);
        }
    }
}
