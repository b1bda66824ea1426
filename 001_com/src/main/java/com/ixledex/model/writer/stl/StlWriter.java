/*
 * Writes a model as binary little-endian STL, with no textures. The optimizer first mutates the
 * model in place, unassigning materials, removing unused vertex attributes and removing hidden
 * objects. The output is an 80-byte header, a 4-byte triangle count and one 50-byte record per
 * face. Each record holds a zero normal, three untransformed vertex positions and a zero attribute
 * word.
 */
package com.ixledex.model.writer.stl;

import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.Collection;

public class StlWriter implements IModelWriter {
	
	@Override
	public void write(Model model, ModelWriterSettings settings) throws IOException {
		// optimize model for export
		settings.optimizer = Optimizer.getBestOptions(false);
		settings.optimizer.setUnassignAllMaterials(true);
		settings.optimizer.setRemoveUnusedShaderVertexAttributes(true);
		settings.optimizer.setRemoveHiddenObject(true);
		settings.optimizer.optimize(model);
		
		// The nested resources close the byte stream first and then the underlying output stream.
		try (OutputStream out = settings.stream.openOut()) {
			try (IByteOutputStream stream = IByteOutputStream.of(out, ByteOrder.LITTLE_ENDIAN)) {
				// write header
				byte[] str = "STL file created by Sample Toolkit - toolkit.example".getBytes();
				// The header text is copied into a zero-filled 80-byte array, so the rest is
				// padding.
				byte[] bytes = new byte[80];
				System.arraycopy(str, 0, bytes, 0, str.length);
				stream.writeBytes(bytes, 0, 80);
				
				// get meshes
				Collection<Mesh> meshes = Utils.listMeshes(model, 0, false);
		
				// count all faces
				int numFaces = 0;
				// The count is summed before any record is written, because it precedes the
				// records and must equal the number of faces written below.
				for (Mesh mesh : meshes) {
					numFaces += mesh.getNumFaces();
				}
				stream.writeInt(numFaces); // num triangles
				
				Face face = new Face();
				for (Mesh mesh : meshes) {
					for (GeometryData geometry : mesh.getGeometries()) {
		
						VertexData vertices = geometry.getVertices();
						Faces faces = geometry.getFaceData().faces;
		
						for (int i = 0; i < faces.getNumFaces(); i++) {
							faces.get(i, face);
							
							// The facet normal is stored as the zero vector.
							stream.writeFloat(0);
							stream.writeFloat(0);
							stream.writeFloat(0);
		
							writeVertex(stream, vertices, face, 0);
							writeVertex(stream, vertices, face, 1);
							writeVertex(stream, vertices, face, 2);
		
							// The attribute word is 2 bytes, so each record is 12 + 36 + 2 = 50
							// bytes.
							stream.writeShort((short) 0);
						}
					}
				}
			}
		}
		
		// no textures
	}
	
	/**
	 * Reads the position for one corner's index without applying any node or mesh transform, and
	 * writes it as three floats.
	 */
	private static void writeVertex(IByteOutputStream stream, VertexData vertices, Face face, int corner) throws IOException {
		Vec3 p = new Vec3();
		vertices.positions.get(face.getIndice(corner), p);
		stream.writeFloat(p.x);
		stream.writeFloat(p.y);
		stream.writeFloat(p.z);
	}
}
