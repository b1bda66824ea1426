package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;

/**
 * Implemented by a script component to hear which objects enter and leave its object's sensor.
 */
public interface ISensorListener {

	void onEnter(GameObject other);

	void onExit(GameObject other);
}
