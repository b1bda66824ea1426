/*
 * Builds an edge-detection pipeline lazily. createAggregate filters the input with a horizontal
 * and a vertical kernel, combines the two responses into a gradient magnitude, and optionally
 * thresholds and thins it. Each step wraps the previous function, and the thresholding and
 * thinning steps read a buffered copy at the input's resolution. The static factories choose
 * either the Sobel pair or the plain gradient kernel pair.
 */
package com.ixledex.procedural.filter;

import app.engine.FloodFillFunction;
import app.engine.NonMaxSuppressionFunction;

import com.ixledex.procedural.FunctionAggregator;
import com.ixledex.procedural.IExplicitFunction;
import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.function.Function;
import com.ixledex.procedural.util.Buffer;

/**
 * Compute the Canny edge detection.
 */
public class CannyEdge extends FunctionAggregator {
	public final IFunction function;
	public final Kernel kernelH;
	public final Kernel kernelV;
	public final boolean accurate;
	public final float thresholdStart;
	public final float thresholdEnd;
	public final boolean thinEdges;
	/**
	 * Only used when the function is not an IExplicitFunction; the shorter constructor stores -1,
	 * because its input always reports its own size.
	 */
	public final int width, height, layers;

	public CannyEdge(IExplicitFunction function, Kernel kernelH, Kernel kernelV, boolean accurate, float thresholdStart, float thresholdEnd, boolean thinEdges) {
		this(function, kernelH, kernelV, accurate, thresholdStart, thresholdEnd, thinEdges, -1, -1, -1);
	}

	public CannyEdge(IFunction function, Kernel kernelH, Kernel kernelV, boolean accurate, float thresholdStart, float thresholdEnd
			, boolean thinEdges, int width, int height, int layers) {
		this.function = function;
		this.kernelH = kernelH;
		this.kernelV = kernelV;
		this.accurate = accurate;
		this.thresholdStart = thresholdStart;
		this.thresholdEnd = thresholdEnd;
		this.thinEdges = thinEdges;
		this.width = width;
		this.height = height;
		this.layers = layers;
	}

	@Override
	public IFunction createAggregate() {
		// Explicit inputs supply their own size; otherwise the values given to the constructor are
		// used.
		int width = function instanceof IExplicitFunction ? ((IExplicitFunction) function).getWidth() : this.width;
		int height = function instanceof IExplicitFunction ? ((IExplicitFunction) function).getHeight() : this.height;
		int layers = function instanceof IExplicitFunction ? ((IExplicitFunction) function).getLayers() : this.layers;
		// Both directional responses use size 1 and the same resolution, so later steps can read
		// the dimensions from h.
		IExplicitFunction h = new Filter(function, kernelH, 1, width, height, layers);
		Filter v = new Filter(function, kernelV, 1, width, height, layers);
		IFunction result;
		if(accurate){
			// accurate selects the length of the (h, v) pair; otherwise the cheaper |h| + |v| is
			// used as the magnitude.
			result = Function.of("length(@0, @1)", h, v);
		} else {
			result = Function.of("abs(@0) + abs(@1)", h, v);
		}
		// A thresholdEnd of 1 or more skips thresholding; otherwise both thresholds are passed to
		// FloodFillFunction over the buffered magnitude.
		if(thresholdEnd < 1){
			result = new FloodFillFunction(Buffer.of(result, h.getWidth(), h.getHeight(), 1, h.getLayers(), false), thresholdStart, thresholdEnd);
		}
		if(thinEdges){
			// Runs after thresholding, so when both are enabled the thinning step sees the
			// thresholded values; it also receives the raw h and v responses.
			result = new NonMaxSuppressionFunction(Buffer.of(result, h.getWidth(), h.getHeight(), 1, h.getLayers(), false), h, v);
		}
		return result;
	}

	/**
	 * The IExplicitFunction overloads take the size from the input; the other overloads need it
	 * given explicitly.
	 */
	public static IFunction sobel(IExplicitFunction function, boolean accurate, float thresholdStart, float thresholdEnd, boolean thinEdges){
		return new CannyEdge(function, Kernel.SOBEL_H, Kernel.SOBEL_V, accurate, thresholdStart, thresholdEnd, thinEdges);
	}

	public static IFunction sobel(IFunction function, int width, int height, int layers, boolean accurate, float thresholdStart, float thresholdEnd, boolean thinEdges){
		return new CannyEdge(function, Kernel.SOBEL_H, Kernel.SOBEL_V, accurate, thresholdStart, thresholdEnd, thinEdges, width, height, layers);
	}

	public static IFunction gradient(IExplicitFunction function, boolean accurate, float thresholdStart, float thresholdEnd, boolean thinEdges){
		return new CannyEdge(function, Kernel.GRADIENT_H, Kernel.GRADIENT_V, accurate, thresholdStart, thresholdEnd, thinEdges);
	}

	public static IFunction gradient(IFunction function, int width, int height, int layers, boolean accurate, float thresholdStart, float thresholdEnd, boolean thinEdges){
		return new CannyEdge(function, Kernel.GRADIENT_H, Kernel.GRADIENT_V, accurate, thresholdStart, thresholdEnd, thinEdges, width, height, layers);
	}
}
