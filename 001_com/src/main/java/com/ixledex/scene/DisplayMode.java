package com.ixledex.scene;

/**
 * A screen mode: resolution, colour depth and refresh rate.
 */
public final class DisplayMode
{
	public final int width;
	public final int height;
	public final int bitDepth;
	public final int refreshRate;

	public DisplayMode(int width, int height, int bitDepth, int refreshRate)
	{
		this.width = width;
		this.height = height;
		this.bitDepth = bitDepth;
		this.refreshRate = refreshRate;
	}
}
