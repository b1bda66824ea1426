/*
 * Runs a LoaderLoop on an offscreen GL context that shares objects with the context of an existing
 * master drawable. The constructor builds a 1×1 offscreen auto drawable with the master's profile
 * and requested capabilities and links it to the master context. start, stop, isRunning and
 * runInGLContext delegate to a LoaderLoop built around this instance. The loop's callbacks use the
 * offscreen context: onStart makes it current and returns the IGLApi, and onEnd releases and
 * destroys it.
 */
package app.engine;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.LoaderLoop;
import com.ixledex.opengl.helper.GLAction;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLSharedContextSetter;

public final class SharedGLContextLoader implements IGLLoaderContext, LoaderLoop.ILoopable {

    private final IGLApi api;
    private final LoaderLoop loop;
    private GLAutoDrawable offscreenDrawable;

    public SharedGLContextLoader(IGLApi api, GLAutoDrawable master) {
        // The master must already have a context, because the offscreen drawable is linked to it
        // below.
        if(master.getContext() == null) {
            throw new IllegalStateException();
        }
        this.api = api;
        this.loop = new LoaderLoop(this);
        GLDrawableFactory factory = GLDrawableFactory.getFactory(master.getGLProfile());
        offscreenDrawable = factory.createOffscreenAutoDrawable(null, master.getRequestedGLCapabilities(), null, 1, 1);
        // Sharing is set here in the constructor, before the first display() in onStart. A factory
        // result that cannot take a shared context is rejected with UnsupportedOperationException.
        if(offscreenDrawable instanceof GLSharedContextSetter) {
            GLContext shareContext = master.getContext();
            ((GLSharedContextSetter) offscreenDrawable).setSharedContext(shareContext);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public final boolean isRunning() {
        return loop.isRunning();
    }

    @Override
    public final void start() {
        loop.start();
    }

    @Override
    public final void stop() {
        loop.stop();
    }

    @Override
    public final void runInGLContext(GLAction action) {
        loop.runInGLContext(action);
    }


    @Override
    public final IGLApi onStart() {
        // display() runs once before the context is fetched, and makeCurrent returning 0 means the
        // context did not become current.
        offscreenDrawable.display();
        if(offscreenDrawable.getContext().makeCurrent() == 0) {
            throw new IllegalStateException("Context not current");
        }
        return api;
    }

    @Override
    public final void onEnd() {
        if (offscreenDrawable == null) {
            return;
        }
        GLContext context = offscreenDrawable.getContext();
        if (context != null) {
            // The context is released before it is destroyed, and the drawable is destroyed last,
            // after its context.
            if(context.isCurrent()) {
                context.release();
            }
            context.destroy();
        }
        offscreenDrawable.destroy();
    }
}
