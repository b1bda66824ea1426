package com.ixledex.light;

import com.ixledex.camera.View;
import com.ixledex.visibility.ICullable;

/**
 * A light source of the scene.
 */
public interface ILight extends ICullable {

	/** visible and not culled */
	boolean isLightActive();

	LightType getLightType();

	/**
	 * Hands one property to the receiver.
	 *
	 * @return the receiver's answer, or false when this light has no such property
	 */
	boolean getProperty(ILightPropertyReceiver receiver, LightProperty property);

	/** Computes the view-space values for the view. */
	void updateToView(View view);
}
