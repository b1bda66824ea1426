package com.ixledex.procedural.erosion;

/**
 * Neighbourhoods of a grid cell, as (dx, dy) offsets.
 */
public enum Neightbour {
	/** The four diagonal neighbours. */
	ROTATED_VON_NEUMANN(new int[][] { { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 } });

	private final int[][] offsets;

	Neightbour(int[][] offsets) {
		this.offsets = offsets;
	}

	public int[][] getNeightbourgh() {
		return offsets;
	}
}
