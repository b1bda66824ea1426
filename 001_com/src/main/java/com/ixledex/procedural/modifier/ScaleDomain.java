package com.ixledex.procedural.modifier;

import app.engine.TransformedFunction;

import com.ixledex.procedural.ConstantParam;
import com.ixledex.procedural.IFunction;

/**
 * Applies coordinates transformation which scales the domain along each axis, before it gets applied onto
 * the base function.
 */
public final class ScaleDomain extends TransformedFunction {
	
	/**
	 * Constructs an aggregator of a unary function. X, Y and optionally Z coordinates will be first scaled by given
	 * transformation functions, then applied onto the base unary function.
	 */
	public ScaleDomain( final IFunction unary, final IFunction transformX, final IFunction transformY, final IFunction transformZ ) {
		super( unary, transformX, transformY, transformZ  );
	}
	
	
	/**
	 * Constructs an aggregator of a unary function. X, Y coordinates will be first scaled by given transformation functions,
	 * then applied onto the base unary function.
	 */
	public ScaleDomain( final IFunction unary, final IFunction transformX, final IFunction transformY ) {
		// A constant factor of 1 leaves z unchanged when get is called on an instance built for
		// 2D.
		super( unary, transformX, transformY, ConstantParam.of( 1f ) );
	}
	
	
	@Override
	public final float get2D( final float x, final float y, final int octave ) {
		// Both factors are sampled at the unscaled point before either is applied; e.g. x = 2 with
		// factor 0.5 samples at 1. A factor of 0 collapses that axis to 0.
		return function.get2D(  // returns the value of the base function at modified coordinates (x,y)
			x * transformX.get2D( x, y, octave ),
			y * transformY.get2D( x, y, octave ),
			octave
		);
	}
	
	
	@Override
	public final float get( final float x, final float y, final float z, final int octave ) {
		// All three factors are evaluated at the original (x, y, z), so scaling one axis never
		// affects another axis's factor.
		return function.get(  // returns the value of the base function at modified coordinates (x,y,z)
			x * transformX.get( x, y, z, octave ),
			y * transformY.get( x, y, z, octave ),
			z * transformZ.get( x, y, z, octave ),
			octave
		);
	}
	

}
