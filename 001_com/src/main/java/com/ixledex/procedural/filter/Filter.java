/*
 * Convolves every layer of a source function with each kernel that buildKernels yields for the
 * given size, writing the results to fa. Each kernel is a separate pass, and later passes read a
 * copy of the buffer, so the kernels chain. A KernelComputer window is preloaded once per row or
 * column and then shifted one sample at a time, reading only the newly exposed edge.
 */
package com.ixledex.procedural.filter;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.FixedResolutionFunction;
import com.ixledex.procedural.IExplicitFunction;
import com.ixledex.procedural.IFunction;

/**
 * Apply an arbitrary filter.
 */
public class Filter extends FixedResolutionFunction {
	public final Kernel filter;
	public final int size;
	public final IFunction source;

	public Filter(IExplicitFunction function, Kernel filter, int size) {
		super(function.getWidth(), function.getHeight(), 1, function.getLayers(), false, false);
		this.filter = filter;
		this.size = size;
		this.source = function;
	}

	public Filter(IFunction function, Kernel filter, int size, int width, int height, int layers) {
		super(width, height, 1, layers, false, false);
		this.filter = filter;
		this.size = size;
		this.source = function;
	}

	@Override
	public void fillBuffer() {
		IFunction source = this.source;
		boolean first = true;
		for (int[][] kernel : filter.buildKernels(size)) {
			// each following pass works on the result of the previous one
			if (!first) {
				// Takes a copy of the previous pass's output before this pass overwrites fa.
				source = this.copy();
			}
			first = false;
			// Bounds are reset for each pass, so they describe only the last kernel's output.
			min = Float.MAX_VALUE;
			max = -Float.MAX_VALUE;
			KernelComputer kc = new KernelComputer(filter, kernel);
			// The kernel's shape sets the sweep: when rows exceed cols, the window slides along x
			// within each row; otherwise it slides along y within each column.
			if (kc.rows > kc.cols) {
				int kw = kc.radiusRows();
				int kh = kc.radiusCols();
				for (int l = 0; l < layers; l++) {
					float[][] out = this.fa[l][0];
					for (int y = 0; y < height; y++) {
						// Preloads the window for x = 0, where clamp(dx) is the same as clamp(x +
						// dx).
						kc.resetShift();
						for (int dy = -kh; dy < kh + 1; dy++) {
							for (int dx = -kw; dx < kw; dx++) {
								// Samples are read at normalised coordinates, the pixel index
								// divided by width or height, with indices clamped to the grid
								// edge.
								kc.setValue(kw + dx, kh + dy, source.get2D(MathFunc.clamp(dx, 0, width - 1) / (float) width
										, MathFunc.clamp(y + dy, 0, height - 1) / (float) height, l));
							}
						}
						for (int x = 0; x < width; x++) {
							// Only the leading column at offset kw is read per step; the rest of
							// the window comes from the previous shift.
							int dx = kw;
							for (int dy = -kh; dy < kh + 1; dy++) {
								kc.setValue(kw + dx, kh + dy, source.get2D(MathFunc.clamp(x + dx, 0, width - 1) / (float) width
										, MathFunc.clamp(y + dy, 0, height - 1) / (float) height, l));
							}
							float pixel = kc.compute();
							kc.shift(1, 0);
							out[y][x] = pixel;
							min = MathFunc.min(min, pixel);
							max = MathFunc.max(max, pixel);
						}
					}
				}
			} else {
				int kw = kc.radiusRows();
				int kh = kc.radiusCols();
				for (int l = 0; l < layers; l++) {
					float[][] out = this.fa[l][0];
					for (int x = 0; x < width; x++) {
						kc.resetShift();
						for (int dy = -kh; dy < kh; dy++) {
							for (int dx = -kw; dx < kw + 1; dx++) {
								kc.setValue(kw + dx, kh + dy, source.get2D(MathFunc.clamp(x + dx, 0, width - 1) / (float) width
										, MathFunc.clamp(dy, 0, height - 1) / (float) height, l));
							}
						}
						for (int y = 0; y < height; y++) {
							int dy = kh;
							for (int dx = -kw; dx < kw + 1; dx++) {
								kc.setValue(kw + dx, kh + dy, source.get2D(MathFunc.clamp(x + dx, 0, width - 1) / (float) width
										, MathFunc.clamp(y + dy, 0, height - 1) / (float) height, l));
							}
							float pixel = kc.compute();
							kc.shift(0, 1);
							out[y][x] = pixel;
							min = MathFunc.min(min, pixel);
							max = MathFunc.max(max, pixel);
						}
					}
				}
			}
		}
	}
}
