/*
 * Parses a Wavefront OBJ text stream line by line into a Model. Vertex data goes into a shared
 * builder, and faces are stored per object name and material. Material libraries are loaded as
 * soon as their line is met, so usemtl only finds materials loaded earlier in the file. The fields
 * hold parse state shared between parseLines and parseFace and are reset at the start of each
 * parse. After the last line, the stored faces are converted into meshes and settings
 * post-processing runs.
 */
package com.ixledex.model.reader.obj;

import app.engine.MtlReader;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.MeshStorage;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.VertexDataBuilder;
import com.ixledex.model.reader.util.VertexIndexed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Loads Wavefront Obj model.
 */
public final class ObjReader implements IModelReader {
	private MeshStorage meshStorage;
	private VertexDataBuilder vertexBuilder;
	private VertexIndexed.Array indexedVertices;
	private LightingMode lightingMode;
	private String objectName;
	private long smoothGroup;

	/**
	 * The reader is only set while read runs; parseLines reads from it and it is cleared in the
	 * finally block.
	 */
	private BufferedReader reader = null;

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		// read model source data
		final Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		objectName = model.name;
		try {
			// This removes the last extension, so "crate.obj" becomes "crate". With no dot,
			// substring throws and the full id is kept.
			objectName = objectName.substring(0, objectName.lastIndexOf("."));
		} catch (IndexOutOfBoundsException e) {
		}
		reader = new BufferedReader(new InputStreamReader(stream.open()));
		settings.fireStreamAccess_(stream);
		try {
			parseLines(settings, model);
		} finally {
			stream.close();
			reader = null;
		}
		settings.postProcess(model);
	}

	private final void parseLines(ModelReaderSettings settings, Model model) throws IOException {
		meshStorage = new MeshStorage();
		// The normals buffer exists only when the option is enabled; when it is null, "vn" lines
		// and normal indices are ignored.
		vertexBuilder = new VertexDataBuilder(false, settings.options.isReaderObjNormals(), true);
		indexedVertices = new VertexIndexed.Array();
		// Faces before any "s" line share smoothing group 1.
		smoothGroup = 1L;

		int activeMaterial = -1;
		lightingMode = settings.lighting;

		if (lightingMode == LightingMode.Default) {
			if (settings.lightingSmoothAngle > 0f) {
				lightingMode = LightingMode.SmoothGroupAndAngle;
			} else {
				lightingMode = LightingMode.SmoothGroup;
			}
		}

		// Smoothing-group lines only matter when normals are computed from smoothing groups.
		final boolean calcNormals = lightingMode == LightingMode.SmoothGroupAndAngle
			|| lightingMode == LightingMode.SmoothGroup;
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("v")) {
				final StringTokenizer st = new StringTokenizer(line);
				final String ln = st.nextToken();
				// Any other token starting with "v" is ignored.
				if (ln.equals("v")) {
					final float x = ParserUtils.parseFloat(st.nextToken());
					final float y = ParserUtils.parseFloat(st.nextToken());
					final float z = ParserUtils.parseFloat(st.nextToken());
					vertexBuilder.positions.add(x, y, z);
				} else if (ln.equals("vt")) {
					final float u = ParserUtils.parseFloat(st.nextToken());
					final float v = ParserUtils.parseFloat(st.nextToken());
					vertexBuilder.texCoords.add(u, v);
				} else if (vertexBuilder.normals != null && ln.equals("vn")) {
					final float x = ParserUtils.parseFloat(st.nextToken());
					final float y = ParserUtils.parseFloat(st.nextToken());
					final float z = ParserUtils.parseFloat(st.nextToken());
					vertexBuilder.normals.add(x, y, z);
				}

			} else if (line.startsWith("f")) {
				parseFace(line, activeMaterial);
			} else if (line.startsWith("g") || line.startsWith("o")) {
				final StringTokenizer st = new StringTokenizer(line);
				st.nextToken();
				if (st.hasMoreTokens()) {
					// Both "g" and "o" switch the current object name; a bare keyword keeps the
					// previous name.
					objectName = st.nextToken();
				}
			} else if (line.startsWith("s")) {
				if (calcNormals) {
					final StringTokenizer st = new StringTokenizer(line);
					st.nextToken();
					if (st.hasMoreTokens()) {
						final String ln = st.nextToken();
						if (ln.equals("off")) {
							smoothGroup = 0;
						} else {
							smoothGroup = ParserUtils.parseLong(ln);
						}
						if (smoothGroup == 0) {
							smoothGroup = 0;
						}
					}
				}
			} else if (line.startsWith("mtllib")) {
				final StringTokenizer st = new StringTokenizer(line);
				st.nextToken();
				// nextToken("") returns the rest of the line, so library file names containing
				// spaces are kept whole.
				final String matFName = st.nextToken("").trim();
				// The library is resolved relative to the OBJ file's location.
				final Stream matStream = new Stream(settings.stream.getLocation(), matFName);
				try {
					final MtlReader mtlReader = new MtlReader();
					mtlReader.settings = settings;
					final BufferedReader mtlBuffered = new BufferedReader(new InputStreamReader(matStream.open()));
					try {
						settings.fireStreamAccess_(matStream);
						mtlReader.parse(model, mtlBuffered);
					} finally {
						matStream.close();
					}
				} catch (Exception e) {
					// A failed library load is logged, and parsing continues without those
					// materials.
					Log.printStack(e);
				}
			} else if (line.startsWith("usemtl")) {
				// An unknown material name leaves faces without a material (-1).
				activeMaterial = -1;
				final StringTokenizer st = new StringTokenizer(line);
				st.nextToken();
				if (st.hasMoreTokens()) {
					final String mname = st.nextToken();
					for (int i = 0; i < model.getNumMaterials(); ++i) {
						final String imname = model.getMaterial(i).getName();
						if (imname.equals(mname)) {
							activeMaterial = i;
							break;
						}
					}
				}
			} else if (line.startsWith("usemap")) {
				if (activeMaterial == -1) {
					continue;
				}
				final MaterialStandard amaterial = model.getMaterial(activeMaterial);
				if (amaterial == null) {
					continue;
				}
				final SurfaceStandard props = amaterial.getSurfaceDefault();
				final StringTokenizer st = new StringTokenizer(line);
				st.nextToken();
				final String mname = st.nextToken();
				// Turning the map off only logs when a diffuse map is present; the active material
				// stays as it is.
				if (mname.equals("off") || mname.equals("(null)")) {
					final com.ixledex.material.Map map = props.getMapList().get(Map.MapType.Diffuse);
					if (map != null) {
						Log.printf("Error #185 [mat=%s, map=%s]", amaterial.getName(), map.getTextureName());
					}
				} else {
					final com.ixledex.material.Map map = props.getMapList().get(Map.MapType.Diffuse);
					if (map != null && map.getTextureName().equals(mname)) {
						continue;
					}
					final com.ixledex.material.Map newMap = new com.ixledex.material.Map(
						com.ixledex.material.Map.MapType.Diffuse);
					newMap.setTexture(model.assets, settings.textureName(mname));
					// The material is cloned with the new diffuse map. If an equal material
					// already exists, its index is reused and the clone's asset references are
					// released; otherwise the clone is appended.
					final MaterialStandard newMat = amaterial.clone();
					newMat.getSurfaceDefault().getMapList().put(newMap);
					activeMaterial = model.indexOfMaterial(newMat);
					if (activeMaterial < 0) {
						activeMaterial = model.getNumMaterials();
						model.addMaterial(newMat);
					} else {
						newMat.unreferenceAssets();
					}
				}

			}
		}
		// All faces collected across objects and materials are converted in one pass at the end.
		model.getMeshes().addAll(meshStorage.convert(vertexBuilder, lightingMode, settings.lightingSmoothAngle));
		meshStorage.clear();
		indexedVertices.clear();
	}

	private final void parseFace(String line, int activeMaterial) {
		final StringTokenizer st = new StringTokenizer(line);
		st.nextToken();
		final boolean hasNormals = vertexBuilder.normals != null;
		indexedVertices.clear();
		if (line.contains("/")) {
			// A "//" form (v//vn) carries no texture index.
			final boolean hasTexels = line.indexOf("//") == -1;
			// face can be "f 96/197/96 98/199/98 97/198/97 11/31/11" ||
			// "f 12/1/12 34/2/34 35/3/35 13/4/13"
			while (st.hasMoreTokens()) {
				final StringTokenizer vst = new StringTokenizer(st.nextToken(), " /");
				// OBJ indices are 1-based, so "96/197/96" becomes 95, 196 and 95.
				int ia = ParserUtils.parseInt(vst.nextToken()) - 1;
				int it = -1, in = -1;
				if (hasTexels && vst.hasMoreTokens()) {
					it = ParserUtils.parseInt(vst.nextToken()) - 1;
				}
				// Without a normals buffer, the third index is not read.
				if (hasNormals && vst.hasMoreTokens()) {
					in = ParserUtils.parseInt(vst.nextToken()) - 1;
				}
				indexedVertices.addVertex(ia, it, -1, in, -1, -1);
			}
		} else {
			while (st.hasMoreTokens()) {
				final int ia = ParserUtils.parseInt(st.nextToken()) - 1;
				indexedVertices.addVertex(ia, -1, -1, -1, -1, -1);
			}
		}
		// The polygon is stored under the current object name, material and smoothing group,
		// together with the positions read so far.
		meshStorage.getFacesIndexed(objectName, activeMaterial).storePolygon(smoothGroup, indexedVertices,
			vertexBuilder.positions);
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		// The extension check ignores case.
		return "obj".equalsIgnoreCase(settings.getFormatExtension());
	}
}
