/*
 * Renders a scene into a hidden GLFW window whose size is fixed at construction. init(scene,
 * capabilities, glApi) stores state, and init(target, settings) creates the hidden window and
 * optional loader context without reading either argument. run needs the window to exist and
 * starts the RenderLoop. Its onStart binds the context, initialises the LwjglApi and gives the
 * scene one full-size reshape before init. The location, size, title, focus and fullscreen setters
 * do nothing, and the getters report the fixed size at the origin.
 */
package com.ixledex.scene.target.lwjgl3;

import app.engine.GLLoaderContext;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.FullscreenMode;
import com.ixledex.app.IApplication;
import com.ixledex.camera.Viewport;
import com.ixledex.io.log.Log;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.RenderLoop;
import com.ixledex.opengl.lwjgl3.LwjglApi;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

public class Offscreen_lwjgl implements IApplication, RenderLoop.IDisplayable, IComponent, ISceneTarget
{
    private final int width;
    private final int height;
    private long windowHandle;
    private DisplayCapabilities capabilities;
    private IScene scene;
    private final RenderLoop renderLoop;
    private IGLLoaderContext loaderContext;
    private LwjglApi glApi;

    /**
     * The size is copied once; the surface never changes size afterwards.
     */
    public Offscreen_lwjgl(Size size)
    {
        width                       = size.width;
        height                      = size.height;
        renderLoop                  = new RenderLoop(this);
    }

    @Override
    public final void init(IScene scene, DisplayCapabilities capabilities, IGLApi glApi)
    {
        // A null capabilities argument becomes defaults, and only an LwjglApi argument supplies a
        // shared context.
        this.scene                  = scene;
        // Without capabilities the defaults apply.
        this.capabilities           = capabilities != null ? capabilities : new DisplayCapabilities();
        this.glApi                  = new LwjglApi(this, glApi instanceof LwjglApi ? (LwjglApi)glApi : null);
    }

    @Override
    public final void init(ISceneTarget target, ApplicationSettings settings) 
    {
        // Once the window exists, later calls do nothing, including the call from onStart.
        if(isWindowCreated()) return;
        //init offscreen context
        GLFW.glfwInit();
        GLFW.glfwSetErrorCallback(GLFWErrorCallback.createPrint(System.err));
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        //set opengl version
        final int apiVersion        = capabilities.getGLApiVersion();
        if(apiVersion > 11)
        {
            final int majorVersion  = apiVersion / 10;
            final int minorVersion  = apiVersion % 10;
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, majorVersion);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, minorVersion);
        }
        if(apiVersion >= 32) GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        //create window
        windowHandle = GLFW.glfwCreateWindow(width, height, "window.example", 0, 0);
        if(windowHandle == 0) throw new RuntimeException("Failed to create GLFW window");
        //init loader context
        if(loaderContext == null && capabilities != null && capabilities.isCreateLoaderContext())
        {
            // The loader context is a 1x1 window whose context shares with the hidden window, and
            // it is created at most once.
            final long loaderHandle = GLFW.glfwCreateWindow(1, 1, "loader_context", 0, windowHandle);
            loaderContext = new GLLoaderContext(glApi, loaderHandle, isCompatibleContext());
        }
    }

    private boolean isCompatibleContext()
    {
        // True for encoded versions of 30 or more, or when a shared context is forward compatible.
        if(capabilities.getGLApiVersion() >= 30) return true;
        if(glApi.getSharedContext() != null && glApi.getSharedContext().isForwardCompatible()) return true;
        return false;
    }

    private boolean isWindowCreated()
    {
        if(windowHandle != 0) return true;
        return false;
    }

    @Override
    public void run()
    {
        // init(target, settings) must already have created the window, or run throws.
        if(!isWindowCreated()) throw new IllegalStateException();
        renderLoop.start();
    }


    //--------------------------------------------------------------------
    // Displayable callbacks
    @Override
    public final void onStart()
    {
        // The window already exists if run succeeded, so this init does nothing. The reshape uses
        // the fixed size and comes before scene.init.
        init(this, null);
        GLFW.glfwMakeContextCurrent(windowHandle);
        glApi.init(GL.createCapabilities(isCompatibleContext()).forwardCompatible);
        if(loaderContext != null) loaderContext.start();
        scene.reshape(glApi, new Viewport(0, 0, width, height));
        scene.init(glApi);
    }

    @Override
    public final void onDisplay()
    {
        renderFrame(false);
    }

    @Override
    public final void onIdle()
    {
        renderFrame(true);
    }

    /**
     * Idle ticks do nothing, and no buffers are swapped. An exception from the scene is logged and
     * the loop continues.
     */
    private void renderFrame(boolean onIdle)
    {
        if(!isWindowCreated())
        {
            destroy();
            return;
        }
        if(onIdle) return;
        //render
        glApi.update();
        try
        {
            scene.render(glApi);
        }
        catch(final Throwable t)
        {
            Log.printStack(t);
        }
    }

    @Override
    public final void onEnd()
    {
        // Stops the loader context before destroying the window, then clears the handle.
        if(loaderContext != null)   loaderContext.stop();
        if(isWindowCreated())       GLFW.glfwDestroyWindow(windowHandle);
        windowHandle = 0;
    }


    //--------------------------------------------------------------------
    // Application methods

    @Override
    public void destroy()
    {
        // Stops the loop; the window is destroyed afterwards in onEnd.
        renderLoop.stop();
    }

    @Override
    public void exit()
    {
        // Terminates GLFW and ends the JVM with status 0.
        destroy();
        GLFW.glfwTerminate();
        System.exit(0);
    }

    @Override
    public boolean isDisplayInThread()
    {
        return true;
    }

    @Override
    public void setAppLocation(Point location)
    {
        //not supported
    }

    @Override
    public Point getAppLocation()
    {
        // Each call returns a new Point, so changing it has no effect here.
        return new Point(0, 0);
    }

    @Override
    public void setAppSize(Size size)
    {
        //not supported
    }

    @Override
    public Size getAppSize()
    {
        // Returns a new Size built from the fixed dimensions on each call.
        return new Size(width, height);
    }

    @Override
    public void setFullscreenMode(FullscreenMode mode)
    {
        //not supported
    }

    @Override
    public FullscreenMode getFullscreenMode()
    {
        // Returns a fresh default mode, since this target never goes fullscreen.
        return new FullscreenMode();
    }

    @Override
    public final GLApiName getGLApiName()
    {
        return GLApiName.LWJGL3;
    }

    @Override
    public final ISceneTarget getSceneTarget()
    {
        return this;
    }

    @Override
    public final IComponent getComponent()
    {
        return this;
    }

    @Override
    public final IApplication getApplication()
    {
        return this;
    }

    //--------------------------------------------------------------------
    // Target methods

    @Override
    public final void setTitle(String title)
    {
        //not supported
    }

    @Override
    public final void setSize(int width, int height)
    {
        //not supported
    }

    @Override
    public final Point getLocationOnScreen()
    {
        return new Point(0, 0);
    }

    @Override
    public final Size getSize()
    {
        // Same fixed dimensions as getAppSize, also as a new object on each call.
        return new Size(width, height);
    }

    @Override
    public final void requestFocus()
    {
        //not supported
    }

    @Override
    public final Object getAwtCanvas()
    {
        return null;
    }

    @Override
    public DisplayCapabilities getCapabilities() 
    {
        return capabilities;
    }

    @Override
    public LwjglApi getGLApi()
    {
        return null;
    }

    @Override
    public IScene getScene() 
    {
        return scene;
    }

    @Override
    public RenderLoop getRenderLoop() 
    {
        return renderLoop;
    }

    @Override
    public IGLLoaderContext getLoaderContext()
    {
        return loaderContext;
    }

}
