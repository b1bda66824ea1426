package com.ixledex.shape;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.shape.builder.VolumeShapeBuilder;
import com.ixledex.shape.geometry.Cone;
import com.ixledex.shape.modifier.Orientation;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeType;

public interface IShapeRepresentation<T extends IShapeRepresentation> extends IShapeAttributes<T> {

    /**
     * Reserve storage in the builder for the shape.
     */
    void reserve(IShapeBuilder<?> builder);

    /**
     * Render the shape into triangles to be stored to a batch.
     */
    void triangulate(IShapeBuilder<?> builder);

    /**
     * Unchecked cast: the caller's V must match the volume that the given type produces.
     */
    default <V extends IVolume<V>> V toVolume(VolumeType type) {
        return (V) build(new VolumeShapeBuilder(type));
    }

    /**
     * reserve must run before triangulate, because builders size their storage from the reserved
     * counts. VolumeShapeBuilder, for example, allocates its position array once, at the first
     * vertex.
     */
    default <T> T build(IShapeBuilder<T> builder) {
        reserve(builder);
        triangulate(builder);
        return builder.build();
    }

    default IShapeRepresentation<?> at(float x, float y, float z) {
        return at(new Vec3(x, y, z));
    }

    /**
     * Move the shape to a position.
     *
     * @param position the position to move the shape to.
     * @return the new shape at the position.
     */
    default IShapeRepresentation<?> at(Vec3 position) {
        // A zero offset returns this shape itself rather than a wrapper.
        if (position.isZeroVector()) {
            return this;
        }
        Mat4x4 mat;
        mat = Mat4x4.identity();
        mat.setTranslationWorld(position);
        return at(mat);
    }

    /**
     * Move the shape to a position.
     *
     * @param transform the position to move the shape to.
     * @return the new shape at the position.
     */
    default IShapeRepresentation<?> at(Transform transform) {
        // A null or identity transform returns this shape unwrapped (DxfLoader passes null for
        // identity); otherwise its matrix goes through at(Mat4x4).
        if (transform == null || transform.isIdentity()) {
            return this;
        }
        Mat4x4 mat = new Mat4x4();
        transform.getMatrix(mat);
        return at(mat);
    }

    /**
     * Move the shape to a position, and rotate it.
     *
     * @param position the position to move the shape to.
     * @param rotation the rotation to apply to the shape.
     * @return the new shape at the given position and rotation.
     */
    default IShapeRepresentation<?> at(Vec3 position, Quat rotation) {
        // Returns this only when both the offset and the rotation are empty. Otherwise one matrix
        // holding both wraps the shape.
        if (position.isZeroVector() && rotation.isIdentity()) {
            return this;
        }
        Mat4x4 mat;
        mat = Mat4x4.identity();
        mat.setRotation(rotation);
        mat.setTranslationWorld(position);
        return new Orientation(mat, this);
    }

    /**
     * Do a matrix transform of the shape.
     *
     * @param matrix the transform to apply to the shape.
     * @return the new shape at the given matrix
     */
    default IShapeRepresentation<?> at(Mat4x4 matrix) {
        // Identity matrices add no Orientation layer, so repeated calls with no movement don't
        // stack wrappers.
        if (matrix.isIdentity()) {
            return this;
        }
        return new Orientation(matrix, this);
    }

    /**
     * Unknown volume types throw. The same resolution is used for both sphere counts and for the
     * cone and capsule.
     */
    static IShapeRepresentation<?> fromVolume(IVolume<?> volume, int resolution) {
        for (;;) {
            if (volume instanceof Box) {
                return com.ixledex.shape.geometry.Box.of((Box)volume);
            } else if (volume instanceof Sphere) {
                return com.ixledex.shape.geometry.Sphere.of((Sphere)volume, resolution, resolution);
            } else if (volume instanceof Cylinder) {
                return Cone.of((Cylinder)volume, resolution, true);
            } else if (volume instanceof Capsule) {
                return new com.ixledex.shape.geometry.Capsule((Capsule)volume , resolution);
            } else if (volume instanceof OrientedVolume) {
                // Only the axis-aligned volume is converted; the orientation is dropped, and the
                // loop tests that volume again.
                volume = ((OrientedVolume)volume).getAxisAlignedVolume();
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

}
