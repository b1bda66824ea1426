/*
 * Contract for bounding volumes typed by their own class, so transform, interpolate, addScale and
 * subtract take and return that shape, while concatenate may return any volume type.
 */
package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

public interface IVolume<T extends IVolume<T>> extends IData<T>{
    public T clone();
    public T transform(T volume, Mat4x4 matrix);
    public IVolume<?> concatenate(T volume);
    public T interpolate(T a, T b, float v);
    public T addScale(T a, T b, float s);
    public T subtract(T a, T b);
    public Vec3 limitInVolume(Vec3 retval, Vec3 pos);
    public float getVolume();
    public IntersectTest intersectTest(T volume);
    public boolean insideFrustum(Frustum f);
    public IntersectTest intersectTest(Plane p);
    public IntersectTest intersectTest(Frustum f);
    public float distanceToPlane(Plane p, boolean innerSide);
}
