package com.ixledex.procedural.function;

import com.ixledex.expression.compiler.ExpressionCompiler;
import com.ixledex.procedural.IFunction;

/**
 * A function given by an expression over other functions: "@0 / @1" divides the value of the
 * first argument by the value of the second, at the same point.
 */
public final class Function implements IFunction {

	private static final ExpressionCompiler COMPILER = new ExpressionCompiler();

	public final PartialFunction expression;
	public final IFunction[] args;


	private Function( final PartialFunction expression, final IFunction[] args ) {
		this.expression = expression;
		this.args = args;
	}


	public static IFunction of( final String expression, final IFunction... args ) {
		return new Function( COMPILER.evaluable( expression ), args );
	}


	@Override
	public final float get( final float x, final float y, final float z, final int octave ) {
		final float[] params = new float[args.length];
		for ( int i = 0; i < args.length; i++ )
			params[i] = args[i].get( x, y, z, octave );
		return expression.eval( params );
	}


	@Override
	public final float get2D( final float x, final float y, final int octave ) {
		final float[] params = new float[args.length];
		for ( int i = 0; i < args.length; i++ )
			params[i] = args[i].get2D( x, y, octave );
		return expression.eval( params );
	}
}
