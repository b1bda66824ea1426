/*
 * Erodes a copy of the source heightmap by simulated rain and works on every layer in place in the
 * inherited buffer fa. Each iteration adds rain that dissolves terrain. It then moves water at
 * interior cells toward the lowest neighbouring water surface, and finally evaporates part of it
 * and deposits material. One water grid is reused across layers and is zeroed before each layer
 * after the first.
 */
package com.ixledex.procedural.erosion;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.FixedResolutionFunction;

import java.util.Arrays;

/**
 * Implements the hydraulic erosion algorithm.
 */
public class HydraulicErosion extends FixedResolutionFunction {
	public final int iterations;
	public final float rainAmount;
	public final float evaporation;
	public final float solubility;
	public final float capacity;
	public final Neightbour neightbour = Neightbour.ROTATED_VON_NEUMANN;
	public final FixedResolutionFunction source;

	public HydraulicErosion(FixedResolutionFunction source, int iterations, float rainAmount, float evaporation, float solubility, float capacity) {
		super(source.width, source.height, 1, source.layers, false, false);
		this.iterations = iterations;
		this.rainAmount = rainAmount;
		this.evaporation = evaporation;
		this.solubility = solubility;
		this.capacity = capacity;
		this.source = source;
	}

	@Override
	public void fillBuffer() {
		source.copyTo(this);
		float[][] terrain, water = new float[height][width];
		for (int layer = 0; layer < layers; layer++) {
			terrain = this.fa[layer][0];
			if (layer != 0) {
				for (float[] w : water)
					Arrays.fill(w, 0);
			}
			for (int i = 0; i < iterations; i++) {
				// uniformly add rain
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						water[y][x] += rainAmount;
						// Dissolution uses the accumulated water, so cells that keep their water
						// lose more height each iteration.
						terrain[y][x] -= water[y][x] * solubility;
					}
				}
				// Compute how much water to move from current cell
				for (int y = 1; y < height - 1; y++) {
					for (int x = 1; x < width - 1; x++) {
						float height = terrain[y][x] + water[y][x];
						int dx = 0, dy = 0;
						float max = -Float.MAX_VALUE;
						// Compute the most level difference
						for (int[] off : neightbour.getNeightbourgh()) {
							// Compares total surfaces (terrain plus water), and the neighbour with
							// the largest positive drop receives the flow. Cells are swept in
							// order, so water already pushed into a later cell can move again in
							// the same sweep.
							float diff = height - terrain[y + off[1]][x + off[0]] - water[y + off[1]][x + off[0]];
							if (diff > max) {
								max = diff;
								dx = off[0];
								dy = off[1];
							}
						}
						if (max > 0) {
							// move all the water if there is less than the difference, otherwise half the difference
							if (water[y][x] < max) {
								water[y + dy][x + dx] += water[y][x];
								water[y][x] = 0;
							} else {
								float hdiff = max * 0.5f;
								water[y][x] -= hdiff;
								water[y + dy][x + dx] += hdiff;
							}
						}
					}
				}
				// Evaporation
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						float evaporated = water[y][x] * evaporation;
						water[y][x] -= evaporated;
						terrain[y][x] += evaporated * capacity; // deposit material
						// Bounds are sampled only in the final iteration, after deposition.
						if (i == iterations - 1) {
							min = MathFunc.min(min, terrain[y][x]);
							max = MathFunc.max(max, terrain[y][x]);
						}
					}
				}
			}
		}
	}
}
