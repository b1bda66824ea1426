/*
 * Applies one integer kernel, scaled by its total weight, to a rows×cols window of samples kept as
 * a circular buffer. Callers fill cells with set, move the origin with shift or reset, then read
 * the weighted sum, or for the median kernel the window's median, from computeValue.
 */
package com.ixledex.procedural.filter;

import com.ixledex.math.MathFunc;

final class KernelComputer
{
	public static interface Filterable
	{
		float valueAt(int row, int col);
	}

	final int rows, cols;

	private final float[][] weights;
	private final float[] sortBuffer;
	private final float[][] window;
	private int offsetX,offsetY;

	public KernelComputer(final Kernel name,final int[][] a)
	{
		this(name,a,normalizer(a));
	}

	private KernelComputer(final Kernel kernel,final int[][] a,long norm)
	{
		rows = a.length;
		cols = a[0].length;
		window = new float[rows][cols];
		weights = new float[rows][cols];

		for( int i = 0; i < rows; ++i )
			for( int j = 0; j < cols; ++j )
				weights[i][j] = ((float)a[i][j]) / norm;

		// Only the median kernel gets a scratch buffer, and its presence makes computeValue select
		// instead of convolve.
		sortBuffer = kernel == Kernel.MEDIAN ? /* Sortable filter content */ new float[rows * cols] : null;
	}

	public final void reset()
	{
		offsetX = 0;
		offsetY = 0;
	}

	public final void shift(final int x,final int y)
	{
		offsetX += x;
		offsetY += y;
	}

	public final void set(final int x,final int y,final float value)
	{
		// Cells wrap modulo the window size: after shift(1,0) on a 3-row window, set(2,0,v) lands
		// in row 0.
		window[(x + offsetX) % rows][(y + offsetY) % cols] = value;
	}


	public final float computeValue()
	{
		if( this.sortBuffer != null ) {
			var filter = this;
			int n = rows * filter.cols,m,left,right,rr;
			var vw = filter.sortBuffer;

			// Flatten filter values into sortable buffer
			for (int i = 0; i < filter.rows; ++i)
				System.arraycopy(filter.window[i], 0, vw, i * filter.cols, filter.cols);

			// Quickselect of the median with a three-way partition
			m = n / 2;
			right = n;
			left = 0;

			// Quickselect for index m relative to left; with even n it picks the upper middle
			// value, the third of 4.
			while( (rr = (right - left)) >= 2 ) {
				float pivot = vw[left + ((m * 7919) % rr)];
				int ls = 0,eq = 0,rs = 0,mid = left,end = right;

				while( mid < end ) {
					int comparison;

					if( (comparison = Double.compare(vw[mid],pivot)) < 0 ) {
						ls += 1;
						mid += 1;
					}
					else if( comparison > 0 ) {
						end -= 1;
						// Keeps the layout less, unread, equal, greater: a larger value is moved
						// past the equal run so equal values stay contiguous.
						swap(vw,mid,end);

						if( eq > 0 )
							swap(vw,end,end + eq);

						rs += 1;
					}
					else {
						eq += 1;
						end -= 1;
						swap(vw,mid,end);
					}
				}

				// Narrows to the smaller values, returns from the equal run, or rebases m into the
				// greater run.
				if( m < ((rr - rs)) ) {
					if( m < ls )
						right = (left + ls);
					else
						return vw[left + m];
				}
				else {
					m -= ls;
					m -= eq;
					left = (right - rs);
				}
			}
			return vw[left];
		}
		else {
			float result = 0;

			for( int i = 0; i < rows; ++i )
				for( int j = 0; j < cols; ++j ) {
					int sx = j, sy = i;
					var filter = this;

					result += (double)window[((sy + filter.offsetX) % filter.rows)][((sx + filter.offsetY) % filter.cols)] * weights[i][j];
				}
			return result;
		}
	}

	public final int halfRows()
	{
		return (rows - 1) >> 1;
	}

	public final int halfCols()
	{
		return (cols - 1) >> 1;
	}

	private static void swap(final float[] v,int i1,int i2)
	{
		float t = v[i1];

		v[i1] = v[i2];
		v[i2] = t;
	}


	static long normalizer(final int[][] a)
	{
		long result = 0;

		for( int i = a.length; --i >= 0; )
			result += MathFunc.sum(a[i]);

		// Kernels summing to zero, such as Laplacians, keep raw weights; a box column [1,1,1]
		// becomes thirds.
		return result == 0 ? 1 : result;
	}

}
