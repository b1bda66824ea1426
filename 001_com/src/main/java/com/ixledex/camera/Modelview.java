package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * The view (camera) matrix of a view, identity until a camera writes into it.
 */
public class Modelview {

    private final Mat4x4 matrix = new Mat4x4();

    public Modelview() {
        matrix.setIdentity();
    }

    public final Mat4x4 getMatrix() {
        return matrix;
    }
}
