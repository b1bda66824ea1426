package com.ixledex.model;

/** 3D face, contains 3 mesh-vertex indices. */
public final class Face {
	/** Raw access to the indices array and direct element access.
	 * 
	 * <pre>
	 * 0: vertex index of first point
	 * 1: vertex index of second point
	 * 2: vertex index of third point
	 * </pre> */
	final int[] indices;

	/**
	 * A degenerate face with all three indices 0.
	 */
	public Face() {
		this(0, 0, 0);
	}

	public Face(int a, int b, int c) {
		indices = new int[] { a, b, c };
	}

	public final Face set(int a, int b, int c) {
		indices[0] = a;
		indices[1] = b;
		indices[2] = c;
		return this;
	}

	/**
	 * index must be 0, 1 or 2; other values throw ArrayIndexOutOfBoundsException.
	 */
	public final int getIndice(int index) {
		return indices[index];
	}

	public final void setIndice(int index, int indice) {
		indices[index] = indice;
	}

	@Override
	public final String toString() {
		return getClass().getSimpleName() + "@" + hashCode() + '(' + indices[0] + ',' + indices[1] + ',' + indices[2] + ')';
	}
}
