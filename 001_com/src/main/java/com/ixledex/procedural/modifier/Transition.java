/*
 * Blends two functions by taking a smooth minimum of their values at the same 2D or 3D point and
 * octave.
 */
package com.ixledex.procedural.modifier;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.IFunction;

public final class Transition implements IFunction {
	
	public final IFunction primitive1;
	public final IFunction primitive2;
	
	
	public Transition( final IFunction primitive1, final IFunction primitive2 ) {
		this.primitive1 = primitive1;
		this.primitive2 = primitive2;
	}
	
	
	@Override
	public final float get2D( final float x, final float y, final int octave ) {
		return softMin( primitive1.get2D( x, y, octave ), primitive2.get2D( x, y, octave ) );
	}
	

	@Override
	public final float get( final float x, final float y, final float z, final int octave ) {
		return softMin( primitive1.get( x, y, z, octave ), primitive2.get( x, y, z, octave ) );
	}
	
	
	/** Smooth minimum of two values. */
	private static final float softMin( float a, float b ) {
		// When a and b are far apart, the term for the larger value vanishes and the result is
		// close to the smaller one. When they are equal, the result lies below both by log(2)/32.
		// The factor 32 sets how sharp the blend is.
		return -MathFunc.log( MathFunc.exp( -32f * a ) + MathFunc.exp( -32f * b ) ) / 32f;
	}
	

}
