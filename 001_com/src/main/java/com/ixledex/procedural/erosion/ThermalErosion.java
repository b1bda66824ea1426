package com.ixledex.procedural.erosion;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.FixedResolutionFunction;

/**
 * Implements the algorithm of thermal erosion.
 */
public class ThermalErosion extends FixedResolutionFunction {
	public final int iterations;
	public final float talus;
	public final boolean inverse;
	public final Neightbour neightbour = Neightbour.ROTATED_VON_NEUMANN;
	public final FixedResolutionFunction source;

	public ThermalErosion(FixedResolutionFunction source, int iterations, float talus, boolean inverse) {
		super(source.width, source.height, 1, source.layers, false, false);
		this.iterations = iterations;
		this.talus = talus;
		this.inverse = inverse;
		this.source = source;
	}

	@Override
	public void fillBuffer() {
		source.copyTo(this);
		// Reset once, so after the loops the bounds hold the heights recorded in the
		// last pass of every layer, and border cells are never included.
		min = Float.MAX_VALUE;
		max = -Float.MAX_VALUE;
		for (int layer = 0; layer < layers; layer++) {
			float[][] terrain = this.fa[layer][0];
			for (int i = 0; i < iterations; i++) {
				for (int y = 1; y < height - 1; y++) {
					for (int x = 1; x < width - 1; x++) {
						float currentHeight = terrain[y][x];
						int dx = 0, dy = 0;
						float maxSlope = -Float.MAX_VALUE;
						// Compute the most level difference
						for (int[] off : neightbour.getNeightbourgh()) {
							float diff = currentHeight - terrain[y + off[1]][x + off[0]];
							if (diff > maxSlope) {
								maxSlope = diff;
								dx = off[0];
								dy = off[1];
							}
						}
						// Check that the slope is greater than the talus
						if (inverse ? (0f < maxSlope && maxSlope <= talus) : maxSlope > talus) {
							// Both cells are set to the midpoint, not shifted by an amount:
							// heights 10 and 6 give a slope of 4, and both become 8.
							float diff = maxSlope * 0.5f;
							currentHeight -= diff;
							terrain[y][x] = currentHeight;
							terrain[y + dy][x + dx] = currentHeight;
						}
						// This records the cell's height after any change, not the neighbour's new
						// height.
						if (i == iterations - 1) {
							min = MathFunc.min(min, currentHeight);
							max = MathFunc.max(max, currentHeight);
						}
					}
				}
			}
		}
	}
}
