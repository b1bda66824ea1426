package com.ixledex.camera;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Rectangle;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;

/**
 * Perspective projection from a vertical field of view (degrees), an aspect ratio and the two
 * clip plane distances. The matrix is the one of gluPerspective (column major, eye looking down
 * -z).
 */
public class PerspectiveProjection {

    private float fovY = 45f;
    private float ratio = 1f;
    private float zNear = 0.1f;
    private float zFar = 1000f;

    private final Mat4x4 matrix = new Mat4x4();
    private boolean dirty = true;

    public final float getFovY() {
        return fovY;
    }

    public final void setFovY(float fovY) {
        this.fovY = fovY;
        dirty = true;
    }

    public final float getFovYInRadians() {
        return MathFunc.toRadians(fovY);
    }

    public final float getFovXInRadians() {
        return 2f * MathFunc.atan(MathFunc.tan(getFovYInRadians() / 2f) * ratio);
    }

    public final float getRatio() {
        return ratio;
    }

    /** @param ratio width over height */
    public final void setRatio(float ratio) {
        this.ratio = ratio;
        dirty = true;
    }

    public final float getZNear() {
        return zNear;
    }

    public final void setZNear(float zNear) {
        this.zNear = zNear;
        dirty = true;
    }

    public final float getZFar() {
        return zFar;
    }

    public final void setZFar(float zFar) {
        this.zFar = zFar;
        dirty = true;
    }

    public final Mat4x4 getMatrix() {
        if (dirty) {
            final float f = 1f / MathFunc.tan(getFovYInRadians() / 2f);
            final float[] m = matrix.m;
            for (int i = 0; i < 16; i++)
                m[i] = 0f;
            m[0] = f / ratio;
            m[5] = f;
            m[10] = (zFar + zNear) / (zNear - zFar);
            m[11] = -1f;
            m[14] = 2f * zFar * zNear / (zNear - zFar);
            dirty = false;
        }
        return matrix;
    }

    /**
     * @return the width (x) and height (y) of the visible plane at the given distance from the eye
     */
    public final Vec2 getPlaneSize(float distance) {
        final float h = 2f * distance * MathFunc.tan(getFovYInRadians() / 2f);
        return new Vec2(h * ratio, h);
    }

    /**
     * @param depth a depth buffer value, 0 at the near plane and 1 at the far plane
     * @return the eye-space z of that depth, negative in front of the eye
     */
    public final float depthToZ(float depth) {
        final float ndcZ = 2f * depth - 1f;
        return -2f * zNear * zFar / (zFar + zNear - ndcZ * (zFar - zNear));
    }

    /**
     * Bounds the screen projection of an eye-space sphere.
     *
     * @param result receives the rectangle in normalized device coordinates (-1..1); the whole
     *            screen when the sphere reaches the near plane
     * @return false when the sphere lies wholly behind the near plane
     */
    public final boolean projectSphereInNDC(Rectangle result, Vec3 center, float radius) {
        final float depth = -center.z;
        if (depth + radius <= zNear) {
            result.x = result.y = 0f;
            result.width = result.height = 0f;
            return false;
        }
        if (depth - radius <= zNear) {
            result.x = result.y = -1f;
            result.width = result.height = 2f;
            return true;
        }
        final Mat4x4 m = getMatrix();
        final float x0 = tangentSlope(center.x, depth, radius, -1f) * m.m[0];
        final float x1 = tangentSlope(center.x, depth, radius, 1f) * m.m[0];
        final float y0 = tangentSlope(center.y, depth, radius, -1f) * m.m[5];
        final float y1 = tangentSlope(center.y, depth, radius, 1f) * m.m[5];
        result.x = x0;
        result.y = y0;
        result.width = x1 - x0;
        result.height = y1 - y0;
        return true;
    }

    /**
     * Slope (coordinate over depth) of the lower (side -1) or upper (side 1) tangent from the eye
     * to the circle of the given radius around (a, depth); depth must exceed the radius.
     */
    private static float tangentSlope(float a, float depth, float radius, float side) {
        final float l2 = a * a + depth * depth;
        final float t = MathFunc.sqrt(l2 - radius * radius);
        // tangent point direction: rotate (a, depth) by the half angle asin(r / l) toward the side
        final float ta = a * t + side * radius * depth;
        final float td = depth * t - side * radius * a;
        return ta / td;
    }

    /**
     * Fits the clip planes to a volume seen from a camera.
     *
     * @param nearPlane the near plane as a fraction of the distance to the closest point
     * @param nearPlaneMin the smallest near plane distance
     * @param farPlane the far plane as a multiple of the distance to the farthest point
     * @param minZoom when positive, the near plane is kept within this distance
     */
    public final void adjust(ICamera camera, IBoundable boundable, float nearPlane, float nearPlaneMin, float farPlane, float minZoom) {
        final Box box = VolumeManipulator.getBoundingBox(boundable);
        if (camera == null || box == null)
            return;

        final float[] m = camera.getLookAt(new Mat4x4()).m;
        final Vec3 min = box.getMin(), max = box.getMax();
        float near = Float.MAX_VALUE, far = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            final float x = (i & 1) == 0 ? min.x : max.x;
            final float y = (i & 2) == 0 ? min.y : max.y;
            final float z = (i & 4) == 0 ? min.z : max.z;
            final float d = -(m[2] * x + m[6] * y + m[10] * z + m[14]);
            near = MathFunc.min(near, d);
            far = MathFunc.max(far, d);
        }
        // the volume is behind the eye: nothing to fit
        if (far <= 0f)
            return;

        float n = MathFunc.max(nearPlaneMin, MathFunc.max(near, 0f) * nearPlane);
        if (minZoom > 0f)
            n = MathFunc.min(n, minZoom);
        setZNear(n);
        setZFar(MathFunc.max(far * farPlane, n * 2f));
    }

    final void set(PerspectiveProjection p) {
        fovY = p.fovY;
        ratio = p.ratio;
        zNear = p.zNear;
        zFar = p.zFar;
        dirty = true;
    }
}
