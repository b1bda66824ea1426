package com.ixledex.scene.target.jogamp;

import app.engine.AbstractGLDisplay;
import app.engine.NewtComponent;
import app.engine.RenderLoopAnimator;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.IApplication;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.jogamp.JogampApi;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;
import com.jogamp.nativewindow.WindowClosingProtocol.WindowClosingMode;
import com.jogamp.newt.awt.NewtCanvasAWT;
import com.jogamp.newt.event.WindowAdapter;
import com.jogamp.newt.event.WindowEvent;
import com.jogamp.newt.opengl.GLWindow;

import java.util.function.Consumer;

/**
 * NEWT window of its own (no AWT canvas) that acts as both the application and the scene target.
 * It is sized to the scene size, shown when the application runs, and drawn by the render loop.
 */
public final class NativeWindow_jogamp extends AbstractGLDisplay<NewtCanvasAWT> implements IApplication {

    private NewtComponent component;
    private GLWindow glWindow;
    private Consumer<IApplication> closingFunction;

    public NativeWindow_jogamp(){
        super(null);
    }

    @Override
    public final void init(IScene scene, DisplayCapabilities capabilities, IGLApi apiManager) {
        // init may run only once; a second call throws.
        if (this.glWindow != null) {
            throw new IllegalStateException();
        }

        // Any other API type is passed on as null, so the window then gets no shared context.
        JogampApi apiNewt = null;
        if (apiManager instanceof JogampApi) {
            apiNewt = (JogampApi) apiManager;
        }
        super.init(scene, capabilities, apiNewt);

        glWindow = GLWindow.create(createGLCapabilities(getGLApi(), capabilities));
        if (apiNewt != null) {
            glWindow.setSharedContext(apiNewt.getGLContext());
        }
        glWindow.setAnimator(new RenderLoopAnimator(getRenderLoop()));
        glWindow.addGLEventListener(this);
        // A close request goes to the closing function, which decides whether the window closes.
        glWindow.setDefaultCloseOperation(WindowClosingMode.DO_NOTHING_ON_CLOSE);
        glWindow.addWindowListener(new WindowAdapter() {
            @Override
            public void windowDestroyNotify(WindowEvent event) {
                closingFunction.accept(NativeWindow_jogamp.this);
            }
        });

        component = new NewtComponent(glWindow, null);
    }

    @Override
    public final void init(ISceneTarget target, ApplicationSettings settings) {
        closingFunction = settings.getClosingFunction();
        // With no closing function supplied, a close request exits the whole process.
        if (closingFunction == null) closingFunction = application -> exit();
        final Size size = settings.getSceneSize();
        glWindow.setSize(size.width, size.height);
        setFullscreenMode(settings.getFullscreenMode());
    }

    @Override
    public final void run() {
        // The loop is started first, so the window is drawn by the render loop from its first
        // frame.
        getRenderLoop().start();
        glWindow.setVisible(true);
    }

    @Override
    public final void onStart() {
        syncWindowState();
    }

    @Override
    public final void onDisplay() {
        syncWindowState();
        glWindow.display();
    }

    @Override
    public final void onIdle() {
        syncWindowState();
    }

    @Override
    public final void onEnd() {
        // The ended loop no longer animates the window.
        glWindow.setAnimator(null);
    }

    private void syncWindowState(){
        flushFullscreenMode();
        // In fullscreen, pending size requests stay queued until fullscreen ends.
        if(windowFullscreeen) return;
        // component.area is a pending resize request, applied once and then reset to 0x0.
        if(component.area.width > 0 && component.area.height > 0){
            glWindow.setSize(component.area.width, component.area.height);
            component.area.setSize(0,0);
        }
        int screenX = glWindow.getX();
        int screenY = glWindow.getY();
        if(component.mousePosition.x != screenX || component.mousePosition.y != screenY){
            com.jogamp.nativewindow.util.Point p = glWindow.getLocationOnScreen(null);
            component.screenLocation.set(p.getX(),p.getY());
            component.mousePosition.set(screenX,screenY);
        }
    }

    /**
     * Stops the render loop, then releases the window.
     */
    @Override
    public final void destroy() {
        getRenderLoop().stop();
        glWindow.destroy();
    }

    /**
     * Ends on a thread of its own, so that neither the render thread nor the window's event thread
     * waits for itself.
     */
    @Override
    public final void exit() {
        new Thread(() -> {
            getRenderLoop().stop();
            System.exit(0);
        }).start();
    }

    @Override
    public final void setTitle(String title) {
        glWindow.setTitle(title);
    }

    @Override
    public final void setAppSize(Size size) {
        component.setSize(size.width, size.height);
    }

    @Override
    public final Size getAppSize() {
        return component.getSize();
    }

    @Override
    public final void setAppLocation(Point point) {
        glWindow.setPosition(point.x, point.y);
    }

    @Override
    public final Point getAppLocation() {
        return new Point(glWindow.getX(), glWindow.getY());
    }

    // Getters

    @Override
    public final IApplication getApplication() {
        return this;
    }

    @Override
    public final ISceneTarget getSceneTarget() {
        return this;
    }

    @Override
    public final IComponent getComponent() {
        return component;
    }

    @Override
    public final GLWindow getGLWindow() {
        return glWindow;
    }
}
