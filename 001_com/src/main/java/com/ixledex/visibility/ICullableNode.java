package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;

/**
 * A cullable in a hierarchy: its children are culled in the space of getMatrix.
 */
public interface ICullableNode extends ICullable {
	public Iterable<? extends ICullableNode> getCullableNodes();
	public Mat4x4 getMatrix(Mat4x4 out);
}
