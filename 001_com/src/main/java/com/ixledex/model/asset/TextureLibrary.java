package com.ixledex.model.asset;

import com.ixledex.texture.TextureParam;

/**
 * The texture parameters of an asset manager, by name.
 */
public final class TextureLibrary extends AssetLibrary<String, TextureParam> {
	public TextureLibrary(boolean multiThread) {
		super(multiThread);
	}
}
