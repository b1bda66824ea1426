package com.ixledex.visibility;

/**
 * Anything that can give a bounding volume. options are built with VolumeOptions.
 */
public interface IBoundable {
	public IVolume<?> getVolume(int options);
}
