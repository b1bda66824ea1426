package com.ixledex.model;

import java.util.Arrays;

/** The joints influencing one vertex and their weights. */
public final class SkinVertex {

	public int[] ids;
	public float[] weights;

	public SkinVertex(int numInfluences) {
		ids = new int[numInfluences];
		weights = new float[numInfluences];
	}

	/** @return The number of influences. */
	public final int a() {
		return ids.length;
	}

	/**
	 * Merges the influences of the same joint, drops those without weight, orders them by
	 * decreasing weight and makes the weights sum up to 1.
	 */
	public final void weld() {
		int n = 0;
		int[] newIds = new int[ids.length];
		float[] newWeights = new float[ids.length];
		for (int i = 0; i < ids.length; i++) {
			if (weights[i] <= 0) continue;
			int j = 0;
			while (j < n && newIds[j] != ids[i])
				j++;
			if (j == n) {
				newIds[n] = ids[i];
				n++;
			}
			newWeights[j] += weights[i];
		}
		// insertion sort by decreasing weight
		for (int i = 1; i < n; i++)
			for (int j = i; j > 0 && newWeights[j] > newWeights[j - 1]; j--) {
				float w = newWeights[j];
				newWeights[j] = newWeights[j - 1];
				newWeights[j - 1] = w;
				int id = newIds[j];
				newIds[j] = newIds[j - 1];
				newIds[j - 1] = id;
			}
		float sum = 0;
		for (int i = 0; i < n; i++)
			sum += newWeights[i];
		if (sum > 0)
			for (int i = 0; i < n; i++)
				newWeights[i] /= sum;
		ids = Arrays.copyOf(newIds, n);
		weights = Arrays.copyOf(newWeights, n);
	}
}
