/*
 * Adapts a RenderLoop to JOGL's GLAnimatorControl. State queries and getThread delegate to the
 * loop; start and stop always refuse, pause and resume only report whether the request would apply
 * without changing the loop, drawables are not tracked, and every FPS statistic reads as zero.
 */
package app.engine;

import com.ixledex.opengl.RenderLoop;
import com.jogamp.opengl.GLAnimatorControl;
import com.jogamp.opengl.GLAutoDrawable;

import java.io.PrintStream;

public final class RenderLoopAnimator implements GLAnimatorControl {
    private final RenderLoop loop;
    private GLAnimatorControl.UncaughtExceptionHandler exceptionHandler;

    public RenderLoopAnimator(RenderLoop loop) {
        this.loop = loop;
    }

    @Override
    public final boolean stop() {
        return false;
    }

    @Override
    public final boolean start() {
        return false;
    }

    @Override
    public final boolean resume() {
        // True only when the loop is started and paused; the loop itself is left unchanged.
        if (!this.isStarted() || !this.isPaused()) {
            return false;
        }

        return true;
    }

    @Override
    public final boolean pause() {
        // True only when started and not paused; nothing is actually paused.
        if (!this.isStarted() || this.isPaused()) {
            return false;
        }

        return true;
    }

    @Override
    public final boolean isStarted() {
        return this.loop.isStarted();
    }

    @Override
    public final boolean isPaused() {
        // A loop that is not started never counts as paused, so isAnimating reduces to started and
        // not paused.
        return (this.loop.isStarted() && this.loop.isPaused());
    }

    @Override
    public final boolean isAnimating() {
        return (this.isStarted() && !this.isPaused());
    }

    @Override
    public final Thread getThread() {
        return this.loop.getRenderThread();
    }

    /**
     * Drawables are neither added nor removed; the loop is not told about them.
     */
    @Override
    public final void remove(GLAutoDrawable glAutoDrawable) {
    }

    @Override
    public final void setUpdateFPSFrames(int all, PrintStream printStream) {
    }

    @Override
    public final void resetFPSCounter() {
    }

    @Override
    public final int getUpdateFPSFrames() {
        return 0;
    }

    @Override
    public final int getTotalFPSFrames() {
        return 0;
    }

    @Override
    public final long getTotalFPSDuration() {
        return 0L;
    }

    @Override
    public final float getTotalFPS() {
        return 0;
    }

    @Override
    public final long getLastFPSUpdateTime() {
        return 0L;
    }

    @Override
    public final long getLastFPSPeriod() {
        return 0L;
    }

    @Override
    public final float getLastFPS() {
        return 0;
    }

    @Override
    public final long getFPSStartTime() {
        return 0L;
    }

    @Override
    public final void add(GLAutoDrawable glAutoDrawable) {
    }

    /**
     * The handler is only stored and returned; nothing in this class invokes it.
     */
    @Override
    public final GLAnimatorControl.UncaughtExceptionHandler getUncaughtExceptionHandler() {
        return this.exceptionHandler;
    }

    @Override
    public final void setUncaughtExceptionHandler(GLAnimatorControl.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.exceptionHandler = uncaughtExceptionHandler;
    }
}
