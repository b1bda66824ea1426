/*
 * Builds an orthographic projection into one reused matrix, with the translation in elements 12 to
 * 14. The box defaults to -1..1 on x and y and -1000..1000 in depth.
 */
package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * Parallel projection of the box left..right, bottom..top, scaled by the zoom.
 */
public class OrthographicProjection {

    private float left = -1f;
    private float right = 1f;
    private float bottom = -1f;
    private float top = 1f;
    private float zNear = -1000f;
    private float zFar = 1000f;
    private float zoom = 1f;

    private final Mat4x4 matrix = new Mat4x4();

    public final float getLeft() {
        return left;
    }

    public final float getRight() {
        return right;
    }

    public final float getBottom() {
        return bottom;
    }

    public final float getTop() {
        return top;
    }

    public final float getZoom() {
        return zoom;
    }

    public final void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * The visible box is the left..right, bottom..top box scaled by the zoom.
     */
    public final Mat4x4 getMatrix() {
        // Zoom scales only x and y: zoom 2 gives l=-2 and r=2, so m[0]=2/4=0.5 and the scene
        // appears half as large.
        final float l = left * zoom, r = right * zoom, b = bottom * zoom, t = top * zoom;
        final float[] m = matrix.m;
        // All 16 entries are cleared on each call because the same matrix instance is returned and
        // overwritten every time.
        for (int i = 0; i < 16; i++)
            m[i] = 0f;
        m[0] = 2f / (r - l);
        m[5] = 2f / (t - b);
        // With the defaults, m[10]=-2/2000=-0.001 and m[14]=0.
        m[10] = -2f / (zFar - zNear);
        m[12] = -(r + l) / (r - l);
        m[13] = -(t + b) / (t - b);
        m[14] = -(zFar + zNear) / (zFar - zNear);
        m[15] = 1f;
        return matrix;
    }

    /**
     * Copies the box, depth range and zoom but not the matrix, which getMatrix rebuilds.
     */
    final void set(OrthographicProjection o) {
        left = o.left;
        right = o.right;
        bottom = o.bottom;
        top = o.top;
        zNear = o.zNear;
        zFar = o.zFar;
        zoom = o.zoom;
    }
}
