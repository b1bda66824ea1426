package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;

/**
 * A part of a GameObject. The object calls init once it belongs to a screen, start before its
 * first update, onActivate and onDeactivate when it enters or leaves the active scene, and
 * onDestroy when it is destroyed.
 */
public interface IComponent {

	void init(GameObject gameObject);

	void start();

	void onActivate();

	void onDeactivate();

	void onDestroy();

	GameObject getGameObject();
}
