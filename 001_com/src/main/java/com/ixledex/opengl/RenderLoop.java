package com.ixledex.opengl;

import app.engine.RenderLoopThread;

import com.ixledex.util.TimerSystem;

/**
 * Realizes a Looper for IDisplayable classes.
 */
public final class RenderLoop {
    public IDisplayable displayable;
    private final TimerSystem timer;
    public volatile boolean queued, starten, unqueued;
    private final RenderLoopThread renderThread;
    private final boolean ownsRenderThread;
    private volatile boolean paused;

    public RenderLoop(final IDisplayable displayable) {
        this(displayable, false);
    }

    public RenderLoop(final IDisplayable displayable, final boolean ownThread) {
        if(displayable == null) throw new IllegalArgumentException();
        this.displayable = displayable;
        this.timer = new TimerSystem();

        this.ownsRenderThread = ownThread;
        // Without ownThread, all such loops share one RenderLoopThread instance.
        this.renderThread = ownThread ? new RenderLoopThread() : RenderLoopThread.getInstance();
    }

    public final void start() {
        // Enqueueing is skipped while queued is true.
        if(!this.queued) {
            this.renderThread.enqueue(this);
        }
    }

    public final boolean isStarted() {
        return this.queued;
    }

    public final void pause() {
        setPaused(true);
    }

    public final void resume() {
        setPaused(false);
    }

    private final void setPaused(final boolean value) {
        // Changed under the render thread lock, and waiters are woken only when the value actually
        // changes.
        synchronized (this.renderThread.lock) {
            if(this.paused != value) {
                this.paused = value;
                this.renderThread.lock.notifyAll();
            }
        }
    }

    public final void stop() {
        // Blocks only if dequeue succeeded, the loop is not yet unqueued and the displayable
        // renders in the thread. unqueued is checked again under the monitor before waiting on
        // this.
        if(this.renderThread.dequeue(this) && !this.unqueued && this.displayable.isDisplayInThread()) {
            synchronized (this) {
                boolean interrupted = false;
                while(!this.unqueued) {
                    try {
                        // An interrupt is remembered and the wait goes on until unqueued.
                        this.wait();
                    } catch (final InterruptedException ignored) {
                        interrupted = true;
                    }
                }
                if(interrupted) Thread.currentThread().interrupt();
            }
        }

        // Only an owned thread is asked to stop; a shared thread keeps serving other loops.
        if(this.ownsRenderThread) {
            this.renderThread.stopRequested = true;
            synchronized (this.renderThread.lock) {
                this.renderThread.lock.notifyAll();
            }
        }
    }

    /**
     * @return [ Boolean ].... true if the target loop is the current one within the current thread
     */
    public final boolean isCurrent() {
        // The render thread may be shared, so this is also true while other loops are running.
        return Thread.currentThread() == this.renderThread;
    }

    /**
     * @return [ TimerSystem ].... returns the given time system
     */
    public final TimerSystem getTimer() {
        return this.timer;
    }

    /**
     * @return [ Boolean ].... true if the loop is paused
     */
    public final boolean isPaused() {
        return this.paused;
    }

    /**
     * @return [ RenderLoopThread ].... returns the render thread
     */
    public final RenderLoopThread getRenderThread() {
        return this.renderThread;
    }

    public interface IDisplayable {
        void onStart();

        void onDisplay();

        void onIdle();

        void onEnd();

        /**
         * Queried in stop() method of RenderLoop: if this returns true, the
         * current thread waits until the displayable has been unqueued.
         */
        boolean isDisplayInThread();
    }
}
