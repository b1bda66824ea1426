package com.ixledex.model.asset;

/**
 * Notified when an asset is loaded.
 */
public interface OnLoadListener<T> {
	void onLoad(T asset);
}
