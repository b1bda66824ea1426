package com.ixledex.light;

/**
 * Takes light values one property at a time, see {@link ILight#getProperty}.
 */
public interface ILightPropertyReceiver {

	/**
	 * @return false when the value is not accepted
	 */
	boolean setLightProperty(LightProperty property, float v1, float v2, float v3, float v4);
}
