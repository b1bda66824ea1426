/*
 * Defines convolution kernel kinds and builds each one's integer weights for a given radius.
 * buildKernels returns either one 2D matrix or a pair of matrices, where the pair holds a column
 * and a row vector. Sizes that grow with the radius use n = 2*radius+1, so radius 1 gives 3.
 * KernelComputer later divides the weights by their sum, or by 1 when that sum is zero.
 */
package com.ixledex.procedural.filter;

import com.ixledex.math.MathFunc;

import java.util.Arrays;

public enum Kernel {
	
	IDENITY,
	
	BOX,
	BOX_HORIZONTAL,
	BOX_VERTICAL,
	
	GAUSSIAN,
	
	MEDIAN,
	
	SHARPEN,
	SHARPEN2,
	
	UNSHARP,
	
	EDGE_H,
	EDGE_V,
	
	GRADIENT_H,
	GRADIENT_V,
	
	KIRSCH_H,
	KIRSCH_V,
	
	LAPLACE1,
	LAPLACE2,
	LAPLACE2_H,
	LAPLACE2_V,
	LAPLACE3,
	LAPLACE3_H,
	LAPLACE3_V,
	
	SOBEL_H,
	SOBEL_V,
	
	DX,
	DY,
	DX2,
	DY2,
	
	EMBOSS,
	
	CROSS,
	
	DIFF,

	;
	
	
	/**
	 * Only BOX, its two variants, GAUSSIAN, UNSHARP and MEDIAN grow with the radius. SHARPEN and
	 * SHARPEN2 use it only as a center weight, and every other kind ignores it.
	 */
	final int[][][] buildKernels( final int radius ) {
		int n = 2 * radius + 1;
		
		int[] a;
		
		switch (this) {
		case IDENITY:
			return wrap( new int[][]{{1}} );
			
		case BOX:
			Arrays.fill( a = new int[n], 1 );
			return separate( a );
			
		case BOX_HORIZONTAL:
			// Element 0 of the BOX pair is the n-by-1 column that separate builds first.
			return wrap( BOX.buildKernels( radius )[0] );
		
		case BOX_VERTICAL:
			// Element 1 of the BOX pair is the 1-by-n row.
			return wrap( BOX.buildKernels( radius )[1] );
			
		case GAUSSIAN:
			return separate( MathFunc.pascal( n ) );
			
		case UNSHARP:
			a = MathFunc.pascal( n );
			int[][] i = outerProduct( a, a );
			int ci = (n - 1) / 2;  // center index
			// For a vector {1,2,1} the outer product sums to 16, so the center 4 becomes 4-32 =
			// -28 and the weights sum to -16.
			i[ci][ci] -= (2 * KernelComputer.sumOfWeights( i ));  // subtract twice the sum of weights, so the weights sum to its negative
			return wrap( i );
			
		case MEDIAN:
			// The all-ones matrix only sets the window size. For this kind KernelComputer takes
			// the median of the window and never reads the weights.
			Arrays.fill( a = new int[n], 1 );
			return wrap( outerProduct( a, a ) );
			
		case SHARPEN:
			// n is reused as the center weight and is at least 5. With the four -1 neighbours the
			// weights sum to center-4, so radius 7 gives center 7 and a sum of 3.
			n = MathFunc.max( 5, radius );
			return wrap( new int[][]{{0, -1, 0}, {-1, n, -1}, {0, -1, 0}} );
			
		case SHARPEN2:
			// The center weight is at least 9, and the eight -1 neighbours make the sum center-8.
			n = MathFunc.max( 9, radius );
			return wrap( new int[][]{{-1, -1, -1}, {-1, n, -1}, {-1, -1, -1}} );
			
		case EDGE_H:
			return wrap( new int[][]{{-1, 2, -1}} );
			
		case EDGE_V:
			return wrap( new int[][]{{-1}, {2}, {-1}} );
			
		case GRADIENT_H:
			return wrapPair( new int[][]{{1, 1, 1}}, new int[][]{{-1}, {0}, {1}} );
			
		case GRADIENT_V:
			return wrapPair( new int[][]{{-1, 0, 1}}, new int[][]{{1}, {1}, {1}} );
			
		case KIRSCH_H:
			return wrap( new int[][]{{-3, -3, -3}, {-3, 0, -3}, {5, 5, 5}} );
			
		case KIRSCH_V:
			return wrap( new int[][]{{5, -3, -3}, {5, 0, -3}, {5, -3, -3}} );
			
		case SOBEL_H:
			return wrapPair( new int[][]{{1, 2, 1}}, new int[][]{{1}, {0}, {-1}} );
			
		case SOBEL_V:
			return wrapPair( new int[][]{{1, 0, -1}}, new int[][]{{1}, {2}, {1}} );
			
		case DX:
			return wrap( new int[][]{{-1}, {0}, {1}} );
		
		case DY:
			return wrap( new int[][]{{-1, 0, 1}} );
			
		case DX2:
			return wrap( new int[][]{{1}, {-2}, {1}} );
		
		case DY2:
			return wrap( new int[][]{{1, -2, 1}} );
		
		case LAPLACE1:
			return wrap( new int[][]{{0, 1, 0}, {1, -4, 1}, {0, 1, 0}} );
			
		case LAPLACE2:
			return wrap( new int[][]{{1, 0, 1}, {0, -4, 0}, {1, 0, 1}} );
			
		case LAPLACE2_H:
			return wrapPair( new int[][]{{1, 2, 1}}, new int[][]{{1}, {-2}, {1}} );
			
		case LAPLACE2_V:
			return wrapPair( new int[][]{{1, -2, 1}}, new int[][]{{1}, {2}, {1}} );
			
		case LAPLACE3:
			return wrap( new int[][]{{2, -1, 2}, {-1, -4, -1}, {2, -1, 2}} );
			
		case LAPLACE3_H:
			return wrapPair( new int[][]{{1, 1, 1}}, new int[][]{{1}, {-2}, {1}} );
			
		case LAPLACE3_V:
			return wrapPair( new int[][]{{1, -2, 1}}, new int[][]{{1}, {1}, {1}} );
			
		case EMBOSS:
			return wrap( new int[][]{{-2, -1, 0}, {-1, 1, 1}, {0, 1, 2}} );
			
		case CROSS:
			return wrap( new int[][]{{-1, 0, 1}, {0, 0, 0}, {1, 0, -1}} );
			
		case DIFF:
			return wrap( new int[][]{{0, -1, 0}, {1, 0, 1}, {0, -1, 0}} );
		
		
		// Reached only if a constant is added without its own case, since every current constant
		// returns above.
		default:
			throw new IllegalStateException();
		}
	}
	
	
	private static int[][][] wrap( final int[][] kernel ) {
		return new int[][][] {kernel};
	}
	
	private static int[][][] wrapPair( final int[][] kernelA, final int[][] kernelB ) {
		return new int[][][] {kernelA, kernelB};
	}
	
	/**
	 * Copies the vector into an n-by-1 column, then a 1-by-n row.
	 */
	private static int[][][] separate( final int[] vector ) {
		int[][] a = new int[vector.length][1];
		for( int i = 0; i < vector.length; i++ )
			a[i][0] = vector[i];
		int[][] b = new int[1][vector.length];
		for( int i = 0; i < vector.length; i++ )
			b[0][i] = vector[i];
		return wrapPair( a, b );
	}
	
	
	/**
	 * Cell (i,j) holds a[i]*b[j]; for example, {1,1} with {1,2} gives {{1,2},{1,2}}.
	 */
	private static int[][] outerProduct( final int[] a, final int[] b ) {
		int[][] matrix = new int[a.length][b.length];
		for( int i = 0; i < a.length; i++ )
			for( int j = 0; j < b.length; j++ )
				matrix[i][j] = a[i] * b[j];
		return matrix;
	}
	
	
}
