package com.ixledex.model.asset;

import com.ixledex.animation.graph.AnimGraph;

/**
 * The animation graphs of an asset manager, by name.
 */
public final class AnimGraphLibrary extends AssetLibrary<String, AnimGraph> {
	public AnimGraphLibrary(boolean multiThread) {
		super(multiThread);
	}
}
