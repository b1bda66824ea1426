package com.ixledex.camera;

import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGL;

/**
 * Everything needed to look at a scene: where on the window (viewport), how (projection) and from
 * where (modelview).
 */
public class View {

    public final Viewport viewport;
    public final Projection projection;
    public final Modelview modelview;

    public View() {
        this(new Viewport(), new Projection(), new Modelview());
    }

    public View(Viewport viewport, Projection projection, Modelview modelview) {
        this.viewport = viewport;
        this.projection = projection;
        this.modelview = modelview;
    }

    public final void set(View view) {
        viewport.set(view.viewport.x, view.viewport.y, view.viewport.width, view.viewport.height);
        projection.set(view.projection);
        modelview.getMatrix().set(view.modelview.getMatrix());
    }

    public final void setViewport(IGL gl) {
        gl.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
    }

    /**
     * Sets the GL viewport and replaces the top of the projection stack.
     */
    public final void setViewportAndProjection(IGL gl) {
        setViewport(gl);
        gl.getGLc().getProjection().set(projection.getMatrix());
    }

    /**
     * Projects a world point to window coordinates (like gluProject): x and y in pixels including
     * the viewport offset, z the depth in 0..1.
     */
    public final Vec3 project(Vec3 point, Vec3 result) {
        final float[] mv = modelview.getMatrix().m;
        final float[] p = projection.getMatrix().m;
        final float ex = mv[0] * point.x + mv[4] * point.y + mv[8] * point.z + mv[12];
        final float ey = mv[1] * point.x + mv[5] * point.y + mv[9] * point.z + mv[13];
        final float ez = mv[2] * point.x + mv[6] * point.y + mv[10] * point.z + mv[14];
        final float ew = mv[3] * point.x + mv[7] * point.y + mv[11] * point.z + mv[15];
        final float cx = p[0] * ex + p[4] * ey + p[8] * ez + p[12] * ew;
        final float cy = p[1] * ex + p[5] * ey + p[9] * ez + p[13] * ew;
        final float cz = p[2] * ex + p[6] * ey + p[10] * ez + p[14] * ew;
        final float cw = p[3] * ex + p[7] * ey + p[11] * ez + p[15] * ew;
        result.set(viewport.x + (cx / cw + 1f) * 0.5f * viewport.width,
                viewport.y + (cy / cw + 1f) * 0.5f * viewport.height,
                (cz / cw + 1f) * 0.5f);
        return result;
    }

    /**
     * The world-space ray through a viewport pixel (x right, y up, relative to the viewport), from
     * the near plane toward the far plane.
     */
    public final Line getRayFromMouse(Line ray, int x, int y) {
        final Mat4x4 inv = new Mat4x4();
        inv.inverse(projection.getMatrix());
        final float nx = 2f * x / viewport.width - 1f;
        final float ny = 2f * y / viewport.height - 1f;
        final Vec3 near = unproject(inv.m, nx, ny, -1f, new Vec3());
        final Vec3 far = unproject(inv.m, nx, ny, 1f, new Vec3());
        // eye space to world space
        inv.inverse(modelview.getMatrix());
        unproject(inv.m, near.x, near.y, near.z, near);
        unproject(inv.m, far.x, far.y, far.z, far);
        far.subtract(near);
        far.normalize();
        ray.setDirection(near, far);
        return ray;
    }

    /** result = m * (x, y, z, 1), divided by w */
    private static Vec3 unproject(float[] m, float x, float y, float z, Vec3 result) {
        final float w = m[3] * x + m[7] * y + m[11] * z + m[15];
        return result.set((m[0] * x + m[4] * y + m[8] * z + m[12]) / w,
                (m[1] * x + m[5] * y + m[9] * z + m[13]) / w,
                (m[2] * x + m[6] * y + m[10] * z + m[14]) / w);
    }
}
