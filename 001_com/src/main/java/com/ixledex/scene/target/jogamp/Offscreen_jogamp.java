/*
 * Renders a scene without a window into a fixed-size offscreen drawable, acting as its own
 * application, component and scene target. The three-argument init stores the scene, the
 * capabilities and an optional JogampApi whose context is shared; run then starts the render loop.
 * The loop calls onStart to create the drawable, make its context current, optionally start a
 * loader context, then size and init the scene. onDisplay then renders each frame, and onEnd
 * releases and tears down the drawable. Window setters are no-ops, and the location is always
 * (0,0).
 */
package com.ixledex.scene.target.jogamp;

import app.engine.AbstractGLDisplay;
import app.engine.SharedGLContextLoader;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.FullscreenMode;
import com.ixledex.app.IApplication;
import com.ixledex.camera.Viewport;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.RenderLoop;
import com.ixledex.opengl.jogamp.JogampApi;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;

public class Offscreen_jogamp implements
        IApplication,
        RenderLoop.IDisplayable,
        IComponent,
        ISceneTarget {

    private GLOffscreenAutoDrawable offscreenDrawable;
    private JogampApi jogampApi;
    /**
     * Set by init only when the given API is a JogampApi; its context then replaces the drawable's
     * own, and onEnd detaches rather than destroys it.
     */
    private JogampApi sharedApi;
    private DisplayCapabilities capabilities;
    /**
     * Fixed at construction; setSize and setAppSize leave width and height unchanged.
     */
    private final int width;
    private final int height;
    private IScene scene;
    private RenderLoop renderLoop;
    private SharedGLContextLoader loaderContext;

    // Constructor

    public Offscreen_jogamp(Size size) {
        this.width = size.width;
        this.height = size.height;
        // The loop calls back onStart, onDisplay, onIdle and onEnd on this object.
        this.renderLoop = new RenderLoop(this);
    }

    @Override
    public final void init(IScene scene, DisplayCapabilities capabilities, IGLApi apiManager) {
        this.scene = scene;
        this.capabilities = capabilities;
        this.sharedApi = apiManager instanceof JogampApi ? (JogampApi) apiManager : null;
    }

    @Override
    public final void init(ISceneTarget target, ApplicationSettings settings) { }

    @Override
    public final void run() {
        // run needs the three-argument init first, because onStart and onDisplay use the scene.
        if(scene == null) {
            throw new IllegalStateException();
        }
        renderLoop.start();
    }

    /*
    -------------------------
    RenderLoop.IDisplayable
    --------------------------
     */

    private static final void fail(Throwable builderThrowable) throws RuntimeException {
        throw new RuntimeException("GPU Hardware error: OpenGL driver not available or Graphic card does not support PBuffer",
                builderThrowable);
    }

    @Override
    public final void onStart() {
        // The drawable is built only when none exists; onEnd clears it, so a later start builds a
        // fresh one.
        if (offscreenDrawable == null) {
            try {
                GLProfile glProfile = GLProfile.getDefault();
                GLDrawableFactory glDrawableFactory = GLDrawableFactory.getFactory(glProfile);
                // This exception, like any other thrown in the block, is caught below and
                // rewrapped by fail.
                if (!glDrawableFactory.canCreateGLPbuffer(null, glProfile)) {
                    throw new RuntimeException("PBuffer not supported");
                }
                this.jogampApi = new JogampApi(this, sharedApi, capabilities);

                GLCapabilities newtCaps = AbstractGLDisplay.createGLCapabilities(jogampApi, capabilities);
                newtCaps.setDoubleBuffered(false);
                offscreenDrawable = glDrawableFactory.createOffscreenAutoDrawable(null, newtCaps, null, width, height);
                // The drawable creates its context lazily, on the first display.
                offscreenDrawable.display();
                if (sharedApi != null) {
                    GLContext sharedContext = sharedApi.getGLContext();
                    // The true flag makes the drawable destroy the context it created on the
                    // display above, leaving only the shared one.
                    offscreenDrawable.setContext(sharedContext, true);
                }
            }  catch (Throwable gotcha) {
                // Catching Throwable means errors from native setup are also reported through
                // fail.
                fail(gotcha);
            }
        }
        // fail always throws, so reaching here means the drawable exists.
        GLContext offscreenContext = offscreenDrawable.getContext();
        // Rendering needs the context current on this thread, so failing to make it current aborts
        // the start.
        if (offscreenContext.makeCurrent() == GLContext.CONTEXT_NOT_CURRENT) {
            fail(new RuntimeException("Context not current"));
        }

        // A loader context starts only when capabilities exist and request one; onEnd stops it.
        boolean createLoaderContext = capabilities != null && capabilities.isCreateLoaderContext();
        if (createLoaderContext) {
            loaderContext = new SharedGLContextLoader(getGLApi(), offscreenDrawable);
            loaderContext.start();
        }

        // The API is bound to the current drawable and context before the scene touches it.
        jogampApi.update(offscreenContext.getGLDrawable(), offscreenContext);
        this.init(this, null);

        // The viewport covers the whole offscreen size, so 640x480 gives Viewport(0, 0, 640, 480),
        // and it is set before scene init.
        scene.reshape(jogampApi, new Viewport(0, 0, width, height));
        scene.init(jogampApi);
    }

    @Override
    public final void onDisplay() {
        GLContext offscreenContext = offscreenDrawable.getContext();
        // The API is rebound to the drawable's current context before every render.
        jogampApi.update(offscreenContext.getGLDrawable(), offscreenContext);
        scene.render(jogampApi);
    }

    @Override
    public final void onIdle() {

    }

    @Override
    public final void onEnd() {
        // The context is released before the loader stops and before anything is destroyed.
        if (offscreenDrawable != null) {
            GLContext offscreenContext = offscreenDrawable.getContext();
            offscreenContext.release();
        }
        if (loaderContext != null) {
            loaderContext.stop();
        }
        if (offscreenDrawable != null) {
            if (sharedApi != null) {
                // The shared API's context is detached, not destroyed; its owner keeps it.
                offscreenDrawable.setContext(null, false);
            } else {
                // A context the drawable owns is destroyed explicitly before the drawable itself.
                offscreenDrawable.getContext().destroy();
            }
            offscreenDrawable.destroy();
            offscreenDrawable = null;
        }
        // getGLApi returns null from here until the next onStart.
        jogampApi = null;
    }

    @Override
    public boolean isDisplayInThread() {
        return true;
    }
    /*
    -----------------------
    IApplication
    ------------------------

    */

    @Override
    public final void destroy() {
        // Teardown here only stops the loop.
        renderLoop.stop();
    }

    @Override
    public final void exit() {
        destroy();
        // Ends the JVM once the loop has been stopped.
        System.exit(0);
    }

    @Override
    public void setAppLocation(Point location) {

    }

    @Override
    public Point getAppLocation() {
        return new Point(0, 0);
    }

    @Override
    public void setAppSize(Size size) {

    }

    @Override
    public Size getAppSize() {
        return new Size(width, height);
    }

    @Override
    public void setFullscreenMode(FullscreenMode fullscreenMode) {

    }

    @Override
    public FullscreenMode getFullscreenMode() {
        // Each call returns a new default FullscreenMode.
        return new FullscreenMode();
    }

    /*
       --------------------
       ISceneTarget
       ---------------------
        */

    @Override
    public final GLApiName getGLApiName() {
        return GLApiName.JOGAMP;
    }

    @Override
    public final ISceneTarget getSceneTarget() {
        return this;
    }

    // IComponent

    @Override
    public final IComponent getComponent() {
        return this;
    }

    @Override
    public final IApplication getApplication() {
        return this;
    }

    @Override
    public final void setTitle(String title) {

    }

    @Override
    public final DisplayCapabilities getCapabilities() {
        return null;
    }

    @Override
    public final void setSize(int width, int height) {

    }

    @Override
    public final Point getLocationOnScreen() {
        return new Point(0,0);
    }

    @Override
    public final Size getSize() {
        return new Size(width, height);
    }

    @Override
    public final void requestFocus() {

    }

    @Override
    public final Object getAwtCanvas() {
        // No AWT canvas exists for an offscreen target.
        return null;
    }


    // Getters
    @Override
    public JogampApi getGLApi(){
        return jogampApi;
    }

    @Override
    public IScene getScene() {
        return scene;
    }

    @Override
    public RenderLoop getRenderLoop() {
        return renderLoop;
    }

    @Override
    public SharedGLContextLoader getLoaderContext() {
        // Null unless the capabilities requested a loader context and onStart has run.
        return loaderContext;
    }
}
