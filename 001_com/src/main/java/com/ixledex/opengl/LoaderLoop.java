package com.ixledex.opengl;

import com.ixledex.io.log.Log;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.helper.GLAction;
import com.ixledex.renderer.BatchProfile;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A loop task executed within a separate thread.
 */
public final class LoaderLoop {
    private final ILoopable loopable;
    private final ConcurrentLinkedQueue<GLAction> actions;
    /**
     * if not null, a dedicated thread is running
     */
    private volatile LoopThread loopThread;

    public LoaderLoop(final ILoopable loopable) {
        if(loopable == null) throw new IllegalArgumentException();
        this.loopable = loopable;
        this.actions = new ConcurrentLinkedQueue<>();
    }

    public final boolean isRunning() {
        final LoopThread loopThread = this.loopThread;
        // running is set when start() creates the thread, so a stop() before run() begins ends it.
        return !(loopThread == null || !loopThread.running);
    }

    /**
     * Does nothing while a thread exists; after stop() a new thread is created.
     */
    public final void start() {
        if(this.loopThread == null) {
            this.loopThread = new LoopThread();
            this.loopThread.start();
        }
    }

    /**
     * The thread is stopped in blocking mode, then the 'loopThread' is set to NULL.
     */
    public final void stop() {
        if(this.loopThread != null) {
            // running is cleared before notify so the woken thread sees false and leaves its wait.
            this.loopThread.running = false;

            synchronized (this.actions) {
                this.actions.notify();
            }

            // finished is set only after onEnd() returns, so stop() returns after the loader
            // context has ended.
            while(!this.loopThread.finished) {
                /* CPU friendly delay until it's done, other solution to wait is join() */
                Thread.yield();
            }
            this.loopThread = null;
        }
    }

    /**
     * All actions called here are executed in sequence in a separate loader thread
     */
    public final void runInGLContext(final GLAction action) {
        // The action is queued before taking the lock. The loop thread re-checks isEmpty under the
        // same lock before wait(), so this notify cannot be lost.
        this.actions.add(action);
        synchronized (this.actions) {
            this.actions.notify();
        }
    }

    public static final boolean isCurrentThread() {
        // True on the thread of any LoaderLoop, not just this one.
        return Thread.currentThread() instanceof LoopThread;
    }

    final class LoopThread extends Thread {
        volatile boolean running, finished;
        private LoaderLoop loader;

        public LoopThread() {
            super("LoaderLoopThread");
            this.loader = LoaderLoop.this;
            this.running = true;

            /* We use the lowest priority */
            setPriority(1);
            // Priority 1 is Thread.MIN_PRIORITY. As a daemon it does not keep the JVM alive.
            setDaemon(true);
        }

        @Override
        public final void run() {
            try {
                // start the IGLLoaderContext in the GL context of this thread
                final IGLApi api = this.loader.loopable.onStart();
                final LoopThread self = this;

                while(self.running) {
                    while(self.running && !self.loader.actions.isEmpty()) {
                        try {
                            // A failing action is logged and the next one still runs.
                            self.loader.actions.poll().runInGLContext(api);
                        } catch (final Throwable e) {
                            /* just print exceptions to catch all problems */
                            Log.printStack(e);
                        }

                        /* free buffer every repeat because it could be used and allocated from outside */
                        BufferPool.rewind();
                        // Profile data is reset after every single action.
                        BatchProfile.get().reset();
                    }

                    if(self.running && self.loader.actions.isEmpty()) {
                        synchronized (self.loader.actions) {
                            // Checked again under the lock, since stop() or runInGLContext may
                            // have run in between.
                            if(self.running && self.loader.actions.isEmpty()) {
                                try {
                                    self.loader.actions.wait();
                                } catch (final InterruptedException e) {
                                    Log.printStack(e);
                                    // An interrupt ends the loop; the finally block still calls
                                    // onEnd().
                                    break;
                                }
                            }
                        }
                    }
                }
            } finally {
                // Also reached if onStart() throws, so onEnd() runs in that case too.
                this.running = false;

                // stop the context in the GL context of this thread
                this.loader.loopable.onEnd();
                this.finished = true;
            }
        }
    }

    public interface ILoopable {
        IGLApi onStart();
        void onEnd();
    }
}
