/*
 * Models an upright cylinder whose axis is parallel to Y, stored as the centre of its base circle,
 * a radius and a height, and implements the bounding-volume operations on it. Plane and frustum
 * tests share one measure: the cylinder's reach along a plane normal is half the height times |cos
 * θ| plus the radius times sin θ, where θ is the angle between the normal and the Y axis. Merging
 * yields a Y-aligned cylinder covering both inputs, and transforming also keeps the result
 * Y-aligned. Temporaries come from MemoryStack, and every method frees each one it takes before it
 * exits.
 */
package com.ixledex.visibility;

import com.ixledex.math.Interpolator;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;

public final class Cylinder implements IVolume<Cylinder>{

    /**
     * Zero radius and height at the origin, used as a scratch target that set or transform then
     * fills.
     */
    public static Cylinder empty(){
        return new Cylinder(Vec3.ZERO,0,0);
    }


    /**
     * Centre of the base circle; the reference is final and only changed in place through set, so
     * the getters copy it into a caller-supplied vector.
     */
    private final Vec3 bottom;

    private float radius;

    private float height;

    /**
     * Stores a clone of bottom rather than the caller's vector, because this object later mutates
     * bottom in place.
     */
    public Cylinder(Vec3 bottom,float radius,float height){
        this.bottom = bottom.clone();
        this.radius = radius;
        this.height = height;
    }

    /**
     * Prints the base centre, then height before radius, the reverse of the constructor's argument
     * order.
     */
    @Override
    public final String toString() {
        return new StringBuilder()
                .append("Cylinder(").append(bottom.x).append(", ").append(bottom.y).append(", ").append(bottom.z)
                .append("; ").append(height).append("; ").append(radius)
                .append(")")
                .toString();
    }

    @Override
    public final Cylinder clone() {
        return new Cylinder(bottom, radius, height);
    }

    @Override
    public final Cylinder set(Cylinder data) {
        bottom.set( data.bottom);
        radius =  data.radius;
        height =  data.height;
        return this;
    }

    /**
     * Computes π·r²·h; for example r = 1, h = 2 gives about 6.283.
     */
    @Override
    public final float getVolume() {
        return (float)Math.PI*radius*radius*height;
    }

    /**
     * Replaces this cylinder with an upright bound of origin under matrix. The centre is moved by
     * the full matrix, while the half extents (r, h/2, r) go through the 3x3 part with
     * absolute-valued entries, giving axis-aligned half sizes. Origin is read into temporaries
     * before any field is written, so origin may be this object, as OrientedVolume uses it.
     * Example: a 90° turn about Z maps r = 1, h = 4 to extents (2, 1, 1), giving radius 2 and
     * height 2.
     */
    @Override
    public final Cylinder transform(Cylinder origin, Mat4x4 matrix) {
        Vec3 center = MemoryStack.useVec3();
        Vec3 extent = MemoryStack.useVec3();
        Mat4x4 extentMatrix = MemoryStack.useMat();
        origin.getCenter(center);
        extent.set(origin.radius, origin.height/2, origin.radius);
        matrix.multiply(center, center);
        extentMatrix.set(matrix);
        extentMatrix.abs3x3();
        extentMatrix.transform(extent, extent);
        // The wider horizontal extent becomes the radius and twice the vertical extent the height;
        // the bottom is then the transformed centre lowered by half that height.
        radius = MathFunc.max(extent.x, extent.z);
        height = extent.y*2;
        center.y += -height/2;
        bottom.set(center);
        MemoryStack.freeVec3(center);
        MemoryStack.freeVec3(extent);
        MemoryStack.freeMat(extentMatrix);
        return this;
    }

    /**
     * Returns a new cylinder covering both this and volume, leaving both unchanged. The vertical
     * span runs from the lower bottom to the higher top; horizontally the base circles are
     * compared with y dropped. Example: radius 1 at x = 0 and radius 1 at x = 4 give distance 4
     * and new radius (4 + 1 + 1) / 2 = 3. The centre is shifted 3 - 1 = 2 toward the other, to x =
     * 2, spanning -1 to 5.
     */
    @Override
    public final Cylinder concatenate(Cylinder volume) {

        float minY;
        float totalHeight = MathFunc.max(bottom.y + height, volume.bottom.y + volume.height)
                - (minY = MathFunc.min(bottom.y, volume.bottom.y));

        Vec3 a = MemoryStack.useVec3();
        Vec3 b = MemoryStack.useVec3();
        Vec3 delta = MemoryStack.useVec3();

        a.set(bottom);
        a.y = 0;
        b.set( volume.bottom);
        b.y = 0;
        delta.subtract(b, a);

        Cylinder retval = empty();
        float centerDistance;
        // A distance of at most |r1 − r2| is the containment case. Ties, such as equal circles at
        // one centre, take volume's values, and the y and height copied by set are overwritten
        // after the branch.
        if ((centerDistance =  delta.magnitude()) <= MathFunc.abs(radius -  volume.radius)) {
            // One base circle contains the other
            if ( volume.radius < radius) {
                retval.set(this);
            }else {
                retval.set(volume);
            }
        }else {
            // Enclosing circle of both bases
            float newRadius = (centerDistance + radius +  volume.radius)*.5f;
            // delta is rescaled to newRadius - radius, so the new centre lies on the line from
            // this centre toward the other.
            delta.magnitude(newRadius - radius);
            retval.bottom.add(bottom, delta);
            retval.radius = newRadius;
        }
        retval.bottom.y = minY;
        retval.height = totalHeight;


        MemoryStack.freeVec3(a);
        MemoryStack.freeVec3(b);
        MemoryStack.freeVec3(delta);
        return retval;
    }

    /**
     * Clamps pos to the nearest point of the solid: its height into [bottom.y, bottom.y + height]
     * and its horizontal offset from the axis to at most radius. The clamped height is taken
     * before retval is written, so retval may be pos. Example: bottom (0,0,0), r = 1, h = 2 and
     * pos (3,5,0) give (1,2,0).
     */
    @Override
    public final Vec3 limitInVolume(Vec3 retval, Vec3 pos) {
        Vec3 delta = MemoryStack.useVec3();
        delta.subtract(pos, bottom);
        delta.y = 0;
        float h = MathFunc.clamp(pos.y, bottom.y, bottom.y + height);
        if (delta.magnitudeSqr() > radius*radius) {
            delta.magnitude(radius);
            retval.add(bottom, delta);
        }else {
            retval.set(pos);
        }
        retval.y = h;
        MemoryStack.freeVec3(delta);
        return retval;
    }

    /**
     * Classifies this against volume from the horizontal centre distance and the vertical spans.
     * Circles that only touch, or spans that only meet at an end, count as Intersect. Inside is
     * returned when either cylinder lies strictly within the other in both radius and span, so it
     * does not say which contains which.
     */
    @Override
    public final IntersectTest intersectTest(Cylinder volume) {
        float dx = bottom.x -  volume.bottom.x;
        float dz = bottom.z -  volume.bottom.z;
        float d2 = MathFunc.sqrt(dx*dx + dz*dz);
        if (d2 > radius +  volume.radius) {
            return IntersectTest.Outside;
        }else {
            float h1 = bottom.y;
            float h12 = h1 + height;
            float h2 =  volume.bottom.y;
            float h22 = h2 +  volume.height;
            // The two halves of this test are the same disjoint-span check written from each side.
            if ((h1 > h22 || h12 < h2) | (h2 > h12 || h22 < h1)) {
                return IntersectTest.Outside;
            }else if ((h1 > h2 && h12 < h22 && d2 + radius <  volume.radius)
                    | (h2 > h1 && h22 < h12 && d2 +  volume.radius < radius)) {
                return IntersectTest.Inside;
            }else{
                return IntersectTest.Intersect;
            }
        }
    }

    /**
     * Sets bottom, radius and height from the matching parts of a and b through the shared
     * interpolator at factor v.
     */
    @Override
    public final Cylinder interpolate(Cylinder a, Cylinder b, float v) {
        bottom.interpolate( a.bottom, b.bottom, v);
        radius =  Interpolator.interpolate(a.radius, b.radius, v);
        height =  Interpolator.interpolate(a.height, b.height, v);
        return this;
    }

    /**
     * Computes a + s·b per component, e.g. radius 2 plus 0.5 times radius 4 gives 4; subtract
     * below gives a − b and can leave a negative radius or height.
     */
    @Override
    public final Cylinder addScale(Cylinder a, Cylinder b, float s) {
        bottom.addScale( a.bottom, b.bottom, s);
        radius =  a.radius + s*b.radius;
        height = a.height + s*b.height;
        return this;
    }

    @Override
    public final Cylinder subtract(Cylinder a, Cylinder b) {
        bottom.subtract( a.bottom, b.bottom);
        radius =  a.radius - b.radius;
        height =  a.height - b.height;
        return this;
    }

    /**
     * Returns false as soon as the cylinder lies entirely on the negative side of one plane, so a
     * cylinder that only crosses planes still counts as inside. Example: for a plane with normal
     * along Y the reach is h/2, and for a vertical plane it is r.
     */
    @Override
    public final boolean insideFrustum(Frustum f) {
        Vec3 center = MemoryStack.useVec3();
        getCenter(center);
        Vec3 axis = Vec3.AXIS_Y;
        boolean retval = true;

        for (int k = 0; k < Frustum.NUM_PLANES; ++k) {
            Plane p = f.getPlane(k);
            float dist = p.distance(center);
            float cosTheta = MathFunc.abs(p.getNormal().dot(axis));
            dist += height/2f*cosTheta;
            dist += radius*MathFunc.sqrt(1f - cosTheta*cosTheta);
            if (dist <= 0.0f) {
                retval =  false;
                break;
            }
        }

        MemoryStack.freeVec3(center);
        return retval;
    }

    /**
     * Outside ends the scan at once, but Intersect is only recorded, since a later plane can still
     * reject the whole cylinder. Inside remains only if every plane sees the nearest point at zero
     * or more.
     */
    @Override
    public final IntersectTest intersectTest(Frustum f) {
        Vec3 center = MemoryStack.useVec3();
        getCenter(center);
        Vec3 axis = Vec3.AXIS_Y;
        IntersectTest retval = IntersectTest.Inside;

        for (int k = 0; k < Frustum.NUM_PLANES; ++k) {
            Plane p = f.getPlane(k);
            float dist = p.distance(center);
            float cosTheta = MathFunc.abs(p.getNormal().dot(axis));
            float h = height/2f*cosTheta;
            float r = radius*MathFunc.sqrt(1f - cosTheta*cosTheta);
            if (dist + (h + r) <= 0.0f) {
                retval = IntersectTest.Outside;
                break;
            }else if (dist - (h + r) < 0.0f) {
                retval =  IntersectTest.Intersect;
            }
        }
        MemoryStack.freeVec3(center);
        return retval;
    }

    /**
     * Applies the same reach test to a single plane: at or below zero for the farthest point is
     * Outside, and below zero for the nearest point is Intersect.
     */
    @Override
    public final IntersectTest intersectTest(Plane p) {
        Vec3 center = MemoryStack.useVec3();
        getCenter(center);
        Vec3 axis = Vec3.AXIS_Y;
        IntersectTest retval = IntersectTest.Inside;
        float dist = p.distance(center);
        float cosTheta = MathFunc.abs(p.getNormal().dot(axis));
        float h = height/2f*cosTheta;
        float r = radius*MathFunc.sqrt(1f - cosTheta*cosTheta);
        if (dist + (h + r) <= 0.0f) {
            retval = IntersectTest.Outside;
        }else if ((dist - (h + r)) < 0.0f) {
            retval = IntersectTest.Intersect;
        }
        MemoryStack.freeVec3(center);
        return retval;
    }

    /**
     * When inside is true, returns the signed distance of the nearest point (centre distance minus
     * reach); otherwise returns that of the farthest point (plus reach). With a centre distance of
     * 5, h = 2 and a Y-facing normal, the reach is 1, giving 4 or 6.
     */
    @Override
    public final float distanceToPlane(Plane p, boolean inside) {
        Vec3 center = MemoryStack.useVec3();
        getCenter(center);
        Vec3 axis = Vec3.AXIS_Y;
        float dist = p.distance(center);
        float cosTheta = MathFunc.abs(p.getNormal().dot(axis));
        float h = height/2f*cosTheta;
        float r = radius*MathFunc.sqrt(1f - cosTheta*cosTheta);
        MemoryStack.freeVec3(center);
        if (inside) {
            return dist - (h + r);
        }else{
            return dist + (h + r);
        }
    }

    public final void set(Vec3 bottom, float radius, float height){
        this.bottom.set(bottom);
        this.radius = radius;
        this.height = height;
    }

    public final Vec3 getBottom(Vec3 vec){
        vec.set(bottom);
        return  vec;
    }

    public final void setBottom(Vec3 vec){
        bottom.set(vec);
    }

    /**
     * The top centre is bottom raised by the full height; getCenter raises it by half.
     */
    public final Vec3 getTop(Vec3 vec){
        vec.set(bottom);
        vec.y += height;
        return  vec;
    }

    public final Vec3 getCenter(Vec3 vec){
        vec.set(bottom);
        vec.y += height/2f;
        return  vec;
    }

    public final float getRadius(){
        return radius;
    }

    public final void setRadius(float radius){
        this.radius = radius;
    }

    public final float getHeight(){
        return height;
    }

    public final void setHeight(float height){
        this.height = height;
    }
}
