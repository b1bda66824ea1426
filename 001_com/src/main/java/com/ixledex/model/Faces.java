package com.ixledex.model;

import com.ixledex.io.IByteInputStream;

import java.io.IOException;

public final class Faces {
	public static final int NUM_VERTICES = 3;

	/** The number of faces. */
	final int numFaces;

	/** The vertex indices of all faces in a flat array. Each chunk of 3 elements represents one Face in the order (1,2,3).
	 * Use {@link Faces#get(int, int[])} to get the i-th Face. */
	final int[] indices;

	public Faces(int numFaces) {
		this.numFaces = numFaces;
		// read() bounds the count so that this product fits an int.
		this.indices = new int[numFaces * 3];
	}

	/** Create a faces object from the given indices.
	 * 
	 * @throws IllegalArgumentException if the number of indices is not a multiple of 3. */
	public Faces(int[] indices) {
		if (indices.length % 3 != 0) throw new IllegalArgumentException();
		this.numFaces = indices.length / 3;
		// The array is kept, not copied, so later changes to the caller's array show through raw()
		// and get().
		this.indices = indices;
	}

	/** The raw index data. */
	public final int[] raw() {
		return indices;
	}

	static final Faces read(IByteInputStream in) throws IOException {
		in.readByte();
		int numFaces = in.readInt();
		// Integer.MAX_VALUE / 3 is 715827882, and 715827882 * 3 = 2147483646 still fits an int for
		// the array size.
		if (numFaces < 0 || numFaces > Integer.MAX_VALUE / NUM_VERTICES) throw new IOException("Invalid number of faces: " + numFaces);
		Faces faces = new Faces(numFaces);
		in.readInts(faces.indices, 0, faces.indices.length);
		return faces;
	}

	/** The number of faces. */
	public final int getNumFaces() {
		return numFaces;
	}

	/** The number of indices. Equals 3*numFaces. */
	public final int getNumIndices() {
		return indices.length;
	}

	/** Copies the vertex indices from the given array into a specific place in {@link Faces#indices} array.
	 * 
	 * @param index The index of the Face in the Faces array. 0 thru {@link Faces#numFaces}-1.
	 * @param faceVertIndices The int array containing the indices of the vertices of this face as stored in
	 *            {@link FaceData#getVertices()}. */
	public final Faces set(int index, int[] faceVertIndices) {
		// Face i occupies indices 3i to 3i+2, e.g. face 2 uses 6, 7 and 8. Writing slot 2 first
		// makes an out-of-range face or a short source array throw before anything is written.
		indices[(index * NUM_VERTICES) + 2] = faceVertIndices[2];
		indices[(index * NUM_VERTICES) + 1] = faceVertIndices[1];
		indices[(index * NUM_VERTICES) + 0] = faceVertIndices[0];
		return this;
	}

	public final Faces set(Faces fp) {
		// Copies from fp into this object, and this object needs at least as many indices; returns
		// this, not fp.
		System.arraycopy(fp.indices, 0, this.indices, 0, fp.indices.length);
		return this;
	}

	/** Sets the indices of the given Face to this Faces object.
	 *
	 * @param index The index of the Face in the Faces array. 0 thru {@link Faces#numFaces}-1.
	 * @param f The Face. */
	public final Faces set(int index, Face f) {
		return set(index, f.indices);
	}

	/** Extracts this Face's indices from the Faces array and returns them in the Face.
	 * 
	 * @param index The index of the Face in the Faces array. 0 thru {@link Faces#numFaces}-1.
	 * @return The given Face. */
	public final Face get(int index, Face f) {
		index = index * NUM_VERTICES;
		f.set(indices[index], indices[index + 1], indices[index + 2]);
		return f;
	}

	/** Extracts this Face's indices into the given array.
	 * 
	 * @param index The index of the Face in the Faces array. 0 thru {@link Faces#numFaces}-1.
	 * @param indices The int array containing the indices of the corresponding vertices.
	 * @return The given array. */
	public final int[] get(int index, int[] indices) {
		index *= NUM_VERTICES;
		indices[0] = this.indices[index];
		indices[1] = this.indices[index + 1];
		indices[2] = this.indices[index + 2];
		return indices;
	}

	/**
	 * Copies faces startFace to startFace+numFaces-1 into a new object, e.g. startFace 2 and
	 * numFaces 3 copy indices 6 through 14.
	 */
	public final Faces subRegion(int startFace, int numFaces) {
		Faces faces = new Faces(numFaces);
		System.arraycopy(indices, startFace * NUM_VERTICES, faces.indices, 0, numFaces * NUM_VERTICES);
		return faces;
	}
}
