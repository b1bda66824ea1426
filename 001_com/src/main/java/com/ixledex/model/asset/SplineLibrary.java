package com.ixledex.model.asset;

import com.ixledex.spline.Spline;

/**
 * The splines of an asset manager, by name.
 */
public final class SplineLibrary extends AssetLibrary<String, Spline> {
	public SplineLibrary(boolean multiThread) {
		super(multiThread);
	}
}
