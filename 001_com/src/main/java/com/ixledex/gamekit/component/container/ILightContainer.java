package com.ixledex.gamekit.component.container;

import com.ixledex.light.ILight;

/**
 * A component that holds lights for the scene.
 */
public interface ILightContainer {

	Iterable<? extends ILight> getLights();
}
