/*
 * Smooths each layer of an explicit function with a bilateral filter. Each output value is a
 * normalised sum over a square window, weighted by a spatial Gaussian and by a lookup of its value
 * difference to the centre sample. Both weight tables are built once in the constructor;
 * fillBuffer writes fa and widens min and max.
 */
package com.ixledex.procedural.filter;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.FixedResolutionFunction;
import com.ixledex.procedural.IExplicitFunction;

/**
 * Edge-preserving smoothing filter weighting neighbours by spatial distance and value difference.
 */
public class BilateralFilter extends FixedResolutionFunction {
	private final transient float[][] spatialWeights;
	private final transient float[] rangeWeights;
	public final IExplicitFunction function;
	public final int kernelSize;
	public final float sigmaR;
	public final float sigmaD;

	public BilateralFilter(IExplicitFunction function, float sigmaR, float sigmaD) {
		super(function.getWidth(), function.getHeight(), 1, function.getLayers(), false, false);
		this.function = function;
		this.sigmaR = sigmaR;
		this.sigmaD = sigmaD;
		// The window radius covers twice the larger sigma; for example, sigmaR 1 and sigmaD 1.5
		// give radius 3 and a 7 by 7 table.
		this.kernelSize = (int) Math.ceil(2 * MathFunc.max(sigmaR, sigmaD));
		int size = kernelSize * 2 + 1;
		// build the gaussian kernel based on spatial distance
		float gauss = sigmaD * 2 * sigmaD;
		int half = (size - 1) / 2;
		float[][] spatialWeights = new float[size][size];
		for (int y = -half; y <= half; y++) {
			for (int x = -half; x <= half; x++) {
				// With sigmaD 1, a neighbour one step away weighs exp(-1/2), about 0.61; the table
				// is symmetric in x and y, so its index order does not matter.
				spatialWeights[y + half][x + half] = MathFunc.exp(-(x * x + y * y) / gauss);
			}
		}
		this.spatialWeights = spatialWeights;
		// build the gaussian kernel based on grayscale values distance
		gauss = sigmaR * 2 * sigmaR;
		float[] gaussianLevels = new float[256];
		for (int i = 0; i < 256; i++) {
			gaussianLevels[i] = (float) Math.exp(-i / gauss);
		}
		this.rangeWeights = gaussianLevels;
	}

	@Override
	public void fillBuffer() {
		final int half = kernelSize;
		for (int layer = 0; layer < layers; layer++) {
			float[][] out = this.fa[layer][0];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					float normalisation = function.getExplicit2D(x, y, layer);
					float sum = 0;
					float weight = 0;
					for (int dy = -half; dy <= half; dy++) {
						// Coordinates are clamped, so the edge samples repeat outside the grid.
						int yi = MathFunc.clamp(y + dy, 0, height - 1);
						for (int dx = -half; dx <= half; dx++) {
							int xi = MathFunc.clamp(x + dx, 0, width - 1);
							float f = function.getExplicit2D(xi, yi, layer);
							// Scales the difference to 0..255; the index stays inside the
							// 256-entry table only while the two values differ by at most 1.
							int range = (int) (255 * MathFunc.abs(f - normalisation));
							float w = spatialWeights[dx + half][dy + half] * rangeWeights[range];
							sum += w * f;
							weight += w;
						}
					}
					// weight is never zero, because the centre sample always contributes a spatial
					// weight of 1 times a range weight of 1.
					out[y][x] = sum / weight;
					min = MathFunc.min(min, out[y][x]);
					max = MathFunc.max(max, out[y][x]);
				}
			}
		}
	}
}
