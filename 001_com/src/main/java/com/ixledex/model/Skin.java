package com.ixledex.model;

import com.ixledex.math.Mat4x4;

/** Deforms vertices by joint matrices. */
public interface Skin {

	/**
	 * Writes the skinned positions, normals and tangents of from into to.
	 * @param matrices Per joint: absolute pose matrix times inverse bind pose matrix.
	 * @param isFrontDraw true if the result is drawn right away */
	void apply(VertexData from, VertexData to, Mat4x4[] matrices, boolean isFrontDraw);
}
