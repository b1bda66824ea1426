/*
 * Builds a NEWT GLWindow wrapped in an AWT canvas, driven by the render loop through a
 * RenderLoopAnimator and registered as its own GL event listener. init must run before the loop
 * callbacks, and calling it twice throws. The start, display and idle callbacks each sync window
 * state first. That sync turns a pending size request on the component into the canvas's preferred
 * size, and refreshes the cached screen location when the window has moved. Display then asks the
 * GLWindow to draw.
 */
package com.ixledex.scene.target.jogamp;

import app.engine.AbstractGLDisplay;
import app.engine.NewtComponent;
import app.engine.RenderLoopAnimator;

import com.ixledex.app.IApplication;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.jogamp.JogampApi;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.jogamp.nativewindow.util.Point;
import com.jogamp.newt.awt.NewtCanvasAWT;
import com.jogamp.newt.opengl.GLWindow;

import java.awt.Dimension;

public final class NativeCanvas_jogamp extends AbstractGLDisplay<NewtCanvasAWT> {

    private NewtComponent component;
    private NewtCanvasAWT canvas;
    private GLWindow glWindow;

    public NativeCanvas_jogamp(IApplication application){
        super(application);
    }

    @Override
    public final void init(IScene scene, DisplayCapabilities capabilities, IGLApi apiManager) {
        // init can run only once: a non-null canvas means it already ran.
        if (this.canvas != null) {
            throw new IllegalStateException();
        }

        // Any API that is not a JogampApi is passed to super as null, so the window gets no shared
        // context.
        JogampApi apiNewt = null;
        if (apiManager instanceof JogampApi) {
            apiNewt = (JogampApi) apiManager;
        }
        super.init(scene, capabilities, apiNewt);

        glWindow = GLWindow.create(createGLCapabilities(getGLApi(), capabilities));
        if (apiNewt != null) {
            glWindow.setSharedContext(apiNewt.getGLContext());
        }
        // The animator hands the window's drawing schedule to the render loop.
        glWindow.setAnimator(new RenderLoopAnimator(getRenderLoop()));
        glWindow.addGLEventListener(this);

        canvas = new NewtCanvasAWT(glWindow);
        // Turning off focus traversal keys lets keys such as Tab reach the GL window instead of
        // moving AWT focus.
        canvas.setFocusTraversalKeysEnabled(false);

        component = new NewtComponent(glWindow, canvas);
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

    }

    private void syncWindowState(){
        flushFullscreenMode();
        // In fullscreen the size and location sync is skipped.
        if(windowFullscreeen) return;
        // A positive area is a pending resize request; resetting it to 0x0 marks it consumed, so
        // an 800x600 request sets the preferred size once and then reads as empty.
        if(component.area.width > 0 && component.area.height > 0){
            canvas.setPreferredSize(new Dimension( component.area.width, component.area.height));
            component.area.setSize(0,0);
        }
        int screenX = glWindow.getX();
        int screenY = glWindow.getY();
        // mousePosition here caches the last seen window x/y, and the location on screen is
        // queried only when that pair changes.
        if(component.mousePosition.x != screenX || component.mousePosition.y != screenY){
            Point p = glWindow.getLocationOnScreen(null);
            component.screenLocation.set(p.getX(),p.getY());
            component.mousePosition.set(screenX,screenY);
        }
    }

    // Getters

    @Override
    public final IComponent getComponent() {
        return component;
    }

    @Override
    public final GLWindow getGLWindow() {
        return glWindow;
    }
}
