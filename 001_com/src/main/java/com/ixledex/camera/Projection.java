/*
 * Pairs one perspective and one orthographic projection, each created with the object and kept for
 * its lifetime, with a flag that picks which matrix getMatrix returns. The projection not in use
 * keeps its settings, so switching modes and back loses nothing.
 */
package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * Holds a perspective and an orthographic projection; one of them is in use.
 */
public class Projection {

    private final PerspectiveProjection perspective = new PerspectiveProjection();
    private final OrthographicProjection orthographic = new OrthographicProjection();
    /**
     * False by default, so a new Projection is perspective; isPerspective and isOrthographic both
     * read this one flag.
     */
    private boolean orthographicMode;

    public final PerspectiveProjection getPerspective() {
        return perspective;
    }

    public final OrthographicProjection getOrthographic() {
        return orthographic;
    }

    public final boolean isPerspective() {
        return !orthographicMode;
    }

    public final boolean isOrthographic() {
        return orthographicMode;
    }

    public final void setOrthographic(boolean orthographic) {
        this.orthographicMode = orthographic;
    }

    /**
     * @return the matrix of the projection in use
     */
    public final Mat4x4 getMatrix() {
        return orthographicMode ? orthographic.getMatrix() : perspective.getMatrix();
    }

    public final Mat4x4 getPerspectiveMatrix() {
        return perspective.getMatrix();
    }

    /**
     * Sets this object's own two projections from those of p rather than taking p's instances, so
     * the final fields stay the same objects.
     */
    final void set(Projection p) {
        perspective.set(p.perspective);
        orthographic.set(p.orthographic);
        orthographicMode = p.orthographicMode;
    }
}
