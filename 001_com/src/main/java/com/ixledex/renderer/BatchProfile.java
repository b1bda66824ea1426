/*
 * Keeps render statistics per thread. Each newBatch call adds one batch and its index and vertex
 * counts to the current totals. reset moves the current totals into the prev fields and zeroes
 * them. add folds another profile's current totals into this one, for example to sum the profiles
 * of several threads.
 */
package com.ixledex.renderer;

public class BatchProfile {
	/**
	 * Each thread gets its own instance on its first get, so threads never share counters.
	 */
	private final static ThreadLocal<BatchProfile> threadInstance = ThreadLocal.withInitial(BatchProfile::new);

	// ---------------------------------------------------

	private int prevNumBatches;
	private int numBatches;
	private int prevNumBatchesTransparent;
	private int numBatchesTransparent;
	private int prevNumIndices;
	private int numIndices;
	private int prevNumVertices;
	private int numVertices;

	// ---------------------------------------------------

	public BatchProfile() {
		prevNumBatches = numBatches = 0;
		prevNumBatchesTransparent = numBatchesTransparent = 0;
		prevNumIndices = numIndices = 0;
		prevNumVertices = numVertices = 0;
	}

	public static BatchProfile get() {
		return threadInstance.get();
	}

	/**
	 * Example: after three newBatch calls of 6 indices each, reset leaves prevNumIndices at 18 and
	 * numIndices at 0.
	 */
	public final void reset() {
		prevNumBatches = numBatches;
		prevNumBatchesTransparent = numBatchesTransparent;
		prevNumIndices = numIndices;
		prevNumVertices = numVertices;
		numBatches = 0;
		numBatchesTransparent = 0;
		numIndices = 0;
		numVertices = 0;
	}

	public final void newBatch(int numIndices, int numVertices) {
		newBatch(numIndices, numVertices, false);
	}

	public final void newBatch(int numIndices, int numVertices, boolean semitransparent) {
		this.numBatches++;
		this.numBatchesTransparent += semitransparent ? 1 : 0;
		this.numIndices += numIndices;
		this.numVertices += numVertices;
	}

	/**
	 * Only the current counts are merged; the prev values of both p and this profile stay as they
	 * are.
	 */
	public final void add(BatchProfile p) {
		this.numBatches += p.numBatches;
		this.numBatchesTransparent += p.numBatchesTransparent;
		this.numIndices += p.numIndices;
		this.numVertices += p.numVertices;
	}

	public int getPrevNumBatches() {
		return prevNumBatches;
	}

	public int getNumBatches() {
		return numBatches;
	}

	public int getPrevNumBatchesTransparent() {
		return prevNumBatchesTransparent;
	}

	public int getNumBatchesTransparent() {
		return numBatchesTransparent;
	}

	public int getPrevNumIndices() {
		return prevNumIndices;
	}

	public int getNumIndices() {
		return numIndices;
	}

	public int getPrevNumVertices() {
		return prevNumVertices;
	}

	public int getNumVertices() {
		return numVertices;
	}
}
