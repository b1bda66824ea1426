/*
 * Converts a model tree into 3DS editor and keyframer chunks through the writer in out.
 * writeEditChunk builds one Ds3Node per mesh and writes the version, every material, a scale chunk
 * and one triangle object per geometry into the caller's editor chunk. It returns the nodes, which
 * writeKeyframeChunk then numbers and writes as keyframer nodes with position, rotation and scale
 * tracks. The two calls share the node list, the object names stored in each node, materialNames
 * for face groups and usedNames for every name handed out. For these reasons writeEditChunk must
 * run first on the same instance, and out must be set before either call.
 */
package app.engine;

import app.engine.ChunkedFileWriter.Chunk;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashSet;
import java.util.IdentityHashMap;

/**
 * Writes a model as 3DS chunks: the materials and one triangle object per geometry in the editor
 * chunk, and the transform keys of the meshes in the keyframer chunk. Vertices are written in
 * world space at time 0, with that matrix as the object's local matrix.
 */
public final class Ds3Encoder {

	/** 3DS keys are counted in frames; the reader takes 16 frames per time unit. */
	private static final float FRAMES_PER_UNIT = 16f;
	/**
	 * Counts and indices are written with writeShort as 16-bit values, so a geometry may have up
	 * to 65535 vertices and 65535 faces; larger ones are skipped.
	 */
	private static final int MAX_INDEX = 0xFFFF;

	/** One node of the keyframer: a mesh, and the objects written for its geometries. */
	static final class Ds3Node {
		final Mesh mesh;
		/**
		 * The node of the parent mesh, or null for a mesh that sits directly under a model.
		 */
		final Ds3Node parent;
		/** The model and mesh transforms above the mesh, at time 0; only for meshes at the root. */
		final Transform base;
		/**
		 * Names of the triangle objects written for this mesh, one per kept geometry; it stays
		 * empty when every geometry was skipped or there were none.
		 */
		final Array<String> objects = new Array<String>(1);
		/**
		 * Set in writeKeyframeChunk, and only for nodes with no objects; writeNode writes an
		 * instance chunk only when this is non-null.
		 */
		String dummyName;
		/**
		 * The keyframer id of this mesh's first node; a mesh with n objects holds the ids id to
		 * id+n-1, and child headers refer to this first id.
		 */
		int id;

		Ds3Node(Mesh mesh, Ds3Node parent, Transform base) {
			this.mesh = mesh;
			this.parent = parent;
			this.base = base;
		}
	}

	/**
	 * Every chunk goes through this writer; the caller sets it and owns the parent chunks passed
	 * in.
	 */
	public ChunkedFileWriter out;
	/**
	 * Recomputed on each writeEditChunk call; when it is true, vertices are never swapped, so they
	 * stay in the same axes as the unswapped keyframer tracks.
	 */
	private boolean animated;
	/**
	 * Keyed by identity, so two distinct but equal material objects each get their own entry.
	 * writeMaterial fills it, and writeObject reads it to name the face group.
	 */
	private final IdentityHashMap<IMaterial, String> materialNames = new IdentityHashMap<IMaterial, String>();
	/**
	 * One set holds object, material and dummy names, so none of them can repeat another; it is
	 * never cleared, so names stay taken across calls on this instance.
	 */
	private final HashSet<String> usedNames = new HashSet<String>();

	public Ds3Encoder() {
	}

	/** @return true if the model or a child model has more than one transform key. */
	public final boolean hasAnimation(Model model) {
		// Returns on the first listed model whose transform track has more than one key.
		for (Model m : com.ixledex.model.util.Utils.listModels(model))
			if (isAnimated(m.getTransforms())) return true;
		return false;
	}

	/** @return true if a mesh of the written nodes has more than one transform key. */
	public static final boolean isAnimated(Array objects) {
		// The array is the raw one returned by writeEditChunk, so each element is cast back to
		// Ds3Node.
		for (Object o : objects)
			if (isAnimated(((Ds3Node) o).mesh.getTransforms())) return true;
		return false;
	}

	private static boolean isAnimated(KeyFrame<Transform> keys) {
		// A null track, or one with a single key, counts as static.
		return keys != null && keys.size() > 1;
	}

	// -----------------------------------------------------//
	// SECTION: editor chunk
	// -----------------------------------------------------//

	/** Writes the materials and objects of the model and its children (level of detail 0).
	 * @return The written nodes, for {@link #writeKeyframeChunk(Model, Array, Chunk)}. */
	public final Array writeEditChunk(Model model, Chunk editChunk) throws IOException {
		Array<Ds3Node> nodes = new Array<Ds3Node>();
		// The root starts from an identity transform, so each base is the product of the model
		// transforms at time 0.
		collectNodes(model, new Transform(), nodes);
		animated = hasAnimation(model) || isAnimated(nodes);
		// The swap is used only when the model is static and the writer setting asks for it.
		final boolean swap = !animated && IxleDex.get().isWriter3dsSwapPosition();

		Chunk version = new Chunk(0x3D3E);
		out.beginChunk(version);
		out.writeInt(version, 3);
		out.endChunk(version);
		// Each finished child is counted into editChunk, so the caller's endChunk writes the right
		// length.
		ChunkedFileWriter.addChild(editChunk, version);

		// Materials are written before any object, so materialNames already holds their names when
		// writeObject adds face groups. A material shared between models is written once.
		for (Model m : com.ixledex.model.util.Utils.listModels(model))
			for (int i = 0; i < m.getNumMaterials(); i++)
				writeMaterial((MaterialStandard) m.getMaterial(i), editChunk);

		Chunk scale = new Chunk(0x0100);
		out.beginChunk(scale);
		out.writeFloat(scale, 1f);
		out.endChunk(scale);
		ChunkedFileWriter.addChild(editChunk, scale);

		for (Ds3Node node : nodes) {
			// The world matrix is computed once per mesh and shared by all of its geometries.
			Mat4x4 world = absolute(node, new Transform()).getMatrix(new Mat4x4());
			for (GeometryData geometry : node.mesh.getGeometries()) {
				VertexData vertices = geometry.getVertices();
				if (vertices.positions == null || vertices.positions.length > MAX_INDEX || geometry.getFaceData().getNumFaces() > MAX_INDEX) {
					Log.println("3DS: geometry of " + node.mesh + " skipped, over 65535 vertices or faces");
					// A skipped geometry gets no object name. The keyframer therefore writes no
					// node for it, and a mesh whose every geometry is skipped becomes a dummy
					// node.
					continue;
				}
				// Object names are cut to 10 characters.
				String name = uniqueName(node.mesh.name, "OBJ", 10);
				node.objects.add(name);
				writeObject(name, geometry, world, swap, editChunk);
			}
		}
		return nodes;
	}

	private void collectNodes(Model model, Transform parent, Array<Ds3Node> nodes) {
		Transform base = new Transform();
		// The base is the parent base times this model's transform at time 0, and it is shared by
		// the model's level-0 meshes and passed on to its child models.
		base.multiply(parent, valueAtZero(model.getTransforms()));
		for (Mesh mesh : model.getMeshes(0))
			collectNodes(mesh, null, base, nodes);
		for (Model child : model.getChilds())
			collectNodes(child, base, nodes);
	}

	private void collectNodes(Mesh mesh, Ds3Node parent, Transform base, Array<Ds3Node> nodes) {
		// Only a mesh directly under a model keeps the base; child meshes get null, and absolute()
		// reaches the base through their parents. Each node is added before its children, so a
		// parent always comes earlier in the list.
		Ds3Node node = new Ds3Node(mesh, parent, parent == null ? base : null);
		nodes.add(node);
		for (Mesh child : mesh.getChilds())
			collectNodes(child, node, null, nodes);
	}

	private static Transform valueAtZero(KeyFrame<Transform> keys) {
		Transform t = new Transform();
		// With no keys the identity is returned.
		if (keys != null && !keys.isEmpty()) keys.getValue(t, 0f);
		return t;
	}

	/** @return The transform of the node at time 0 in model space. */
	private static Transform absolute(Ds3Node node, Transform result) {
		// The function recurses up to the root node, so the product runs from the root's base
		// through each ancestor's time-0 local transform, then this node's own. For example, root
		// base B, root local L1 and child local L2 give B·L1·L2.
		Transform local = valueAtZero(node.mesh.getTransforms());
		if (node.parent != null)
			absolute(node.parent, result);
		else
			result.set(node.base);
		return result.multiply(result, local);
	}

	/** @return The name, shortened to maxLength and numbered when it is taken already. */
	private String uniqueName(String name, String prefix, int maxLength) {
		// A null or empty name falls back to the prefix, and spaces become underscores.
		String base = (name == null || name.isEmpty()) ? prefix : name.replace(' ', '_');
		if (base.length() > maxLength) base = base.substring(0, maxLength);
		String result = base;
		// Numbers are tried from 1 upward, trimming the base so the suffix still fits. For
		// example, "Big Tree Model" with a limit of 10 gives "Big_Tree_M", then "Big_Tree_1" if
		// that is taken, and "Big_Tree10" at n = 10.
		for (int n = 1; usedNames.contains(result); n++) {
			String suffix = Integer.toString(n);
			result = base.substring(0, Math.min(base.length(), maxLength - suffix.length())) + suffix;
		}
		usedNames.add(result);
		return result;
	}

	private void writeMaterial(MaterialStandard material, Chunk parent) throws IOException {
		// A material already written is skipped, so it is written only once.
		if (materialNames.containsKey(material)) return;
		// Material names are cut to 16 characters.
		String name = uniqueName(material.getName(), "MAT", 16);
		materialNames.put(material, name);
		SurfaceStandard surface = material.getSurfaceDefault();

		Chunk chunk = new Chunk(0xAFFF);
		out.beginChunk(chunk);
		Chunk nameChunk = new Chunk(0xA000);
		out.beginChunk(nameChunk);
		out.writeString(nameChunk, name);
		out.endChunk(nameChunk);
		ChunkedFileWriter.addChild(chunk, nameChunk);
		writeColor(0xA010, surface.ambient, chunk);
		writeColor(0xA020, surface.diffuse, chunk);
		writeColor(0xA030, surface.specular, chunk);
		// the reader takes shininess = 2^(percent * 100 / 8)
		float shininess = Math.max(1f, surface.getShininess());
		// For example, a shininess of 16 gives 8·4/100 = 0.32, and the reader's 2^(0.32·100/8)
		// gives back 16. Values below 1 are clamped to 1, which gives 0.
		writePercentage(0xA040, (float) (8.0 * Math.log(shininess) / Math.log(2) / 100.0), chunk);
		writePercentage(0xA050, surface.getTransparency(), chunk);
		for (Map map : surface.getMapList()) {
			int id = mapChunkId(map.type);
			// Map types with no chunk id (0) and maps without a texture name write nothing.
			if (id != 0 && map.getTextureName() != null) writeMap(id, map, chunk);
		}
		out.endChunk(chunk);
		ChunkedFileWriter.addChild(parent, chunk);
	}

	private static int mapChunkId(Map.MapType type) {
		switch (type) {
			case Diffuse: return 0xA200;
			case Diffuse2: return 0xA33A;
			case Specular: return 0xA204;
			case Opacity: return 0xA210;
			case Reflect: return 0xA220;
			case Height: return 0xA230;
			default: return 0;
		}
	}

	private void writeColor(int id, Color3 color, Chunk parent) throws IOException {
		Chunk chunk = new Chunk(id);
		out.beginChunk(chunk);
		Chunk rgb = new Chunk(0x0011);
		out.beginChunk(rgb);
		out.writeByte(rgb, toByte(color.r));
		out.writeByte(rgb, toByte(color.g));
		out.writeByte(rgb, toByte(color.b));
		out.endChunk(rgb);
		ChunkedFileWriter.addChild(chunk, rgb);
		out.endChunk(chunk);
		ChunkedFileWriter.addChild(parent, chunk);
	}

	private static int toByte(float value) {
		// The value is clamped to [0, 1] and then rounded, so 0.5 becomes round(127.5) = 128 and
		// 1.2 becomes 255.
		return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
	}

	private void writePercentage(int id, float value, Chunk parent) throws IOException {
		Chunk chunk = new Chunk(id);
		out.beginChunk(chunk);
		Chunk percent = new Chunk(0x0031);
		out.beginChunk(percent);
		// Percentages are written as a float subchunk inside the outer chunk.
		out.writeFloat(percent, value);
		out.endChunk(percent);
		ChunkedFileWriter.addChild(chunk, percent);
		out.endChunk(chunk);
		ChunkedFileWriter.addChild(parent, chunk);
	}

	private void writeMap(int id, Map map, Chunk parent) throws IOException {
		Chunk chunk = new Chunk(id);
		out.beginChunk(chunk);
		Chunk file = new Chunk(0xA300);
		out.beginChunk(file);
		// The name returned by Stream.getName for the texture path is written, not the path string
		// itself.
		out.writeString(file, new Stream(map.getTextureName()).getName());
		out.endChunk(file);
		ChunkedFileWriter.addChild(chunk, file);
		// Tiling is written as its reciprocal, so a uTile of 2 writes 0.5; a tile of 0 writes 1 so
		// that nothing is divided by zero.
		writeFloatChunk(0xA356, map.uTile == 0 ? 1f : 1f / map.uTile, chunk);
		writeFloatChunk(0xA354, map.vTile == 0 ? 1f : 1f / map.vTile, chunk);
		writeFloatChunk(0xA358, map.uOffset, chunk);
		writeFloatChunk(0xA35A, map.vOffset, chunk);
		out.endChunk(chunk);
		ChunkedFileWriter.addChild(parent, chunk);
	}

	private void writeFloatChunk(int id, float value, Chunk parent) throws IOException {
		Chunk chunk = new Chunk(id);
		out.beginChunk(chunk);
		out.writeFloat(chunk, value);
		out.endChunk(chunk);
		ChunkedFileWriter.addChild(parent, chunk);
	}

	private void writeObject(String name, GeometryData geometry, Mat4x4 world, boolean swap, Chunk parent) throws IOException {
		VertexData vertices = geometry.getVertices();
		Chunk object = new Chunk(0x4000);
		// Chunks nest as follows: the object holds the name and the mesh; the mesh holds the
		// points, the uvs, the matrix and the faces; the faces hold the group and the smoothing
		// chunks.
		out.beginChunk(object);
		out.writeString(object, name);
		Chunk mesh = new Chunk(0x4100);
		out.beginChunk(mesh);

		Chunk points = new Chunk(0x4110);
		out.beginChunk(points);
		out.writeShort(points, vertices.positions.length);
		Vec3 v = new Vec3();
		for (int i = 0; i < vertices.positions.length; i++) {
			// Positions are transformed into model space at time 0, which is the same matrix that
			// is written below as the local matrix.
			world.multiply(v, vertices.positions.get(i, v));
			// inverse of the reader's swap (x, y, z) -> (x, z, -y)
			if (swap) v.set(v.x, -v.z, v.y);
			out.writeFloat(points, v.x);
			out.writeFloat(points, v.y);
			out.writeFloat(points, v.z);
		}
		out.endChunk(points);
		ChunkedFileWriter.addChild(mesh, points);

		if (vertices.texCoords != null) {
			Chunk uvs = new Chunk(0x4140);
			out.beginChunk(uvs);
			// The count is the number of coordinates, and the loop writes two floats for each,
			// taken from the raw u,v pairs.
			out.writeShort(uvs, vertices.texCoords.length);
			float[] raw = vertices.texCoords.raw();
			for (int i = 0; i < vertices.texCoords.length * 2; i++)
				out.writeFloat(uvs, raw[i]);
			out.endChunk(uvs);
			ChunkedFileWriter.addChild(mesh, uvs);
		}

		Chunk matrix = new Chunk(0x4160);
		out.beginChunk(matrix);
		// There are 12 floats: the first three rows of each of the four columns, read as m[row +
		// column·4].
		for (int column = 0; column < 4; column++)
			for (int row = 0; row < 3; row++)
				out.writeFloat(matrix, world.m[row + column * 4]);
		out.endChunk(matrix);
		ChunkedFileWriter.addChild(mesh, matrix);

		int numFaces = geometry.getFaceData().getNumFaces();
		// Faces are read as three consecutive indices each.
		int[] indices = geometry.getFaceData().faces.raw();
		Chunk faces = new Chunk(0x4120);
		out.beginChunk(faces);
		out.writeShort(faces, numFaces);
		for (int f = 0; f < numFaces; f++) {
			out.writeShort(faces, indices[f * 3]);
			out.writeShort(faces, indices[f * 3 + 1]);
			out.writeShort(faces, indices[f * 3 + 2]);
			out.writeShort(faces, 7); // all three edges visible
		}
		IMaterial material = geometry.getMaterial();
		String materialName = material == null ? null : materialNames.get(material);
		// A face group is written only for a material that writeMaterial named, and it lists every
		// face 0 to numFaces-1.
		if (materialName != null) {
			Chunk group = new Chunk(0x4130);
			out.beginChunk(group);
			out.writeString(group, materialName);
			out.writeShort(group, numFaces);
			for (int f = 0; f < numFaces; f++)
				out.writeShort(group, f);
			out.endChunk(group);
			ChunkedFileWriter.addChild(faces, group);
		}
		Chunk smoothing = new Chunk(0x4150);
		out.beginChunk(smoothing);
		for (int f = 0; f < numFaces; f++)
			out.writeInt(smoothing, 1);
		out.endChunk(smoothing);
		ChunkedFileWriter.addChild(faces, smoothing);
		out.endChunk(faces);
		// The group and smoothing sizes were added to faces before it ended, so its length
		// includes them.
		ChunkedFileWriter.addChild(mesh, faces);

		out.endChunk(mesh);
		ChunkedFileWriter.addChild(object, mesh);
		out.endChunk(object);
		ChunkedFileWriter.addChild(parent, object);
	}

	// -----------------------------------------------------//
	// SECTION: keyframer chunk
	// -----------------------------------------------------//

	/** Writes one node per written object (and a dummy node per mesh without geometry), with the transform keys of its mesh. */
	public final void writeKeyframeChunk(Model model, Array objects, Chunk keyframeChunk) throws IOException {
		@SuppressWarnings("unchecked")
		Array<Ds3Node> nodes = objects;
		Chunk header = new Chunk(0xB00A);
		out.beginChunk(header);
		out.writeShort(header, 5);
		out.writeString(header, "MAXSCENE");
		out.writeInt(header, 100);
		out.endChunk(header);
		ChunkedFileWriter.addChild(keyframeChunk, header);

		float end = 0;
		for (Ds3Node node : nodes)
			if (node.mesh.getTransforms() != null) end = Math.max(end, node.mesh.getTransforms().getEndTime());
		Chunk frames = new Chunk(0xB008);
		out.beginChunk(frames);
		out.writeInt(frames, 0);
		// The end is converted to frames; an end time of 2.5 gives 40 frames.
		out.writeInt(frames, Math.round(end * FRAMES_PER_UNIT));
		out.endChunk(frames);
		ChunkedFileWriter.addChild(keyframeChunk, frames);

		int nextId = 0;
		// All ids are given out before any node is written, because a child's header writes
		// parent.id. For example, A with two objects, B with none and C with one get the ids 0–1,
		// 2 and 3.
		for (Ds3Node node : nodes) {
			node.id = nextId;
			if (node.objects.isEmpty()) {
				node.dummyName = uniqueName(node.mesh.name, "DUMMY", 10);
				nextId++;
			} else {
				nextId += node.objects.size();
			}
		}
		for (Ds3Node node : nodes) {
			if (node.objects.isEmpty())
				writeNode(node, "$$$DUMMY", node.id, keyframeChunk);
			else
				for (int i = 0; i < node.objects.size(); i++)
					writeNode(node, node.objects.get(i), node.id + i, keyframeChunk);
		}
	}

	private void writeNode(Ds3Node node, String name, int id, Chunk parent) throws IOException {
		Chunk chunk = new Chunk(0xB002);
		out.beginChunk(chunk);

		Chunk nodeId = new Chunk(0xB030);
		out.beginChunk(nodeId);
		out.writeShort(nodeId, id);
		out.endChunk(nodeId);
		ChunkedFileWriter.addChild(chunk, nodeId);

		Chunk header = new Chunk(0xB010);
		out.beginChunk(header);
		out.writeString(header, name);
		out.writeShort(header, 0);
		out.writeShort(header, 0);
		// 0xFFFF marks a node with no parent; children of a mesh with several objects point at its
		// first id.
		out.writeShort(header, node.parent == null ? 0xFFFF : node.parent.id);
		out.endChunk(header);
		ChunkedFileWriter.addChild(chunk, header);

		if (node.dummyName != null) {
			Chunk instance = new Chunk(0xB011);
			out.beginChunk(instance);
			out.writeString(instance, node.dummyName);
			out.endChunk(instance);
			ChunkedFileWriter.addChild(chunk, instance);
		}

		KeyFrame<Transform> keys = node.mesh.getTransforms();
		// With no keys, one identity key at frame 0 is written.
		int numKeys = keys == null || keys.isEmpty() ? 1 : keys.size();
		Transform[] values = new Transform[numKeys];
		int[] frameOfKey = new int[numKeys];
		for (int k = 0; k < numKeys; k++) {
			Transform local = (keys == null || keys.isEmpty()) ? new Transform() : keys.getValueAt(k);
			// Root meshes fold the model base into every key; child meshes keep their local
			// values.
			values[k] = node.base == null ? local : new Transform().multiply(node.base, local);
			// Times become frames by rounding time·16, so 0.7 becomes frame 11.
			frameOfKey[k] = (keys == null || keys.isEmpty()) ? 0 : Math.round(keys.getTimeAt(k) * FRAMES_PER_UNIT);
		}

		Vec3 v = new Vec3();
		Chunk position = beginTrack(0xB020, numKeys);
		for (int k = 0; k < numKeys; k++) {
			writeKeyHeader(position, frameOfKey[k]);
			values[k].getPosition(v);
			writeVec3(position, v);
		}
		endTrack(position, chunk);

		Chunk rotation = beginTrack(0xB021, numKeys);
		Quat previous = null;
		for (int k = 0; k < numKeys; k++) {
			Quat q = values[k].getRotation(new Quat());
			// each key turns on from the previous one: q = delta * previous
			Quat delta = q.clone();
			if (previous != null) {
				Quat inverse = previous.clone();
				inverse.invert();
				delta.multiply(q, inverse);
			}
			// getAxisAngle puts the axis in v and returns the angle; the first key's delta is its
			// whole rotation.
			float angle = delta.getAxisAngle(v);
			writeKeyHeader(rotation, frameOfKey[k]);
			// The angle is written negated, followed by the axis.
			out.writeFloat(rotation, -angle);
			writeVec3(rotation, v);
			previous = q;
		}
		endTrack(rotation, chunk);

		Chunk scale = beginTrack(0xB022, numKeys);
		for (int k = 0; k < numKeys; k++) {
			writeKeyHeader(scale, frameOfKey[k]);
			values[k].getScale(v);
			writeVec3(scale, v);
		}
		endTrack(scale, chunk);

		out.endChunk(chunk);
		ChunkedFileWriter.addChild(parent, chunk);
	}

	private Chunk beginTrack(int id, int numKeys) throws IOException {
		Chunk track = new Chunk(id);
		out.beginChunk(track);
		// Each track header is five zero shorts followed by the key count as an int.
		for (int i = 0; i < 5; i++)
			out.writeShort(track, 0);
		out.writeInt(track, numKeys);
		return track;
	}

	private void endTrack(Chunk track, Chunk parent) throws IOException {
		out.endChunk(track);
		ChunkedFileWriter.addChild(parent, track);
	}

	private void writeKeyHeader(Chunk track, int frame) throws IOException {
		// Each key header is its frame as an int and a zero short.
		out.writeInt(track, frame);
		out.writeShort(track, 0);
	}

	private void writeVec3(Chunk chunk, Vec3 v) throws IOException {
		out.writeFloat(chunk, v.x);
		out.writeFloat(chunk, v.y);
		out.writeFloat(chunk, v.z);
	}
}
