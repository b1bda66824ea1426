/*
 * Samples the wrapped function once on a grid of layers × depth × height × width points, storing
 * each value in the inherited fa array, its derivative vector in na when normals are on, and the
 * smallest and largest sample in min and max. Each axis is mapped to [0, 1) and the layer index is
 * passed as the octave.
 */
package com.ixledex.procedural.util;

import com.ixledex.procedural.FixedResolutionFunction;
import com.ixledex.procedural.IFunction;

/**
 * Samples a function on a fixed grid, once, so it can be read by pixel.
 */
public class Buffer extends FixedResolutionFunction {
	public final IFunction function;

	// ---------------------------------------------------

	public Buffer(IFunction function, int width, int height, int layers, int depth, boolean bound, boolean normal) {
		// The superclass takes depth before layers, the reverse of this constructor's order.
		super(width, height, depth, layers, bound, normal);
		this.function = function;
	}

	public static Buffer of(IFunction function, int width, int height, int depth, int layers, boolean bound) {
		// Passes layers before depth to fit the constructor, and always turns normals off.
		return new Buffer(function, width, height, layers, depth, bound, false);
	}

	// ---------------------------------------------------

	@Override
	public final void fillBuffer() {
		bufferize();
	}

	/** Samples the function at each pixel (x / width, y / height, z / depth) of each layer. */
	public void bufferize() {
		filled = true;
		// Starting at the opposite extremes lets the first sample set both bounds.
		min = Float.MAX_VALUE;
		max = -Float.MAX_VALUE;
		for (int l = 0; l < layers; l++)
			for (int z = 0; z < depth; z++)
				for (int y = 0; y < height; y++)
					for (int x = 0; x < width; x++) {
						// The last pixel never reaches 1: with width 4, x = 3 gives fx = 0.75.
						float fx = x / (float) width, fy = y / (float) height, v;
						if (depth == 1) {
							if (normals) {
								// A new array for each pixel, because na keeps a reference to it.
								float[] d = new float[2];
								v = function.getDerivative2D(fx, fy, l, d);
								na[l][z][y][x] = d;
							} else
								v = function.get2D(fx, fy, l);
						} else {
							float fz = z / (float) depth;
							if (normals) {
								float[] d = new float[3];
								v = function.getDerivative(fx, fy, fz, l, d);
								na[l][z][y][x] = d;
							} else
								v = function.get(fx, fy, fz, l);
						}
						fa[l][z][y][x] = v;
						if (v < min) min = v;
						if (v > max) max = v;
					}
	}
}
