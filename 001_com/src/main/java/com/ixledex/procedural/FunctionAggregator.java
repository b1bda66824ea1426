package com.ixledex.procedural;

/**
 * A function built from other functions. The aggregate is created on first use, and every
 * evaluation is sent to it.
 */
public abstract class FunctionAggregator implements IFunction {

	private transient volatile IFunction aggregate;


	public FunctionAggregator() {
	}


	/** Builds the function that this one stands for. */
	public abstract IFunction createAggregate();


	protected final IFunction getAggregate() {
		IFunction a = aggregate;
		if ( a == null ) {
			synchronized ( this ) {
				if ( ( a = aggregate ) == null )
					aggregate = a = createAggregate();
			}
		}
		return a;
	}


	@Override
	public float get( final float x, final float y, final float z, final int octave ) {
		return getAggregate().get( x, y, z, octave );
	}


	@Override
	public float get2D( final float x, final float y, final int octave ) {
		return getAggregate().get2D( x, y, octave );
	}


	@Override
	public float getDerivative( final float x, final float y, final float z, final int octave, final float[] out ) {
		return getAggregate().getDerivative( x, y, z, octave, out );
	}


	@Override
	public float getDerivative2D( final float x, final float y, final int octave, final float[] out ) {
		return getAggregate().getDerivative2D( x, y, octave, out );
	}
}
