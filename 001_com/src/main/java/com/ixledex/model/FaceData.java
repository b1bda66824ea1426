package com.ixledex.model;

import com.ixledex.io.IByteInputStream;
import com.ixledex.renderer.HwData;

import java.io.IOException;

/** The data required to draw a set of triangles. */
public final class FaceData {
	/** The faces (index buffer). */
	public final Faces faces;
	/** The vertex data. */
	final VertexData vertices;
	/** Orientation of the tangents, read as a float and stored as an int. */
	public int tangentOrientation;
	/** Hardware specific data of this {@link FaceData}. May be null. */
	public HwData rendererData;

	/** @param face indices of this face data. <br>
	 *        This must not be {@code null}.
	 * @param vertex of this face data. <br>
	 *        This must not be {@code null}. */
	public FaceData(Faces face, VertexData vertex) {
		this.faces = face;
		this.vertices = vertex;
	}

	static final FaceData read(IByteInputStream in, String[] names) throws IOException {
		// A leading byte is skipped; then faces, vertex data and tangent orientation follow in
		// this fixed stream order.
		in.readByte();
		Faces face = Faces.read(in);

		VertexData vertexData = VertexData.readVertexData(in, names);
		// The float is truncated toward zero, e.g. -1.0 gives -1 and 0.9 gives 0.
		int tangentOrientation = (int) in.readFloat();

		FaceData faceData = new FaceData(face, vertexData);
		faceData.tangentOrientation = tangentOrientation;
		return faceData;
	}

	public final int getNumFaces() {
		return faces.getNumFaces();
	}

	public final int getNumIndices() {
		return faces.getNumIndices();
	}

	public final int getNumVertices() {
		return vertices.getNumVertices();
	}

	public final VertexData getVertices() {
		return vertices;
	}

}
