package com.ixledex.procedural.filter;

import com.ixledex.math.MathFunc;

import java.util.Arrays;

public enum Kernel
{
	/** Identity: leaves the image unchanged. */
	IDENITY,

	/** Uniform box blur with the given radius. */
	BOX,

	/** 1-d horizontal box blur with the given radius. */
	BOX_HORIZONTAL,

	/** 1-d vertical box blur with the given radius. */
	BOX_VERTICAL,

	/** Separable Gaussian approximation (Pascal binomial kernel). */
	GAUSSIAN,

	/** Median filter over the given window. */
	MEDIAN,

	/** 3×3 cross-shaped sharpen kernel (center at least 5). */
	SHARPEN,

	/** Heavy center-dominant 3×3 sharpen kernel (center at least 9). */
	SHARPEN2,

	/** Gaussian kernel with a scaled impulse subtracted at its center. */
	UNSHARP,

	/** Horizontal discrete second-derivative edge response. */
	EDGE_H,

	/** Vertical discrete second-derivative edge response. */
	EDGE_V,

	/** Simple gradient kernel pair (row [1,1,1], column [−1,0,1]). */
	GRADIENT_H,

	/** Simple gradient kernel pair (row [−1,0,1], column [1,1,1]). */
	GRADIENT_V,

	/** Kirsch compass mask for the horizontal direction. */
	KIRSCH_H,

	/** Kirsch compass mask for the vertical direction. */
	KIRSCH_V,

	/** 3×3 4-neighbour Laplacian (center = −4). */
	LAPLACE1,

	/** 3×3 diagonal Laplacian (center = −4). */
	LAPLACE2,

	/** Horizontal Laplacian pair (row [1,2,1], column [1,−2,1]). */
	LAPLACE2_H,

	/** Vertical Laplacian pair (row [1,−2,1], column [1,2,1]). */
	LAPLACE2_V,

	/** 3×3 mixed-stencil Laplacian (center = −4). */
	LAPLACE3,

	/** Horizontal Laplacian pair (row [1,1,1], column [1,−2,1]). */
	LAPLACE3_H,

	/** Vertical Laplacian pair (row [1,−2,1], column [1,1,1]). */
	LAPLACE3_V,

	/** Horizontal Sobel kernel pair (row [1,2,1], column [1,0,−1]). */
	SOBEL_H,

	/** Vertical Sobel kernel pair (column [1,2,1], row [1,0,−1]). */
	SOBEL_V,

	/** Horizontal first derivative (column [−1,0,1]). */
	DX,

	/** Vertical first derivative (row [−1,0,1]). */
	DY,

	/** Horizontal second derivative (column [1,−2,1]). */
	DX2,

	/** Vertical second derivative (row [1,−2,1]). */
	DY2,

	/** Emboss filter. */
	EMBOSS,

	/** Cross-difference filter along the two diagonals. */
	CROSS,

	/** Difference of the neighbours along the two axes. */
	DIFF,
	;

	/**
	 * Returns one 2-D kernel, or two that are applied one after the other. k sizes only BOX,
	 * GAUSSIAN, MEDIAN and UNSHARP, and sets the SHARPEN centres. The fixed masks ignore it.
	 */
	final int[][][] buildKernels(int k)
	{
		// The side length is always odd so that there is a centre cell: k = 2 gives 5.
		int s = (k << 1) + 1;

		switch( this ) {
		case BOX:
			var box1d = new int[s];

			Arrays.fill(box1d, 1);
			// Two passes of length s take the place of one s×s pass: an s×1 column, then a 1×s
			// row.
			return separable(box1d);
		case BOX_HORIZONTAL:
			// 1-d: apply box in horizontal direction

			var boxH = BOX.buildKernels(k);

			// Keeps only the first, s×1, array of the separable pair.
			return wrap(boxH[0]);
		case BOX_VERTICAL:
			// 1-d: apply box in vertical direction

			var boxV = BOX.buildKernels(k);

			// Keeps only the second, 1×s, array of the separable pair.
			return wrap(boxV[1]);
		case CROSS:
			return wrap(new int[][] { { -1, 0, 1 }, { 0, 0, 0 }, { 1, 0, -1 } });
		case DIFF:
			return wrap(new int[][] { { 0, -1, 0 }, { 1, 0, 1 }, { 0, -1, 0 } });
		case DX:
			// Simple, unsmoothed differentials (without averaging)

			return wrap(new int[][] { { -1 }, { 0 }, { 1 } });
		case DY:
			// Simple, unsmoothed differentials (without averaging)

			return wrap(new int[][] { { -1, 0, 1 } });
		case DX2:
			return wrap(new int[][] { { 1 }, { -2 }, { 1 } });
		case DY2:
			return wrap(new int[][] { { 1, -2, 1 } });
		case EDGE_H:
			return wrap(new int[][] { { -1, 2, -1 } });
		case EDGE_V:
			return wrap(new int[][] { { -1 }, { 2 }, { -1 } });
		case EMBOSS:
			return wrap(new int[][] { { -2, -1, 0 }, { -1, 1, 1 }, { 0, 1, 2 } });
		case GAUSSIAN:
			// Binomial coefficients from Pascal's triangle approximate a Gaussian

			int[] gaussian = MathFunc.pascal(s);

			return separable(gaussian);
		case GRADIENT_H:
			// Separable simple gradient kernel

			return pair(new int[][] { { 1, 1, 1 } }, new int[][] { { -1 }, { 0 }, { 1 } });
		case GRADIENT_V:
			// Separable simple gradient kernel

			return pair(new int[][] { { -1, 0, 1 } }, new int[][] { { 1 }, { 1 }, { 1 } });
		case IDENITY:
			return wrap(new int[][] { { 1 } });
		case KIRSCH_H:
			return wrap(new int[][] { { -3, -3, -3 }, { -3, 0, -3 }, { 5, 5, 5 } });
		case KIRSCH_V:
			return wrap(new int[][] { { 5, -3, -3 }, { 5, 0, -3 }, { 5, -3, -3 } });
		case LAPLACE1:
			return wrap(new int[][] { { 0, 1, 0 }, { 1, -4, 1 }, { 0, 1, 0 } });
		case LAPLACE2:
			return wrap(new int[][] { { 1, 0, 1 }, { 0, -4, 0 }, { 1, 0, 1 } });
		case LAPLACE2_H:
			return pair(new int[][] { { 1, 2, 1 } }, new int[][] { { 1 }, { -2 }, { 1 } });
		case LAPLACE2_V:
			return pair(new int[][] { { 1, -2, 1 } }, new int[][] { { 1 }, { 2 }, { 1 } });
		case LAPLACE3:
			return wrap(new int[][] { { 2, -1, 2 }, { -1, -4, -1 }, { 2, -1, 2 } });
		case LAPLACE3_H:
			return pair(new int[][] { { 1, 1, 1 } }, new int[][] { { 1 }, { -2 }, { 1 } });
		case LAPLACE3_V:
			return pair(new int[][] { { 1, -2, 1 } }, new int[][] { { 1 }, { 1 }, { 1 } });
		case MEDIAN:
			// Apply median operator

			// Median window of size s×s with all cells set

			var medkernel1d = new int[s];

			Arrays.fill(medkernel1d, 1);

			// Only the window size matters here, because the median path in KernelComputer ignores
			// the weights.
			return wrap(outer(medkernel1d, medkernel1d));
		case SHARPEN:
			// With centre 5 the weights sum to 1. A larger k makes the sum k − 4, and normalizing
			// divides by it.
			int center = MathFunc.max(5, k);

			return wrap(new int[][] { { 0, -1, 0 }, { -1, center, -1 }, { 0, -1, 0 } });
		case SHARPEN2:
			// Same rule with eight neighbours: a centre of 9 gives a sum of 1.
			center = MathFunc.max(9, k);

			return wrap(new int[][] { { -1, -1, -1 }, { -1, center, -1 }, { -1, -1, -1 } });
		case SOBEL_H:
			return pair(new int[][] { { 1, 2, 1 } }, new int[][] { { 1 }, { 0 }, { -1 } });
		case SOBEL_V:
			return pair(new int[][] { { 1, 0, -1 } }, new int[][] { { 1 }, { 2 }, { 1 } });
		case UNSHARP:
			// Gaussian kernel whose center is reduced by twice the total
			// weight of the kernel.

			int[] v = MathFunc.pascal(s);
			int[][] unsharpkernel = outer(v, v);
			var half = (s - 1) >> 1;
			long norm = KernelComputer.normalizer(unsharpkernel);
			// This row aliases the kernel, so the subtraction below edits it in place.
			var unsharpdelta = unsharpkernel[half];

			// The total becomes −norm, so normalizing divides by −norm. With row [1,2,1], the sum
			// 16 turns into −16 and the centre 4 into −28, which is a weight of 1.75.
			unsharpdelta[half] -= (norm << 1);

			return wrap(unsharpkernel);
		default:
			// Reached only by a constant that has no case above.
			throw new IllegalStateException();
		}
	}

	private static int[][][] wrap(int[][] v)
	{
		return new int[][][] {v};
	}

	private static int[][][] pair(int[][] v1, int[][] v2)
	{
		return new int[][][] {v1, v2};
	}

	private static int[][][] separable(int[] v)
	{
		// An s×1 column vector, with the row vector built below.
		var x1 = new int[v.length][1];

		for (int i = 0; i < v.length; i++)
			x1[i][0] = v[i];

		var x2 = new int[1][v.length];

		for (int i = 0; i < v.length; i++)
			x2[0][i] = v[i];

		return pair(x1, x2);
	}

	/**
	 * Outer product v[m][i] = v1[m]·v2[i], giving a v1.length × v2.length matrix.
	 */
	private static int[][] outer(int[] v1, int[] v2)
	{
		int[][] v = new int[v1.length][v2.length];

		for (int m = 0; m < v1.length; m++)
			for (int i = 0; i < v2.length; i++)
				v[m][i] = v1[m] * v2[i];

		return v;
	}
}
