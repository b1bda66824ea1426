package com.ixledex.model.asset;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of {@link OnLoadListener} notified of loads.
 */
public final class OnLoad<T> {
	private final CopyOnWriteArrayList<OnLoadListener<T>> listeners = new CopyOnWriteArrayList<OnLoadListener<T>>();

	public final void addOnLoadListener(OnLoadListener<T> listener) {
		listeners.addIfAbsent(listener);
	}

	public final void removeOnLoadListener(OnLoadListener<T> listener) {
		listeners.remove(listener);
	}

	/**
	 * Notifies every listener of the loaded asset, once: a notified listener is removed, since
	 * owners such as ModelInstance fire on every update once loaded. Null (nothing loaded yet)
	 * notifies no one.
	 */
	public final void fireLoad(T asset) {
		if (asset == null)
			return;
		for (OnLoadListener<T> listener : listeners)
			if (listeners.remove(listener))
				listener.onLoad(asset);
	}

	/** Notifies every listener of a partly loaded asset; the listeners stay for the next parts. */
	public final void fireProgressLoad(T asset) {
		for (OnLoadListener<T> listener : listeners)
			listener.onLoad(asset);
	}
}
