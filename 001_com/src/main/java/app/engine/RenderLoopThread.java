/*
 * Runs registered render loops on one shared high-priority thread, started lazily by the first
 * enqueue. Each pass ends loops handed over for ending, idles paused loops, starts new ones once
 * and displays active ones. It then waits briefly when nothing is active, or yields when no
 * displayed loop displays in its own thread. The lock object guards queueing and wakes the waiting
 * pass.
 */
package app.engine;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.opengl.RenderLoop;

import java.util.concurrent.CopyOnWriteArrayList;

public final class RenderLoopThread extends Thread {
	private static RenderLoopThread instance;

	public synchronized static RenderLoopThread getInstance() {
		if (instance == null) {
			instance = new RenderLoopThread();
		}
		return instance;
	}

	public final Object lock = new Object();
	private final CopyOnWriteArrayList<RenderLoop> loops;
	private final CopyOnWriteArrayList<RenderLoop> endingLoops;
	public volatile boolean stopRequested;
	private volatile boolean started;

	public RenderLoopThread() {
		super("RenderLoopThread");
		setPriority(Thread.MAX_PRIORITY);
		this.loops = new CopyOnWriteArrayList<>();
		this.endingLoops = new CopyOnWriteArrayList<>();
	}

	public final void enqueue(final RenderLoop loop) {
		synchronized (this.lock) {
			// A loop may be queued only once; a second enqueue of the same loop throws.
			if (loop.queued) throw new IllegalStateException();
			loop.queued = true;
			this.loops.add(loop);
			// A thread can be started only once, so the flag decides between starting it and
			// waking the waiting pass.
			if (!this.started) {
				this.started = true;
				start();
			} else {
				this.lock.notifyAll();
			}
		}
	}

	public final boolean dequeue(final RenderLoop loop) {
		// A loop current on the calling thread is ended right here, after the lock is released;
		// any other loop is handed to the render thread through the ending list.
		final boolean current = loop.isCurrent();
		final boolean result;
		synchronized (this.lock) {
			result = this.loops.remove(loop);
			if (result) {
				if (!current) this.endingLoops.add(loop);
				this.lock.notifyAll();
			}
		}
		if (result && current) endLoop(loop);
		return result;
	}

	@Override
	public final void run() {
		while (!this.stopRequested) {
			while (!this.endingLoops.isEmpty()) {
				endLoop(this.endingLoops.remove(0));
			}
			int activeCount = 0;
			// yield only if no active loop displays in its own thread
			boolean success = true;
			for (final RenderLoop loop : this.loops) {
				if (loop.isPaused()) {
					try {
						loop.displayable.onIdle();
					} catch (final Throwable e) {
						Log.printStack(e);
					}
					continue;
				}
				if (!loop.starten) {
					loop.starten = true;
					try {
						loop.displayable.onStart();
					} catch (final Throwable e) {
						Log.printStack(e);
						dequeue(loop);
						continue;
					}
				}
				try {
					loop.displayable.onDisplay();
				} catch (final Throwable e) {
					Log.printStack(e);
				}
				activeCount++;

				success &= !loop.displayable.isDisplayInThread();
			}
			// With no loops at all, allPaused stays true, so the pass waits up to 50 ms or until
			// enqueue or dequeue notifies.
			if (activeCount == 0) {
				synchronized (this.lock) {
					boolean allPaused = true;
					for (final RenderLoop loop : this.loops) {
						if (!loop.isPaused()) {
							allPaused = false;
							break;
						}
					}
					if (allPaused) {
						try {
							this.lock.wait(50);
						} catch (final InterruptedException e) {
						}
					}
				}
				continue;
			}
			if (success) {
				ParserUtils.yield(1);
			}
		}
	}

	private static void endLoop(final RenderLoop loop) {
		try {
			loop.displayable.onEnd();
		} catch (final Throwable e) {
			Log.printStack(e);
		}
		// Setting unqueued under the loop's own monitor lets threads waiting on that loop see that
		// it has ended.
		synchronized (loop) {
			loop.unqueued = true;
			loop.notifyAll();
		}
	}
}
