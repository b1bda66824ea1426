/*
 * Writes a model tree as Wavefront OBJ text and, when the model has materials, a companion MTL
 * file. `write` resets the per-file state, and then `writeModel` and `writeMesh` recurse through
 * nodes and meshes, composing transforms on the way down. For each geometry they emit `v`, `vt`
 * and `vn` lines, interpolated between vertex keyframes. `writeFaces` then emits `f` lines that
 * use the running offset fields. Because those offsets and `usedNames` are instance state, each
 * `write` call rebuilds them before the walk.
 */
package com.ixledex.model.writer.obj;

import app.engine.MtlWriter;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyRange;
import com.ixledex.io.Stream;
import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;
import com.ixledex.util.Array;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

public class ObjWriter implements IModelWriter {

	/**
	 * OBJ indices are 1-based and global across the file. Each offset is the file index of the
	 * current geometry's first element. For example, if the first geometry has 4 vertices, local
	 * index 0 of the second geometry becomes 5.
	 */
	private int vertexOffset = 1;
	private int texCoordOffset = 1;
	private int normalOffset = 1;
	/**
	 * Group names already emitted in the current file; `uniqueName` reads and extends it.
	 */
	private Array<String> usedNames = null;

	/**
	 * Writes model to stream in wavefront obj format.
	 */
	@Override
	public void write(Model model, ModelWriterSettings settings) throws IOException {
		// extract textures
		settings.preProcessBeforeTexture(model);
		TextureWriter textureWriter = TextureWriter.create(settings, model, true, -1);
		settings.preProcessAfterTexture(model);
		
		String mtlPath = null;
		
		Stream stream = settings.stream;
		String path = stream.getName();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream.openOut()));
		try {
			settings.fireStreamAccess_(stream);
			
			if (model.getNumMaterials() > 0) {
				String filename = path;
				// A ".obj" suffix is removed regardless of case, so "Car.OBJ" gives "Car.mtl". The
				// `mtllib` line uses the stream name, not a full path.
				if (filename.toLowerCase().endsWith(".obj")) {
					filename = filename.substring(0, filename.length() - 4);
				}
				mtlPath = filename + ".mtl";
				writer.write(String.format(Locale.US, "mtllib %s", mtlPath));
				writer.newLine();
			}
	
			// The offsets are reset here because the same writer instance may be used for several
			// files.
			vertexOffset = 1;
			texCoordOffset = 1;
			normalOffset = 1;
			
			usedNames = new Array<>();
			model.update(0);
			writeModel(writer, model, null);
		} finally {
			writer.close();
		}

		// The MTL file is written only after the OBJ writer is closed, to a stream at the same
		// location.
		if (mtlPath != null)
			new MtlWriter().write(settings, model, new Stream(stream.getLocation(), mtlPath));
		
		textureWriter.waitAsync();
	}

	/**
	 * Write model with children.
	 */
	private void writeModel(BufferedWriter writer, Model model, Mat4x4 matrix) throws IOException {
		Transform localTransform = new Transform();
		model.getTransform(localTransform); // local transform
		// The node's world matrix is the parent matrix times the local transform, and children
		// receive it as their parent matrix.
		Mat4x4 modelMatrix = Transform.multiply(new Mat4x4(), matrix, localTransform);

		// write meshes of this node
		for (Mesh mesh : model.getMeshes()) {
			writeMesh(writer, model, mesh, modelMatrix);
		}

		// write childs
		for (Model child : model.getChilds()) {
			writeModel(writer, child, modelMatrix);
		}
	}

	/**
	 * Write mesh with childs.
	 */
	private void writeMesh(BufferedWriter writer, Model model, Mesh mesh, Mat4x4 matrix) throws IOException {
		// The mesh transform is composed onto the node matrix and passed to child meshes, so
		// nested meshes accumulate transforms.
		Mat4x4 modelMatrix = Transform.multiply(new Mat4x4(), matrix, mesh.getTransform(new Transform()));

		// A group line is written only for meshes with geometry, and the name is made unique
		// within the file.
		boolean writeName = mesh.getNumGeometries() > 0;
		if (writeName) {
			writer.write(String.format(Locale.US, "g %s", uniqueName(meshName(mesh))));
			writer.newLine();
		}

		// write geometries of this mesh
		for (GeometryData geometry : mesh.getGeometries()) {
			VertexData a, b;
			// The range supplies the surrounding vertex keyframes and a blend factor t. When there
			// is no next key, `a` is used unblended.
			KeyRange range = geometry.getVertexDataRange();
			a = (VertexData) range.getPrevious();
			b = (VertexData) range.getNext();

			Vec3 pos = new Vec3();
			Vec3 apos = new Vec3();
			Vec3 bpos = new Vec3();

			for (int i = 0; i < a.positions.length; i++) {
				if (b != null) {
					pos.interpolate(a.positions.get(i, apos), b.positions.get(i, bpos), range.getT());
				} else {
					a.positions.get(i, pos);
				}
				if (modelMatrix != null) {
					modelMatrix.multiply(pos, pos);
				}
				writer.write(String.format(Locale.US, "v %f %f %f", pos.x, pos.y, pos.z));
				writer.newLine();
			}

			Vec2 uv = new Vec2();
			Vec2 buv = new Vec2();

			// Whether texture coordinates are present is decided by `a` alone, and `b` is read for
			// the blend.
			boolean writeTexCoords = a.texCoords != null;
			if (writeTexCoords) {
				for (int i = 0; i < a.texCoords.length; i++) {
					uv = a.texCoords.get(i, uv);
					if (b != null) {
						uv.interpolate(uv, b.texCoords.get(i, buv), range.getT());
					}
					writer.write(String.format(Locale.US, "vt %f %f", uv.x, uv.y));
					writer.newLine();
				}
			}

			// Normals require both the global export option and normal data on `a`. They use the
			// inverse transpose so they stay perpendicular under non-uniform scaling.
			boolean writeNormals = IxleDex.get().isWriterExportNormals() && a.normals != null;
			if (writeNormals) {
				Mat4x4 inverse = null;
				if (modelMatrix != null) {
					inverse = modelMatrix.inverseTranspose(new Mat4x4());
				}

				Vec3 avn = new Vec3();
				Vec3 bvn = new Vec3();

				for (int i = 0; i < a.normals.length; i++) {
					if (b != null) {
						// `pos` is reused as scratch space for the normal.
						pos.interpolate(a.normals.get(i, avn), b.normals.get(i, bvn), range.getT());
					} else {
						a.normals.get(i, pos);
					}
					if (inverse != null) {
						inverse.multiply(pos, pos);
					}
					writer.write(String.format(Locale.US, "vn %f %f %f", pos.x, pos.y, pos.z));
					writer.newLine();
				}
			}

			// Faces are written before the offsets advance, because their indices refer to this
			// geometry's block.
			writeFaces(writer, model, geometry, writeTexCoords, writeNormals);
			vertexOffset += a.positions.length;
			if (writeTexCoords) {
				texCoordOffset += a.texCoords.length;
			}
			if (writeNormals) {
				normalOffset += a.normals.length;
			}
		}

		// write childs
		for (Mesh child : mesh.getChilds()) {
			writeMesh(writer, model, child, modelMatrix);
		}
	}

	/**
	 * Write geometry faces.
	 */
	private void writeFaces(BufferedWriter writer, Model model, GeometryData geometry, boolean writeTexCoords,
			boolean writeNormals) throws IOException {
		// Only materials whose class is exactly `MaterialStandard` get a named `usemtl`, so
		// subclasses also fall back to "-1".
		IMaterial material = model.getMaterial(geometry.getMaterialKey());
		if (material != null && material.getClass() == MaterialStandard.class) {
			writer.write(String.format(Locale.US, "usemtl %s", formatMaterialName(material)));
			writer.newLine();
		} else {
			// try to write default key if material is not standard or null
			writer.write("usemtl -1");
			writer.newLine();
		}

		Face indices = new Face();
		Faces faces = geometry.getFaceData().faces;

		// The four branches match the written layouts `v`, `v/vt`, `v//vn` and `v/vt/vn`. Each
		// corner uses the same local index for every stream, since those arrays are parallel. For
		// example, local index 2 with `vertexOffset` 5 and `texCoordOffset` 3 gives "7/5".
		if (!writeTexCoords && !writeNormals) {
			for (int i = 0; i < faces.getNumFaces(); i++) {
				faces.get(i, indices);
				writer.write(String.format(Locale.US, "f %d %d %d", indices.getIndice(0) + vertexOffset,
						indices.getIndice(1) + vertexOffset, indices.getIndice(2) + vertexOffset));
				writer.newLine();
			}
		} else if (writeTexCoords && !writeNormals) {
			for (int i = 0; i < faces.getNumFaces(); i++) {
				faces.get(i, indices);
				writer.write(String.format(Locale.US, "f %d/%d %d/%d %d/%d", indices.getIndice(0) + vertexOffset,
						indices.getIndice(0) + texCoordOffset, indices.getIndice(1) + vertexOffset,
						indices.getIndice(1) + texCoordOffset, indices.getIndice(2) + vertexOffset,
						indices.getIndice(2) + texCoordOffset));
				writer.newLine();
			}
		} else if (!writeTexCoords && writeNormals) {
			for (int i = 0; i < faces.getNumFaces(); i++) {
				faces.get(i, indices);
				writer.write(String.format(Locale.US, "f %d//%d %d//%d %d//%d", indices.getIndice(0) + vertexOffset,
						indices.getIndice(0) + normalOffset, indices.getIndice(1) + vertexOffset,
						indices.getIndice(1) + normalOffset, indices.getIndice(2) + vertexOffset,
						indices.getIndice(2) + normalOffset));
				writer.newLine();
			}
		} else if (writeTexCoords && writeNormals) {
			for (int i = 0; i < faces.getNumFaces(); i++) {
				faces.get(i, indices);
				writer.write(String.format(Locale.US, "f %d/%d/%d %d/%d/%d %d/%d/%d",
						indices.getIndice(0) + vertexOffset, indices.getIndice(0) + texCoordOffset,
						indices.getIndice(0) + normalOffset, indices.getIndice(1) + vertexOffset,
						indices.getIndice(1) + texCoordOffset, indices.getIndice(1) + normalOffset,
						indices.getIndice(2) + vertexOffset, indices.getIndice(2) + texCoordOffset,
						indices.getIndice(2) + normalOffset));
				writer.newLine();
			}
		}
	}

	private static String meshName(Mesh mesh) {
		// Spaces become underscores because OBJ names are whitespace-delimited tokens.
		return mesh.toString().replace(" ", "_");
	}
	
	/**
	 * A suffix is added until the name is unused: with "Box" taken, the result is "Box_(1)", and
	 * next "Box_(2)".
	 */
	private String uniqueName(String name) {
		// names must be unique

		String uname = name;
		int counter = 0;
		while (usedNames.contains(uname)) {
			uname = String.format("%s_(%d)", name, ++counter);
		}
		usedNames.add(uname);
		return uname;
	}

	public static String formatMaterialName(IMaterial material) {
		// Spaces are replaced so the name stays a single token after `usemtl`.
		return material.getName().replace(" ", "_");
	}
}
