package com.ixledex.procedural;

/**
 * A scalar function of 2 or 3 coordinates. The last argument selects an octave (or, for buffered
 * functions, a layer).
 */
public interface IFunction {

	/** Default lattice period of the gradient noises. */
	int N = 256;

	/** Step of the finite differences used when a function gives no analytic derivatives. */
	float EPSILON = 1e-3f;

	float get( float x, float y, float z, int octave );

	default float get2D( final float x, final float y, final int octave ) {
		return get( x, y, 0, octave );
	}

	/** Returns the value at (x,y,z) and writes the partial derivatives to out[0..2]. */
	default float getDerivative( final float x, final float y, final float z, final int octave, final float[] out ) {
		final float v = get( x, y, z, octave );
		out[0] = ( get( x + EPSILON, y, z, octave ) - v ) / EPSILON;
		out[1] = ( get( x, y + EPSILON, z, octave ) - v ) / EPSILON;
		out[2] = ( get( x, y, z + EPSILON, octave ) - v ) / EPSILON;
		return v;
	}

	/** Returns the value at (x,y) and writes the partial derivatives to out[0..1]. */
	default float getDerivative2D( final float x, final float y, final int octave, final float[] out ) {
		final float v = get2D( x, y, octave );
		out[0] = ( get2D( x + EPSILON, y, octave ) - v ) / EPSILON;
		out[1] = ( get2D( x, y + EPSILON, octave ) - v ) / EPSILON;
		return v;
	}
}
