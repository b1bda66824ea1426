package com.ixledex.procedural;

/**
 * A function known on a grid of samples, which can be read by pixel.
 */
public interface IExplicitFunction extends IFunction {

	int getWidth();

	int getHeight();

	int getLayers();

	/** Returns the sample at pixel (x,y) of the given layer. */
	float getExplicit2D( int x, int y, int layer );
}
