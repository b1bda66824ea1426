package com.ixledex.model;

import java.nio.ByteBuffer;

/** Up to {@link #NUM_INFLUENCES} joint influences for each vertex, in flat arrays. */
public final class SkinVertices implements Cloneable {

	public static final int NUM_INFLUENCES = 4;

	/** The number of vertices. */
	public final int length;
	final int[] ids;
	final float[] weights;

	public SkinVertices(int length) {
		this.length = length;
		this.ids = new int[length * NUM_INFLUENCES];
		this.weights = new float[length * NUM_INFLUENCES];
	}

	@Override
	public final SkinVertices clone() {
		SkinVertices copy = new SkinVertices(length);
		System.arraycopy(ids, 0, copy.ids, 0, ids.length);
		System.arraycopy(weights, 0, copy.weights, 0, weights.length);
		return copy;
	}

	/** @return The influences of a vertex, without the empty slots. */
	public final SkinVertex get(int vertex) {
		int n = 0;
		for (int s = 0; s < NUM_INFLUENCES; s++)
			if (weights[vertex * NUM_INFLUENCES + s] != 0) n++;
		SkinVertex result = new SkinVertex(n);
		for (int s = 0, i = 0; s < NUM_INFLUENCES; s++) {
			int index = vertex * NUM_INFLUENCES + s;
			if (weights[index] != 0) {
				result.ids[i] = ids[index];
				result.weights[i++] = weights[index];
			}
		}
		return result;
	}

	/**
	 * Sets the influences of a vertex. Only the first {@link #NUM_INFLUENCES} are kept (see
	 * {@link SkinVertex#weld()}), with weights scaled to sum up to 1 again.
	 */
	public final void set(int vertex, SkinVertex value) {
		int n = Math.min(NUM_INFLUENCES, value.ids.length);
		float sum = 0;
		for (int s = 0; s < n; s++)
			sum += value.weights[s];
		float scale = (n < value.ids.length && sum > 0) ? 1f / sum : 1f;
		for (int s = 0; s < NUM_INFLUENCES; s++) {
			int index = vertex * NUM_INFLUENCES + s;
			ids[index] = s < n ? value.ids[s] : 0;
			weights[index] = s < n ? value.weights[s] * scale : 0;
		}
	}

	/** Copies the influences of vertex sourceIndex of source to vertex destinationIndex. */
	public final void set(SkinVertices source, int sourceIndex, int destinationIndex) {
		System.arraycopy(source.ids, sourceIndex * NUM_INFLUENCES, ids, destinationIndex * NUM_INFLUENCES, NUM_INFLUENCES);
		System.arraycopy(source.weights, sourceIndex * NUM_INFLUENCES, weights, destinationIndex * NUM_INFLUENCES, NUM_INFLUENCES);
	}

	public final void set(int vertex, int slot, int matrixID, float weight) {
		ids[vertex * NUM_INFLUENCES + slot] = matrixID;
		weights[vertex * NUM_INFLUENCES + slot] = weight;
	}

	/** Copies the vertices of other from vertex sourceStart on into this from vertex destinationStart on. */
	public final void setElements(SkinVertices other, int sourceStart, int destinationStart) {
		int count = (other.length - sourceStart) * NUM_INFLUENCES;
		System.arraycopy(other.ids, sourceStart * NUM_INFLUENCES, ids, destinationStart * NUM_INFLUENCES, count);
		System.arraycopy(other.weights, sourceStart * NUM_INFLUENCES, weights, destinationStart * NUM_INFLUENCES, count);
	}

	public final int getMatrixID(int vertex, int slot) {
		return ids[vertex * NUM_INFLUENCES + slot];
	}

	public final void setMatrixID(int vertex, int slot, int matrixID) {
		ids[vertex * NUM_INFLUENCES + slot] = matrixID;
	}

	public final float getWeight(int vertex, int slot) {
		return weights[vertex * NUM_INFLUENCES + slot];
	}

	/** Puts one unsigned byte per matrix id, four per vertex. */
	public final void getMatrixIDs(ByteBuffer out) {
		for (int i = 0; i < ids.length; i++)
			out.put((byte) ids[i]);
	}

	/** Puts one unsigned normalized byte per weight, four per vertex. */
	public final void getWeights(ByteBuffer out) {
		for (int i = 0; i < weights.length; i++)
			out.put((byte) Math.round(Math.max(0f, Math.min(1f, weights[i])) * 255f));
	}
}
