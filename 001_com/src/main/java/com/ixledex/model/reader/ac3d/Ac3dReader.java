/*
 * Parses an AC3D text model line by line into a Model. read checks the header, then readObjects
 * handles MATERIAL and OBJECT records, and readMesh reads each object's keyword lines until
 * "kids", using readSurface for each polygon. Positions, per-corner texture coordinates and
 * polygons grouped by material key are built up, then converted into geometries. The reader and
 * settings fields hold state only while read runs, so the private methods work only when called
 * from inside read.
 */
package com.ixledex.model.reader.ac3d;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.VertexIndexed;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * AC3D (.ac) reader.
 * 
 */
public final class Ac3dReader implements IModelReader {

	/**
	 * Set in read and cleared in its finally block; every private method reads lines from it, so
	 * they share one cursor through the file.
	 */
	private BufferedReader reader = null;
	private ModelReaderSettings settings;

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		this.settings = settings;

		final Stream stream = settings.stream;

		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		// Get BufferedReader to read the file
		this.reader = new BufferedReader(new InputStreamReader(stream.open()));

		// Fire delegate to track if the stream is a temporary access
		settings.fireStreamAccess_(stream);

		// The finally block closes the stream even when parsing throws; postProcess runs only
		// after a successful parse.
		try {
			// Check the header line
			if (!reader.readLine().startsWith("AC3D"))
				throw new IOException("Wrong header");
			// Read all objects
			readObjects(model, model.getMeshes(), Integer.MAX_VALUE);
		} finally {
			// Close file stream
			stream.close();
			this.reader = null;
		}

		// Post process
		settings.postProcess(model);

		this.settings = null;
	}

	/**
	 * onCount limits how many OBJECT records this level reads, and MATERIAL lines do not count
	 * toward it. The top level passes Integer.MAX_VALUE and so reads to end of file. A child call
	 * passes its parent's kids count, so with "kids 2" it returns after exactly two sibling
	 * objects.
	 */
	private void readObjects(Model model, Array<Mesh> nodes, int onCount) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			StringTokenizer t = new StringTokenizer(line);
			// A blank line has no token, so nextToken throws NoSuchElementException instead of
			// IOException.
			String token = t.nextToken();
			if (token.equals("MATERIAL")) {
				String name = t.nextToken().replace("\"", "");
				MaterialStandard mat = new MaterialStandard(name);
				SurfaceStandard surface = mat.getSurfaceDefault();
				// Each skipped token is the keyword before a value group, so the values must
				// appear in the order diffuse, ambient, emission, specular, shininess,
				// transparency.
				t.nextToken();
				surface.diffuse.set(ParserUtils.parseFloat(t.nextToken()), ParserUtils.parseFloat(t.nextToken()), ParserUtils.parseFloat(t.nextToken()));
				t.nextToken();
				surface.ambient.set(ParserUtils.parseFloat(t.nextToken()), ParserUtils.parseFloat(t.nextToken()), ParserUtils.parseFloat(t.nextToken()));
				t.nextToken();
				surface.emission.set(ParserUtils.parseFloat(t.nextToken()), ParserUtils.parseFloat(t.nextToken()), ParserUtils.parseFloat(t.nextToken()));
				t.nextToken();
				surface.specular.set(ParserUtils.parseFloat(t.nextToken()), ParserUtils.parseFloat(t.nextToken()), ParserUtils.parseFloat(t.nextToken()));
				t.nextToken();
				surface.setShininess(ParserUtils.parseFloat(t.nextToken()));
				t.nextToken();
				surface.setTransparency(ParserUtils.parseFloat(t.nextToken()));
				// Materials are appended in file order, so a surface's "mat" index is taken as the
				// position in this list.
				model.addMaterial(mat);
			} else if (token.equals("OBJECT")) {
				String type = t.nextToken();
				Mesh node = new Mesh();
				// readMesh returns the kids count, or -1 if the file ended before a kids line.
				int numKids = readMesh(model, node);
				// Type without name is allowed
				if (node.name == null) {
					// The fallback name comes from the object type only when no name line was
					// read.
					if (type.equals("world"))
						node.name = "world";
					else if (type.equals("group"))
						node.name = "group";
					else if (type.equals("poly"))
						node.name = "poly";
					else
						node.name = "unknown";
				}
				nodes.add(node);
				// Both -1 (end of file) and 0 skip the recursion.
				if (numKids > 0) {
					// Read childs
					readObjects(model, node.getChilds(), numKids);
				}
				onCount--;
				if (onCount <= 0)
					break;
			}
		}
	}

	/**
	 * Reads one object's body until its kids line and returns that line's count. Texture and
	 * tiling are stored and applied only when kids is reached.
	 */
	private int readMesh(Model model, Mesh node) throws IOException {
		GeometryIndexed.FaceStorage faceStorage = new GeometryIndexed.FaceStorage();
		VertexData geometryData = new VertexData();

		String textureName = null;
		// Tiling defaults to 1 when no texrep line is given.
		float uTile = 1.0f, vTile = 1.0f;

		String line;
		while ((line = reader.readLine()) != null) {
			final StringTokenizer t = new StringTokenizer(line);
			String token = t.nextToken();
			if (token.equals("name")) {
				node.name = ModelReaderSettings.materialName(t.nextToken().replace("\"", ""));
			} else if (token.equals("data")) {
			} else if (token.equals("texture")) {
				textureName = t.nextToken();
			} else if (token.equals("texrep")) {
				uTile = ParserUtils.parseFloat(t.nextToken());
				vTile = ParserUtils.parseFloat(t.nextToken());
			} else if (token.equals("rot")) {
				// The rotation goes into the first transform, which is created on demand and
				// shared with loc.
				if (node.getTransforms() == null)
					node.transform(new Transform());

				Transform worldNTransform = node.getTransforms().getValueAt(0);
				float m00 = ParserUtils.parseFloat(t.nextToken());
				float m01 = ParserUtils.parseFloat(t.nextToken());
				float m02 = ParserUtils.parseFloat(t.nextToken());
				float m10 = ParserUtils.parseFloat(t.nextToken());
				float m11 = ParserUtils.parseFloat(t.nextToken());
				float m12 = ParserUtils.parseFloat(t.nextToken());
				float m20 = ParserUtils.parseFloat(t.nextToken());
				float m21 = ParserUtils.parseFloat(t.nextToken());
				float m22 = ParserUtils.parseFloat(t.nextToken());
				Mat4x4 m = new Mat4x4(

						m00, m01, m02, 0,

						m10, m11, m12, 0,

						m20, m21, m22, 0,

						0, 0, 0, 1);

				// The existing position is read before setMatrix replaces the matrix, so a loc
				// line that comes before rot keeps its translation.
				Vec3 world_t = new Vec3();
				worldNTransform.getPosition(world_t);
				m.setTranslationWorld(world_t);
				worldNTransform.setMatrix(m);
			} else if (token.equals("loc")) {
				// loc only sets the position, so a later rot keeps it through the step above.
				if (node.getTransforms() == null)
					node.transform(new Transform());

				Transform worldNTransform = node.getTransforms().getValueAt(0);
				float x = ParserUtils.parseFloat(t.nextToken());
				float y = ParserUtils.parseFloat(t.nextToken());
				float z = ParserUtils.parseFloat(t.nextToken());
				worldNTransform.setPosition(new Vec3(x, y, z));
			} else if (token.equals("url")) {
			} else if (token.equals("numvert")) {
				// Build vertices
				int vertexCount = parseCount(t.nextToken());
				// numvert must come before numsurf; otherwise readSurface receives null positions.
				geometryData.positions = new Vec3Array(vertexCount);
				for (int i = 0; i < vertexCount; ++i) {
					line = reader.readLine();
					StringTokenizer st = new StringTokenizer(line);
					float x = ParserUtils.parseFloat(st.nextToken());
					float y = ParserUtils.parseFloat(st.nextToken());
					float z = ParserUtils.parseFloat(st.nextToken());
					geometryData.positions.set(i, x, y, z);
				}
			} else if (token.equals("numsurf")) {
				// Build surface
				int surfaceCount = parseCount(t.nextToken());
				// Guards surfaceCount * 3 against int overflow. For example, 1000 surfaces reserve
				// 3000 texture coordinate slots, assuming three corners each.
				if (surfaceCount > Integer.MAX_VALUE / 3)
					throw new IOException("Invalid count: " + surfaceCount);
				Vec2Array.Builder texCoords = new Vec2Array.Builder(surfaceCount * 3);
				for (int i = 0; i < surfaceCount; ++i) {
					readSurface(faceStorage, texCoords, geometryData.positions);
				}
				// Store texture coordinates
				geometryData.texCoords = texCoords.build();
			} else if (token.equals("kids")) {
				// A Default lighting mode is resolved from the smooth angle: 0 gives PerVertex,
				// and 30 gives SmoothAngle.
				LightingMode lightingMode = settings.lighting;
				if (lightingMode == LightingMode.Default) {
					if (settings.lightingSmoothAngle > 0.0f)
						lightingMode = LightingMode.SmoothAngle;
					else
						lightingMode = LightingMode.PerVertex;
				}
				Array<GeometryData> geometries = faceStorage.convertGeometry(lightingMode, settings.lightingSmoothAngle, geometryData, false);
				node.getGeometries().addAll(geometries);

				// Give each geometry a textured copy of its material if a texture is set
				if (textureName != null) {
					// Each material is cloned, not modified in place, so other objects using the
					// same material index stay untextured. The key is the count before adding, so
					// it is the new material's index; with 3 materials the geometry gets key 3.
					for (GeometryData geometry : node.getGeometries()) {
						MaterialStandard materialStandard = null;
						MaterialStandard mat = (MaterialStandard) model.getMaterial(geometry.getMaterialKey());
						if (mat != null) {
							materialStandard = mat.clone();
						} else {
							materialStandard = new MaterialStandard();
						}
						Map map = new Map(Map.MapType.Diffuse);
						map.setTexture(model.assets, settings.textureName(textureName));
						map.uTile = uTile;
						map.vTile = vTile;
						materialStandard.getSurfaceDefault().getMapList().put(map);
						geometry.setMaterialKey(model.getNumMaterials());
						model.addMaterial(materialStandard);
					}
				}

				// The rest of the kids line holds the child count.
				return ParserUtils.parseInt(t.nextToken());
			}
		}

		// Convert to indexed geometry
		LightingMode lightingMode = settings.lighting;
		// When the file ends without a kids line, the same conversion runs, but the texture is not
		// applied.
		if (lightingMode == LightingMode.Default) {
			if (settings.lightingSmoothAngle > 0.0f)
				lightingMode = LightingMode.SmoothAngle;
			else
				lightingMode = LightingMode.PerVertex;
		}
		Array<GeometryData> geometries = faceStorage.convertGeometry(lightingMode, settings.lightingSmoothAngle, geometryData, false);
		node.getGeometries().addAll(geometries);
		// -1 tells readObjects not to read children.
		return -1;
	}

	/**
	 * Expects three header lines (surface flags, material index, corner count), then one "index u
	 * v" line per corner.
	 */
	private void readSurface(GeometryIndexed.FaceStorage faceStorage, Vec2Array.Builder texCoords, Vec3Array verticesArray) throws IOException {
		// Skip the surface header line
		String line = reader.readLine();
		StringTokenizer t = new StringTokenizer(line);
		// The header line must have at least two tokens.
		t.nextToken();
		t.nextToken();

		// Get material index
		line = reader.readLine();
		t = new StringTokenizer(line);
		t.nextToken();
		// This key selects the face storage bucket, so polygons are grouped by material.
		int materialKey = ParserUtils.parseInt(t.nextToken());

		// Read vertices
		line = reader.readLine();
		t = new StringTokenizer(line);
		t.nextToken();
		int verticesNumber = parseCount(t.nextToken());

		VertexIndexed.Array vertexlist = new VertexIndexed.Array(verticesNumber);
		for (int i = 0; i < verticesNumber; ++i) {
			String lineV = reader.readLine();
			StringTokenizer tV = new StringTokenizer(lineV);
			int vIndex = ParserUtils.parseInt(tV.nextToken());
			texCoords.add(new Vec2(ParserUtils.parseFloat(tV.nextToken()), ParserUtils.parseFloat(tV.nextToken())));
			// size() - 1 is the index of the coordinate just added; the remaining slots are passed
			// as -1.
			vertexlist.addVertex(vIndex, texCoords.size() - 1, -1, -1, -1, -1);
		}
		// Create polygon
		faceStorage.getStorage(materialKey).storePolygon(1, vertexlist, verticesArray);
	}

	/**
	 * Rejects negative counts; zero is accepted and yields empty arrays or no polygons.
	 */
	private static int parseCount(String token) throws IOException {
		int count = ParserUtils.parseInt(token);
		if (count < 0)
			throw new IOException("Invalid count: " + count);
		return count;
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		// Selection is by file extension only, case-insensitive.
		return "ac".equalsIgnoreCase(settings.getFormatExtension());
	}
}
