package com.ixledex.model.asset;

import com.ixledex.material.graph.MaterialGraph;

/**
 * The material graphs of an asset manager, by name.
 */
public final class MaterialGraphLibrary extends AssetLibrary<String, MaterialGraph> {
	public MaterialGraphLibrary(boolean multiThread) {
		super(multiThread);
	}
}
