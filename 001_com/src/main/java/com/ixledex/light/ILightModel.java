package com.ixledex.light;

import com.ixledex.visibility.IVolume;

/**
 * The lighting a renderer applies: how many lights, and how strong one is on a volume.
 */
public interface ILightModel extends ILightPropertyReceiver {

	int getMaxNumLights();

	float getLightIntensityAt(ILight light, IVolume<?> volume);

	/**
	 * Copies every property of the light into this model.
	 *
	 * @param modelviewMatrix take the view-space position and spot direction
	 */
	boolean setLightProperties(ILight light, boolean modelviewMatrix);
}
