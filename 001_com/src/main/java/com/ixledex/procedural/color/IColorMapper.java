package com.ixledex.procedural.color;

import com.ixledex.math.Color4;

/**
 * Maps the values of all layers at one point to a colour.
 */
public interface IColorMapper {

	void getColor( float[] values, Color4 out );
}
