package com.ixledex.procedural.filter;

import com.ixledex.math.MathFunc;

/**
 * Holds the normalised weights and a rows-by-cols ring of input values. The shift moves the ring's
 * origin, so a sliding window can overwrite one row or column instead of copying all values.
 */
final class KernelComputer {
	
	final int rows, cols;
	private final float[][] weights;
	private final float[] flatBuffer;  // buffer for wrapped values to be sorted for median calculation
	private final float[][] values;
	private int shiftX, shiftY;
	
	
	public interface Filterable {
		/** Returns the value at specified coordinates. */
		float valueAt( int x, int y );
	}
	
	
	/** Constructs a computer for specified kernel. */
	public KernelComputer( final Kernel kernel, final int[][] k ) {
		this( kernel, k, sumOfWeights( k ) );
	}
	
	
	private KernelComputer( final Kernel kernel, final int[][] k, final long sum ) {
		rows = k.length;
		// k must be non-empty and rectangular; the column count comes from the first row only.
		cols = k[0].length;
		
		values = new float[rows][cols];
		
		weights = new float[rows][cols];
		for( int x = 0; x < rows; x++ )
			for( int y = 0; y < cols; y++ )
				weights[x][y] = (float) k[x][y] / sum;
		
		// Allocated only for MEDIAN; its presence alone makes compute() return the median.
		flatBuffer = kernel == Kernel.MEDIAN ? new float[rows * cols] : null;
	}
	
	/** Resets the index shift. */
	public final void resetShift() {
		shiftX = 0;
		shiftY = 0;
	}
	
	/** Adds to the shift applied to the value indices. */
	public final void shift( final int x, final int y ) {
		shiftX += x;
		shiftY += y;
	}
	
	public final void setValue( final int row, final int col, final float value ) {
		// Java's % keeps the sign of a negative operand, so index plus shift must stay
		// non-negative.
		values[(row + shiftX) % rows][(col + shiftY) % cols] = value;
	}
	
	private float wrappedValue( final int x, final int y ) {
		return values[(x + shiftX) % rows][(y + shiftY) % cols];
	}
	
	
	public final float compute() {
		if( flatBuffer != null ) {
			return median();
		} else {
			float sum = 0;
			for( int j = 0; j < rows; j++ )
				for( int i = 0; i < cols; i++ )
					sum += (double) wrappedValue( j, i ) * weights[j][i];
			return sum;
		}
	}
	
	
	private float median() {
		final int k = rows * cols;
		final float[] buffer = flatBuffer;
		
		for( int j = 0; j < rows; j++ )
			System.arraycopy( values[j], 0, buffer, j * cols, cols );
		
		// k / 2 picks the middle of an odd count (index 4 of 9) and the upper middle of an even
		// count (index 2 of 4).
		return quickSelect( buffer, 0, k, k / 2 );
	}
	
	
	public final int radiusRows() {
		return (rows - 1) / 2;
	}
	
	public final int radiusCols() {
		return (cols - 1) / 2;
	}
	
	
	/**
	 * In-place determines the k-th smallest element. Modifies the input array.
	 * @param a the input array
	 * @param startIndex start index (inclusive) in the array
	 * @param stopIndex stop index (exclusive) in the array
	 * @param k element index to be returned, relative to {@code startIndex}
	 * @return the k-th smallest element
	 */
	private static float quickSelect( final float[] a, int startIndex, int stopIndex, int k ) {
		int d, e, g, v, w, s, n;
		float p;
		while( (n = stopIndex - startIndex) >= 2 ) {
			v = startIndex + k * 7919 % n;  // pivot index
			p = a[v];
			d = 0;  // count of values smaller than the pivot
			e = 0;  // count of values equal to the pivot
			g = 0;  // count of values greater than the pivot
			// partitions the range into [smaller][equal][greater]
			for( w = startIndex, s = stopIndex; w < s; ) {
				int compare = Double.compare( a[w], p );
				if( compare < 0 ) {
					d++;
					w++;
				} else if( compare > 0 ) {
					// The greater value goes just left of the equal block. The second swap moves
					// it past that block, keeping [equal][greater] contiguous. w stays put because
					// an unscanned value was swapped in.
					swap( a, w, --s );
					if( e > 0 )
						swap( a, s, s + e );
					g++;
				} else {
					e++;
					swap( a, w, --s );
				}
			}
			// The target lies among the greater values, so the search continues there with k made
			// relative to that range.
			if( k >= n - g ) {
				k -= d + e;
				startIndex = stopIndex - g;
			} else {
				if( k >= d ) {
					return a[startIndex + k];
				}
				stopIndex = startIndex + d;
			}
		}
		// A range of zero or one value holds the answer at its start.
		return a[startIndex];
	}
	
	
	private static void swap( final float[] a, final int i, final int j ) {
		float t = a[i];
		a[i] = a[j];
		a[j] = t;
	}
	
	
	static long sumOfWeights( final int[][] k ) {
		long sum = 0;
		for( int i = 0; i < k.length; i++ )
			sum += MathFunc.sum( k[i] );
		return sum != 0 ? sum : 1L;  // avoids division by zero for kernels whose weights sum to zero
	}
	

}
