package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;

/**
 * A reusable OrientedVolume whose volume and matrix can be set from other packages.
 */
public final class MOrientedVolume extends OrientedVolume {

	public MOrientedVolume() {
		super();
	}

	@Override
	public void internalSet(IVolume volume, Mat4x4 matrix) {
		super.internalSet(volume, matrix);
	}
}
