package com.ixledex.procedural.modifier;

import app.engine.TransformedFunction;

import com.ixledex.procedural.ConstantParam;
import com.ixledex.procedural.IFunction;

/**
 * Applies coordinates transformation which shifts the domain along each axis, before it gets applied onto
 * the base function.
 */
public final class TranslateDomain extends TransformedFunction {
	
	/**
	 * Constructs a 3D function aggregator. X, Y and optionally Z coordinates will be first translated by given transformation
	 * functions, then applied onto the base function.
	 */
	public TranslateDomain( final IFunction unary, final IFunction transformX, final IFunction transformY, final IFunction transformZ ) {
		super( unary, transformX, transformY, transformZ  );
	}
	
	
	/**
	 * Constructs a 2D function aggregator. X, Y coordinates will be first translated by given transformation functions,
	 * then applied onto the base function.
	 */
	public TranslateDomain( final IFunction unary, final IFunction transformX, final IFunction transformY ) {
		// A constant offset of 0 leaves z unchanged when get is called on an instance built for
		// 2D.
		super( unary, transformX, transformY, ConstantParam.of( 0f ) );
	}
	
	
	@Override
	public final float get2D( final float x, final float y, final int octave ) {
		// Offsets are sampled at the original point; e.g. x = 1 with offset 0.25 samples the base
		// function at 1.25.
		return function.get2D(  // returns the value of the base function at modified coordinates (x,y)
			x + transformX.get2D( x, y, octave ),
			y + transformY.get2D( x, y, octave ),
			octave
		);
	}
	
	
	@Override
	public final float get( final float x, final float y, final float z, final int octave ) {
		// All three offsets are evaluated at the original (x, y, z) before any is added.
		return function.get(  // returns the value of the base function at modified coordinates (x,y,z)
			x + transformX.get( x, y, z, octave ),
			y + transformY.get( x, y, z, octave ),
			z + transformZ.get( x, y, z, octave ),
			octave
		);
	}
	

}
