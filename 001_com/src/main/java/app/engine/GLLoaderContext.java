/*
 * Runs a loader context on its own GLFW window handle, with a LoaderLoop driving its lifecycle.
 * start, stop and runInGLContext are passed straight to the loop. The loop calls onStart to make
 * the window's context current and create LWJGL GL capabilities, and calls onEnd to destroy the
 * window.
 */
package app.engine;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.LoaderLoop;
import com.ixledex.opengl.helper.GLAction;
import com.ixledex.scene.target.lwjgl3.GlfWindow_lwjgl;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class GLLoaderContext implements IGLLoaderContext, LoaderLoop.ILoopable{

    private final IGLApi glApi;
    private final long windowHandle;
    private final boolean forwardCompatible;
    private final LoaderLoop loaderLoop;
    /**
     * Set once onEnd has destroyed the window. From then on, onStart and onEnd throw
     * IllegalStateException.
     */
    private boolean ended;

    public GLLoaderContext(IGLApi glApi, long windowHandle, boolean forwardCompatible){
        this.loaderLoop = new LoaderLoop(this);
        this.glApi = glApi;
        this.windowHandle = windowHandle;
        this.forwardCompatible = forwardCompatible;
    }

    @Override
    public final boolean isRunning(){
        return loaderLoop.isRunning();
    }

    @Override
    public final void start(){
        loaderLoop.start();
    }

    @Override
    public final void stop(){
        loaderLoop.stop();
    }

    @Override
    public final void runInGLContext(GLAction action){
        loaderLoop.runInGLContext(action);
    }

    @Override
    public final IGLApi onStart(){
        ensureNotEnded();
        GlfWindow_lwjgl.makeContextCurrent(windowHandle);
        // LWJGL needs a current context on the calling thread before it creates capabilities, so
        // the context is made current first.
        GL.createCapabilities(forwardCompatible);
        return glApi;
    }

    @Override
    public final void onEnd(){
        ensureNotEnded();
        GLFW.glfwDestroyWindow(windowHandle);
        ended = true;
    }

    private void ensureNotEnded(){
        if(ended){
            throw new IllegalStateException();
        }
    }
}
