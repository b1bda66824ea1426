/*
 * Builds an edge-preserving guided filter as a graph of expression functions over box-filtered
 * buffers. Box sums become window means by dividing by N, the box sum of a constant-one image.
 * Per-window coefficients a and b come from the guide's variance and its covariance with the
 * source; they are averaged again and then applied to the guide.
 */
package com.ixledex.procedural.filter;

import com.ixledex.procedural.FixedResolutionFunction;
import com.ixledex.procedural.FunctionAggregator;
import com.ixledex.procedural.IExplicitFunction;
import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.function.Function;
import com.ixledex.procedural.util.Buffer;

import java.util.Arrays;

/**
 * Guided image filter.
 */
public class GuidedFilter extends FunctionAggregator {
	/** box filter radius */
	public final int r;
	/**
	 * Regularisation added to the variance; larger values shrink a and smooth more.
	 */
	public final float eps;
	public final IExplicitFunction source;
	public final IExplicitFunction guide;
	/** activate image sharpening. */
	public final boolean enhanced;

	public GuidedFilter(IExplicitFunction function, int r, float eps, boolean enhanced) {
		this(function, function, r, eps, enhanced);
	}

	public GuidedFilter(IExplicitFunction source, IExplicitFunction guide, int r, float eps, boolean enhanced) {
		this.source = source;
		this.guide = guide;
		this.r = r;
		this.eps = eps;
		this.enhanced = enhanced;
	}

	@Override
	public IFunction createAggregate() {
		// When the source is the guide, the means and the covariance reuse the guide's terms
		// instead of filtering again.
		final boolean sameSource = source == guide;
		final int width = guide.getWidth();
		final int height = guide.getHeight();
		final int layers = guide.getLayers();
		final IFunction N = this.boxFilter(new FixedResolutionFunction(width, height, 1, 1, false, false) {
			@Override
			public void fillBuffer() {
				for (float[][][] layer : this.fa)
					for (float[][] plane : layer)
						for (float[] row : plane)
							Arrays.fill(row, 1);
				min = 0;
				max = 1;
			}
		}, r, width, height, 1); // number of pixels in each window
		final IFunction I_nor = Function.of("@0 / @1", this.boxFilter(guide, r, width, height, layers), N); // mean_I
		final IFunction I_nor_sq = Function.of("@0 / @1", this.boxFilter(Function.of("@0 * @0", guide), r, width, height, layers), N); // mean_II
		final IFunction p_nor = sameSource ? I_nor : Function.of("@0 / @1", this.boxFilter(source, r, width, height, layers), N); // mean_p
		final IFunction I_p = sameSource ? I_nor_sq : Function.of("@0 / @1", this.boxFilter(Function.of("@0 * @1", guide, source), r, width, height, layers), N); // mean_Ip
		final IFunction var_I = Function.of("@1 - @0 * @0", I_nor, I_nor_sq); // mean_II - (mean_I * mean_I)
		final IFunction cov_Ip = sameSource ? var_I : Function.of("@0 - @1 * @2", I_p, I_nor, p_nor); // mean_Ip - (mean_I * mean_p)
		// eps is inserted as text into the expression. Example: with cov_Ip equal to var_I at 0.01
		// and eps 0.01, a is 0.5, so half of the local contrast is kept.
		final IFunction a = Function.of("@0 / (@1 + " + eps + ")", cov_Ip, var_I);
		// b makes each window's linear model pass through the mean; for example, mean_p 0.6, a 0.5
		// and mean_I 0.6 give b 0.3.
		final IFunction b = Function.of("@0 - @1 * @2", p_nor, a, I_nor);
		final IFunction a_nor = Function.of("@0 / @1", boxFilter(a, r, width, height, layers), N);
		final IFunction b_nor = Function.of("@0 / @1", boxFilter(b, r, width, height, layers), N);
		IFunction result = Function.of("@0 + @1 * @2", b_nor, a_nor, guide);
		if (this.enhanced) { // Image sharpening
			// Sharpening multiplies the guide's difference from the filtered result by five.
			result = Function.of("(@0 - @1) * 5 + @1", guide, result);
		}
		return result;
	}

	/**
	 * Box filter applied to a buffered copy of the function.
	 */
	private static IFunction boxFilter(IFunction function, final int r, final int width, final int height, final int layers) {
		// Buffers the function at the guide's resolution before filtering, with r passed as the
		// Filter size.
		return new Filter(Buffer.of(function, width, height, 1, layers, false), Kernel.BOX, r);
	}
}
