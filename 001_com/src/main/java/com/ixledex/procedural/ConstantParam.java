/*
 * Returns the stored value for every point and octave and reports zero slope, so it serves as a
 * flat input wherever an IFunction is expected.
 */
package com.ixledex.procedural;

/**
 * A function that gives the same value everywhere.
 */
public final class ConstantParam implements IFunction {

	public final float value;


	private ConstantParam( final float value ) {
		this.value = value;
	}


	public static IFunction of( final float value ) {
		return new ConstantParam( value );
	}


	@Override
	public final float get( final float x, final float y, final float z, final int octave ) {
		return value;
	}


	@Override
	public final float get2D( final float x, final float y, final int octave ) {
		return value;
	}


	@Override
	public final float getDerivative( final float x, final float y, final float z, final int octave, final float[] out ) {
		// All three partials are zero because the value never varies; out must have at least three
		// elements.
		out[0] = out[1] = out[2] = 0;
		return value;
	}


	@Override
	public final float getDerivative2D( final float x, final float y, final int octave, final float[] out ) {
		// Only two partials are written, so a two-element out is enough.
		out[0] = out[1] = 0;
		return value;
	}
}
