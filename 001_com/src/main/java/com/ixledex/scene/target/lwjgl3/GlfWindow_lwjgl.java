/*
 * Runs a visible GLFW window through a RenderLoop. The two init methods store the scene,
 * capabilities, settings and a new LwjglApi. run starts the loop, which calls onStart, then
 * onDisplay or onIdle over and over, then onEnd. onStart creates the window and the optional
 * loader context, binds the context and initialises the scene. Title and fullscreen requests, the
 * component's requested area and framebuffer sizes reported by GLFW are held in fields until
 * applyPendingChanges pushes them to GLFW or the scene before a frame renders. A nonzero
 * windowHandle is the only sign that a window is open.
 */
package com.ixledex.scene.target.lwjgl3;

import app.engine.GLLoaderContext;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.FullscreenMode;
import com.ixledex.app.IApplication;
import com.ixledex.camera.Viewport;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Check;
import com.ixledex.io.log.Log;
import com.ixledex.math.Area;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.RenderLoop;
import com.ixledex.opengl.lwjgl3.LwjglApi;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;

import java.nio.IntBuffer;
import java.util.List;
import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWFramebufferSizeCallback;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.glfw.GLFWWindowPosCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;

public final class GlfWindow_lwjgl implements IApplication, RenderLoop.IDisplayable, ISceneTarget
{

    private final RenderLoop renderLoop;
    private final Component_lwjgl component;
    /**
     * Null until the first init, which replaces a null argument with defaults; onStart
     * dereferences it.
     */
    private DisplayCapabilities capabilities;
    private IGLLoaderContext loaderContext;
    private IScene scene;
    private LwjglApi glApi;
    private final GlfInputs_lwjgl inputs;
    private Consumer<IApplication> closingFunction;
    private long windowHandle;
    /**
     * Starts as the windowed size from the settings; on entering fullscreen it also saves the
     * windowed position and size so leaving fullscreen can restore them.
     */
    private final Area area;
    /**
     * The mode the window is actually in, whereas fullscreenMode is the mode last requested.
     */
    private boolean fullscreen;
    /**
     * Set by setFullscreenMode and cleared by applyFullscreen; volatile, so a write from another
     * thread is seen by the render loop.
     */
    private volatile boolean fullscreenPending;
    private volatile FullscreenMode fullscreenMode;
    /**
     * Together with pendingWidth and pendingHeight, holds the latest framebuffer size until
     * applyPendingSize hands it to the scene.
     */
    private boolean sizePending;
    private int pendingWidth;
    private int pendingHeight;
    /**
     * Set by destroy so the current frame skips its buffer swap.
     */
    private boolean destroyed;
    /**
     * Title waiting to be applied; null means nothing is pending.
     */
    private String title;

    public GlfWindow_lwjgl()
    {
        area                    = new Area();
        fullscreenMode          = new FullscreenMode();
        renderLoop              = new RenderLoop(this);
        component               = new Component_lwjgl();
        inputs                  = new GlfInputs_lwjgl(component);
    }


    @Override
    public final void init(IScene scene, DisplayCapabilities capabilities, IGLApi glApi)
    {
        Check.checkState(!isWindowOpen());
        // Without capabilities the defaults apply.
        if(capabilities == null) capabilities = new DisplayCapabilities();
        Check.checkArgument(!capabilities.isGLEsApi(), "OpenGL Es not supported yet with LWJGL3");
        this.scene                      = scene;
        this.capabilities               = capabilities;
        // Only another LwjglApi can supply a shared context; null or any other IGLApi gives no
        // sharing.
        final LwjglApi sharedGlApi      = glApi instanceof LwjglApi ? (LwjglApi)glApi : null;
        this.glApi                      = new LwjglApi(this, sharedGlApi);
    }

    @Override
    public final void init(ISceneTarget target, ApplicationSettings settings)
    {
        Check.checkState(!isWindowOpen());
        Check.checkArgument(target == this);
        // This initial state decides in onStart whether the window opens on the primary monitor.
        fullscreen              = settings.getFullscreenMode().isFullscreen();
        fullscreenMode          = settings.getFullscreenMode();
        closingFunction         = settings.getClosingFunction();
        // Without a closing function, a close request ends the process through exit.
        if(closingFunction == null) closingFunction = application -> exit();
        final int width         = settings.getSceneSize().width;
        final int height        = settings.getSceneSize().height;
        area.setSize(width, height);
    }

    /**
     * Versions are encoded as major*10+minor, so 30 means 3.0. Version 21 with no shared context,
     * or with a shared context that is not forward compatible, gives false.
     */
    private boolean isCompatibleContext()
    {
        if(capabilities.getGLApiVersion() >= 30) return true;
        if(glApi.getSharedContext() != null && glApi.getSharedContext().isForwardCompatible()) return true;
        return false;
    }

    /**
     * Reads into pooled one-element buffers and copies the result into component.position.
     */
    private void readWindowPosition()
    {
        final IntBuffer x       = BufferPool.useIntBuffer(1);
        final IntBuffer y       = BufferPool.useIntBuffer(1);
        GLFW.glfwGetWindowPos(windowHandle, x, y);
        component.position.set(x.get(0), y.get(0));
    }

    private boolean isWindowOpen()
    {
        if(windowHandle != 0) return true;
        return false;
    }

    @Override
    public final void run()
    {
        // run must come before the window exists, because the loop's onStart creates it.
        Check.checkState(!isWindowOpen());
        renderLoop.start();
    }


    //--------------------------------------------------------------------
    // Displayable callbacks
    @Override
    public final void onStart()
    {
        // The error callback is set before glfwInit so that failures during initialisation are
        // also printed.
        GLFW.glfwSetErrorCallback(GLFWErrorCallback.createPrint(System.err));
        GLFW.glfwInit();
        //configure glfw
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_DECORATED, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_FOCUS_ON_SHOW, GLFW.GLFW_TRUE);
        // A transparent framebuffer also turns decorations off, overriding the earlier hint.
        if(!capabilities.isOpaque())
        {
            GLFW.glfwWindowHint(GLFW.GLFW_TRANSPARENT_FRAMEBUFFER, GLFW.GLFW_TRUE);
            GLFW.glfwWindowHint(GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
        }
        // The major and minor versions come from the encoded number, for example 33 gives 3.3. At
        // 11 or below GLFW keeps its default version, and from 32 a core profile is requested.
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
        final int width;
        final int height;
        long monitor = 0;

        // Fullscreen uses the primary monitor and the video mode closest to the request. Windowed
        // mode uses the size from the settings.
        if(fullscreen)
        {
            monitor                 = GLFW.glfwGetPrimaryMonitor();
            final GLFWVidMode mode  = findClosestVideoMode(fullscreenMode, monitor);
            width                   = mode.width();
            height                  = mode.height();
        }
        else
        {
            width                   = area.width;
            height                  = area.height;
        }
        // This is only the requested size; the framebuffer size read below replaces it through
        // applyPendingSize.
        component.size.set(width, height);
        //get previous opengl context for resource sharing and loader context
        long sharedContext = 0;
        if(glApi.getSharedContext() != null)
        {
            sharedContext           = glApi.getSharedContext().getHandle();
            Check.checkState(sharedContext != 0);
        }
        // A monitor of 0 creates a windowed window; a nonzero sharedContext shares GL objects with
        // that context.
        windowHandle                = GLFW.glfwCreateWindow(width, height, "window.example", monitor, sharedContext);
        Check.checkState(windowHandle != 0, "Failed to create GLFW window");
        glApi.setHandle(windowHandle);
        inputs.init(windowHandle);
        //setup callbacks
        GLFW.glfwSetFramebufferSizeCallback(windowHandle, new GLFWFramebufferSizeCallback()
        {
            @Override
            public void invoke(long window, int width, int height)
            {
                onFramebufferResize(GlfWindow_lwjgl.this, width, height);
                refreshPosition(GlfWindow_lwjgl.this);
            }
        });
        GLFW.glfwSetWindowPosCallback(windowHandle, new GLFWWindowPosCallback()
        {
            @Override
            public void invoke(long window, int x, int y)
            {
                GlfWindow_lwjgl.componentOf(GlfWindow_lwjgl.this).position.set(x, y);
            }
        });
        //init size and position
        final IntBuffer widthBuffer = BufferPool.useIntBuffer(1);
        final IntBuffer heightBuffer = BufferPool.useIntBuffer(1);
        GLFW.glfwGetFramebufferSize(windowHandle, widthBuffer, heightBuffer);
        setPendingSize(widthBuffer.get(0), heightBuffer.get(0));
        readWindowPosition();
        //init loader context
        if(loaderContext == null && capabilities != null && capabilities.isCreateLoaderContext())
        {
            final long loaderHandle = GLFW.glfwCreateWindow(1, 1, "loader_context", 0, windowHandle);
            loaderContext = new GLLoaderContext(glApi, loaderHandle, isCompatibleContext());
        }
        //init opengl api
        if(!isWindowOpen())
        {
            destroy();
            return;
        }
        makeContextCurrent(windowHandle);
        // Swapping is made unsynchronised only when VSync is forced and turned off.
        if(capabilities.isForceVSync() && !capabilities.isVSync())
            GLFW.glfwSwapInterval(0);
        final GLCapabilities glCapabilities = GL.createCapabilities(isCompatibleContext());
        glApi.init(glCapabilities.forwardCompatible);
        // This applies the initial size, area and title. The loader context starts only after the
        // main context is current and glApi is initialised.
        applyPendingChanges();
        if(loaderContext != null) loaderContext.start();
        scene.init(glApi);
        GLFW.glfwShowWindow(windowHandle);
    }

    /**
     * Returns at once if the window is already current; otherwise it binds the window and checks
     * that the binding took.
     */
    public static void makeContextCurrent(long window)
    {
        if(GLFW.glfwGetCurrentContext() == window) return;
        GLFW.glfwMakeContextCurrent(window);
        Check.checkState(GLFW.glfwGetCurrentContext() == window, "The context was not bound to this thread");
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
     * Shared by onDisplay and onIdle; an idle tick only polls input and never renders.
     */
    private void renderFrame(boolean onIdle)
    {
        // A closed window stops the loop instead of rendering.
        if(!isWindowOpen())
        {
            destroy();
            return;
        }
        // Rendering needs a visible, non-iconified window and a display tick. Otherwise input is
        // updated with true and the thread yields, so hidden or minimised windows do not render.
        final boolean mayRender         = isActiveWindow() && !onIdle;
        if(!mayRender)
        {
            inputs.update(true);
            ParserUtils.yield(60);
            return;
        }
        //render
        makeContextCurrent(windowHandle);
        glApi.update();
        // Pending changes are applied before input and rendering, so the scene renders with the
        // newest viewport.
        applyPendingChanges();
        inputs.update(false);
        if(GLFW.glfwWindowShouldClose(windowHandle))
        {
            // The close flag is reset first so that a closing function which keeps the window open
            // is not called again on every frame. If the handle has been cleared meanwhile, the
            // frame stops.
            GLFW.glfwSetWindowShouldClose(windowHandle, false);
            closingFunction.accept(this);
            if(!isWindowOpen()) return;
        }
        try
        {
            // An exception from the scene is logged and the loop keeps running.
            scene.render(glApi);
        }
        catch(final Throwable t)
        {
            Log.printStack(t);
        }
        if(!destroyed) GLFW.glfwSwapBuffers(windowHandle);
    }

    private boolean isActiveWindow()
    {
        if(GLFW.glfwGetWindowAttrib(windowHandle, GLFW.GLFW_VISIBLE) != GLFW.GLFW_TRUE) return false;
        if(GLFW.glfwGetWindowAttrib(windowHandle, GLFW.GLFW_ICONIFIED) != GLFW.GLFW_FALSE) return false;
        return true;
    }

    /**
     * Stops the loader context before destroying the main window it shares with, then clears the
     * handle so isWindowOpen reports false.
     */
    @Override
    public final void onEnd()
    {
        if(loaderContext != null)   loaderContext.stop();
        if(isWindowOpen())          GLFW.glfwDestroyWindow(windowHandle);
        windowHandle = 0;
    }


    //--------------------------------------------------------------------
    // Application methods
    /**
     * {@inheritDoc }
     *
     * Exits the render loop gracefully.
     */
    @Override
    public final void destroy()
    {
        // Only stops the loop and marks the window destroyed; the GLFW window itself is destroyed
        // in onEnd.
        renderLoop.stop();
        destroyed = true;
    }

    @Override
    public final void exit()
    {
        // Terminates GLFW and ends the JVM with status 0, so nothing after this call runs.
        destroy();
        GLFW.glfwTerminate();
        System.exit(0);
    }

    @Override
    public final boolean isDisplayInThread()
    {
        return true;
    }

    @Override
    public final void setFullscreenMode(FullscreenMode mode)
    {
        // Only records the request; applyFullscreen acts on it before the next rendered frame.
        fullscreenMode          = mode;
        fullscreenPending       = true;
    }

    /**
     * The requested area is handled before the fullscreen switch and the pending size last, so the
     * scene is reshaped after any mode change in the same frame.
     */
    private void applyPendingChanges()
    {
        applyRequestedArea();
        applyTitle();
        applyFullscreen();
        applyPendingSize();
        if(inputs.isPositionMayHaveChanged()) readWindowPosition();
    }

    /**
     * Ignored while fullscreen. A negative x or y means no position request, and a width or height
     * of zero or less means no size request. Example: requested (100, 50, 0, 0) with position
     * (100, 50) makes no GLFW call, resets the location to (-1, -1) and leaves the size alone.
     */
    private void applyRequestedArea()
    {
        if(fullscreen) return;
        if(component.requestedArea.x >= 0 && component.requestedArea.y >= 0)
        {
            if(component.requestedArea.x != component.position.x || component.requestedArea.y != component.position.y)
            {
                GLFW.glfwSetWindowPos(windowHandle, component.requestedArea.x, component.requestedArea.y);
            }
            component.position.set(component.requestedArea.x, component.requestedArea.y);
            component.requestedArea.setLocation(-1, -1);
        }
        if(component.requestedArea.width > 0 && component.requestedArea.height > 0)
        {
            if(component.requestedArea.width != component.size.width || component.requestedArea.height != component.size.height)
            {
                GLFW.glfwSetWindowSize(windowHandle, component.requestedArea.width, component.requestedArea.height);
            }
            component.size.set(component.requestedArea.width, component.requestedArea.height);
            component.requestedArea.setSize(0, 0);
        }
    }

    private void applyTitle()
    {
        if(title == null) return;
        GLFW.glfwSetWindowTitle(windowHandle, title);
        title                   = null;
    }

    /**
     * Does nothing if the window is already in the requested mode. Entering fullscreen saves the
     * windowed bounds in area first, and leaving fullscreen restores them at refresh rate 0.
     */
    private void applyFullscreen()
    {
        if(!fullscreenPending) return;
        fullscreenPending       = false;
        if(fullscreenMode.isFullscreen())
        {
            if(!fullscreen)
            {
                area.setSize(component.size.width, component.size.height);
                area.setLocation(component.position.x, component.position.y);
                final long monitor      = GLFW.glfwGetPrimaryMonitor();
                final GLFWVidMode mode = findClosestVideoMode(fullscreenMode, monitor);
                GLFW.glfwSetWindowMonitor(windowHandle, monitor, 0, 0, mode.width(), mode.height(), mode.refreshRate());
                fullscreen      = true;
            }
        }
        else
        {
            if(fullscreen)
            {
                GLFW.glfwSetWindowMonitor(windowHandle, 0, area.x, area.y, area.width, area.height, 0);
                fullscreen      = false;
            }
        }
    }

    /**
     * Gives searchClosest every mode of the monitor, its current mode, and accessors for width,
     * height, refresh rate and total colour depth (8+8+8 gives 24), then takes the first match.
     */
    private static GLFWVidMode findClosestVideoMode(FullscreenMode fMode, long monitor)
    {
        final GLFWVidMode.Buffer modes     = GLFW.glfwGetVideoModes(monitor);
        final GLFWVidMode defaultMode      = GLFW.glfwGetVideoMode(monitor);
        final List<GLFWVidMode> result     = fMode.searchClosest
        (
            modes, defaultMode,
            GLFWVidMode::width, GLFWVidMode::height,
            GLFWVidMode::refreshRate, (GLFWVidMode m) -> m.redBits() + m.greenBits() + m.blueBits()
        );
        return result.get(0);
    }

    /**
     * A later resize overwrites an earlier one, so only the newest size reaches the scene.
     */
    private void setPendingSize(int width, int height)
    {
        pendingWidth        = width;
        pendingHeight       = height;
        sizePending         = true;
    }

    /**
     * Updates the component size and gives the scene a viewport that starts at 0,0 and covers the
     * whole framebuffer.
     */
    private void applyPendingSize()
    {
        if(!sizePending) return;
        sizePending             = false;
        component.size.set(pendingWidth, pendingHeight);
        scene.reshape(glApi, new Viewport(0, 0, pendingWidth, pendingHeight));
    }

    @Override
    public final void setAppSize(Size size)
    {
        component.setSize(size.width, size.height);
    }

    @Override
    public final Size getAppSize()
    {
        return component.getSize();
    }

    @Override
    public final void setAppLocation(Point location)
    {
        component.setLocationOnScreen(location.x, location.y);
    }

    @Override
    public final Point getAppLocation()
    {
        return component.getLocationOnScreen();
    }

    @Override
    public final IApplication getApplication()
    {
        return this;
    }

    @Override
    public final ISceneTarget getSceneTarget()
    {
        return this;
    }

    @Override
    public final GLApiName getGLApiName()
    {
        return GLApiName.LWJGL3;
    }

    @Override
    public final RenderLoop getRenderLoop()
    {
        return renderLoop;
    }


    //--------------------------------------------------------------------
    // Target methods

    @Override
    public final Component_lwjgl getComponent() 
    {
        return component;
    }

    @Override
    public final DisplayCapabilities getCapabilities() 
    {
        return this.capabilities;
    }

    @Override
    public final IGLLoaderContext getLoaderContext()
    {
        return loaderContext;
    }

    @Override
    public final IScene getScene() 
    {
        return this.scene;
    }

    @Override
    public final LwjglApi getGLApi()
    {
        return glApi;
    }

    @Override
    public final FullscreenMode getFullscreenMode()
    {
        return fullscreenMode;
    }

    @Override
    public final void setTitle(String title)
    {
        this.title          = title;
    }


    //--------------------------------------------------------------------
    // Static glfw callbacks

    public static void onFramebufferResize(GlfWindow_lwjgl window, int width, int height)
    {
        window.setPendingSize(width, height);
    }

    public static void refreshPosition(GlfWindow_lwjgl window)
    {
        window.readWindowPosition();
    }

    public static Component_lwjgl componentOf(GlfWindow_lwjgl window)
    {
        return window.component;
    }

}
