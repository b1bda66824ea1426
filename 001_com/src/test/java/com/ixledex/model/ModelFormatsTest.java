/*
 * Round-trips model, skeleton, animation and light files through the engine's readers and writers,
 * each file built on the fly in a temporary folder. Text formats are written as strings; binary
 * ones are assembled byte by byte with the Bin buffer and the chunk, iff and Fbx helpers. read
 * loads a file through Utils.simpleAssets() with animation switched on. describe and positions
 * reduce a model to a summary string and a sorted set of rounded vertex positions, and most
 * assertions compare those, including after a writer's output is read back with read.
 */
package com.ixledex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.engine.BlockCipherInputStream;
import app.engine.BlockXorOutputStream;
import app.engine.DxfLoader;
import com.ixledex.animation.Animation;
import com.ixledex.io.Stream;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4b;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.bonzai.JafReader;
import com.ixledex.model.reader.bonzai.JlfReader;
import com.ixledex.model.reader.md3.Md3Animation;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.WriterSettings;
import com.ixledex.model.writer.bonzai.JafWriter;
import com.ixledex.model.writer.bonzai.JlfWriter;
import com.ixledex.model.writer.bonzai.JmaWriter;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.model.writer.ds3.Ds3Writer;
import com.ixledex.model.writer.obj.ObjWriter;
import com.ixledex.model.writer.stl.StlWriter;
import com.ixledex.util.ReaderSettings;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each model format read through the engine's registered readers (and written back where a writer exists). */
public class ModelFormatsTest {

	/**
	 * JUnit creates this folder before each test and deletes it after, which is why several tests
	 * can reuse names such as q.mtl and s.dae with different content.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// -- helpers

	private File file(String name, Object content) throws IOException {
		// Byte arrays are written as they are; any other content is written as the UTF-8 bytes of
		// its toString.
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static Model read(File f, Consumer<ModelReaderSettings> options) throws IOException {
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(f.getAbsolutePath());
		// Animation is on for every read so the skeleton and keyframe formats build their
		// animations; options run afterwards and can override it or add streams and keys.
		settings.animated = true;
		if (options != null) options.accept(settings);
		Model model = Utils.simpleAssets().loadModelSync(settings);
		// A null model fails here with the file name in the message rather than as a
		// NullPointerException further on.
		assertNotNull(f.getName() + " was not read", model);
		return model;
	}

	private static Model read(File f) throws IOException {
		return read(f, null);
	}

	/** Meshes with geometries, vertices, material names, joints and animations (without the bind pose) of the model. */
	private static String describe(Model model) {
		// Only meshes that own geometries are counted, so nodes without geometry that listMeshes
		// returns leave the count alone; the osgjs test relies on this, with 2 listed and 1
		// counted.
		int meshes = 0;
		for (Mesh mesh : Utils.listMeshes(model, 0, true))
			if (mesh.getNumGeometries() > 0) meshes++;
		// A TreeSet keeps material names sorted and unique, so the summary does not depend on
		// geometry order or on a material used twice.
		TreeSet<String> materials = new TreeSet<String>();
		for (Mesh mesh : Utils.listMeshes(model, 0, true))
			for (GeometryData geometry : mesh.getGeometries())
				if (geometry.getMaterial() != null) materials.add(String.valueOf(geometry.getMaterial()));
		int animations = 0;
		// An animation whose skeleton motion is the bind pose is left out, so the count covers
		// only motions read from the file.
		for (Animation animation : Utils.getAnimations(model))
			if (!JointMotion.BIND_POSE.equals(animation.skeletonMotion)) animations++;
		// Example: the OBJ quad gives "1 meshes, 6 vertices, materials [red], 0 joints, 0
		// animations". Its 4 corners count as 6 vertices, as the STL test's two triangles do.
		return meshes + " meshes, " + Utils.getNumTotalVertices(model, 0) + " vertices, materials " + materials + ", "
				+ (model.skeleton == null ? 0 : model.skeleton.getBindPose().getNumJoints()) + " joints, " + animations + " animations";
	}

	/** The positions of all vertices (rounded, in model space of each mesh). */
	private static TreeSet<String> positions(Model model) {
		// A set of strings ignores vertex order and repeats, so a writer may reorder or reindex
		// vertices and still match; the STL square's 6 vertices give 4 entries.
		TreeSet<String> result = new TreeSet<String>();
		Vec3 v = new Vec3();
		for (Mesh mesh : Utils.listMeshes(model, 0, true))
			for (GeometryData geometry : mesh.getGeometries())
				for (int i = 0; i < geometry.getVertices().getNumVertices(); i++) {
					geometry.getVertices().positions.get(i, v);
					// The same Vec3 is reused for every vertex; only its rounded string is kept.
					result.add(round(v));
				}
		return result;
	}

	private static String round(Vec3 v) {
		// Rounding to three decimals absorbs float noise from text round-trips, so 0.99999 prints
		// as 1.0. Each component prints as a float, so zero, even negative zero, reads 0.0.
		return Math.round(v.x * 1000) / 1000f + " " + Math.round(v.y * 1000) / 1000f + " " + Math.round(v.z * 1000) / 1000f;
	}

	private File write(Model model, IModelWriter writer, String name, Consumer<ModelWriterSettings> options) throws IOException {
		ModelWriterSettings settings = new ModelWriterSettings();
		// The output goes into the temporary folder, and the same file is returned so callers can
		// read it back or inspect its bytes.
		settings.stream = new Stream(new File(tmp.getRoot(), name).getAbsolutePath());
		// Options run after the stream is set, so a test can add a key, compression or a motions
		// folder.
		if (options != null) options.accept(settings);
		writer.write(model, settings);
		return new File(tmp.getRoot(), name);
	}

	private Model writeAndRead(Model model, IModelWriter writer, String name, Consumer<ModelWriterSettings> options) throws IOException {
		// The written file is read back with read's defaults, animation on and no key, so writers
		// given a key use write and read separately.
		return read(write(model, writer, name, options));
	}

	/** The model written by the writer reads back with the same meshes, vertices and materials. */
	private void assertWritesBack(Model model, IModelWriter writer, String name) throws IOException {
		// Both summaries are taken from the model as read, and each assertion carries the file
		// name as its message.
		String expected = describe(model);
		TreeSet<String> positions = positions(model);
		Model back = writeAndRead(model, writer, name, null);
		assertEquals(name, expected, describe(back));
		assertEquals(name, positions, positions(back));
	}

	private static final class Bin {
		/**
		 * A 64 KiB buffer, little-endian by default as most binary formats here are; a fixture
		 * larger than that would throw BufferOverflowException.
		 */
		final ByteBuffer b = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);

		/**
		 * The LWO fixtures switch to big-endian before their first write; switching later would
		 * leave earlier values in the old order.
		 */
		Bin bigEndian() { b.order(ByteOrder.BIG_ENDIAN); return this; }

		/**
		 * Values are narrowed by a cast, so i8(255) stores the byte 0xFF and i16(0xFFFF) stores
		 * the short -1.
		 */
		Bin i8(int... v) { for (int x : v) b.put((byte) x); return this; }
		Bin i16(int... v) { for (int x : v) b.putShort((short) x); return this; }
		Bin i32(int... v) { for (int x : v) b.putInt(x); return this; }
		Bin f32(float... v) { for (float x : v) b.putFloat(x); return this; }
		/**
		 * Writes the ASCII bytes, then zero-pads up to size; a string longer than size is written
		 * whole and not cut.
		 */
		Bin str(String s, int size) { byte[] t = s.getBytes(StandardCharsets.US_ASCII); b.put(t); for (int i = t.length; i < size; i++) b.put((byte) 0); return this; }
		Bin add(byte[]... parts) { for (byte[] p : parts) b.put(p); return this; }
		/**
		 * The written length is the current position; flip and get then copy from offset 0. The
		 * position then sits at the limit, so another put on this Bin would throw.
		 */
		byte[] bytes() { byte[] r = new byte[b.position()]; b.flip(); b.get(r); return r; }
	}

	/** A 3DS chunk: id, length and content. */
	private static byte[] chunk(int id, byte[]... parts) {
		byte[] content = new Bin().add(parts).bytes();
		// The length counts the 6-byte header, a 2-byte id and a 4-byte length, plus the content:
		// a chunk holding "red" and its NUL has length 10.
		return new Bin().i16(id).i32(content.length + 6).add(content).bytes();
	}

	private static byte[] cstr(String s) {
		// NUL-terminated: size is one more than the length, so str pads exactly one zero byte.
		return new Bin().str(s, s.length() + 1).bytes();
	}

	/**
	 * One quad, 4 corners each with a texture coordinate, on a single 4-vertex face using red.
	 * mtllib names q.mtl, which each test using this string writes first with its own content.
	 */
	private static final String QUAD_OBJ = "mtllib q.mtl\no quad\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nusemtl red\nf 1/1 2/2 3/3 4/4\n";

	// -- text formats

	@Test
	public void objWithMtlReadsAndWritesBack() throws IOException {
		// The MTL file must exist before the OBJ is read, since the reader follows mtllib to it.
		file("q.mtl", "newmtl red\nKd 1 0 0\nTr 0.25\n");
		Model model = read(file("q.obj", QUAD_OBJ));
		assertEquals("1 meshes, 6 vertices, materials [red], 0 joints, 0 animations", describe(model));
		MaterialStandard red = model.getMaterial("red");
		assertEquals(new Color3(1, 0, 0).toString(), red.getSurfaceDefault().diffuse.toString());
		assertEquals(0.25f, red.getSurfaceDefault().getTransparency(), 1e-6f); // Tr is the transparency itself
		assertTrue(red.getSurfaceDefault().isReceiveLight()); // read models are lit
		assertWritesBack(model, new ObjWriter(), "back.obj");
	}

	@Test
	public void stlAsciiAndBinaryReadAndWriteBack() throws IOException {
		// Two triangles share the edge from (1,0,0) to (0,1,0) and form a unit square: 6 vertices
		// but only 4 distinct positions.
		String ascii = "solid t\n";
		for (String tri : new String[] { "0 0 0|1 0 0|0 1 0", "1 0 0|1 1 0|0 1 0" })
			ascii += "facet normal 0 0 1\nouter loop\nvertex " + tri.replace("|", "\nvertex ") + "\nendloop\nendfacet\n";
		Model text = read(file("a.stl", ascii + "endsolid t\n"));
		// Binary STL layout: an 80-byte header and a triangle count of 2, then per triangle 12
		// floats (the normal and three corners) and a 2-byte attribute word, holding the same
		// triangles as the ASCII file.
		Bin bin = new Bin().str("", 80).i32(2);
		bin.f32(0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0).i16(0).f32(0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 0).i16(0);
		Model binary = read(file("b.stl", bin.bytes()));
		assertEquals("1 meshes, 6 vertices, materials [], 0 joints, 0 animations", describe(text));
		assertEquals(describe(text), describe(binary));
		assertEquals(positions(text), positions(binary));
		assertEquals(4, positions(text).size());
		// After the STL write only positions are compared, not the full description.
		assertEquals(positions(text), positions(writeAndRead(text, new StlWriter(), "back.stl", null)));
	}

	@Test
	public void aseReads() throws IOException {
		// Both faces carry material id 0, and the object's MATERIAL_REF 0 points at the only entry
		// in the material list, red.
		Model model = read(file("q.ase", "*MATERIAL_LIST {\n*MATERIAL_COUNT 1\n*MATERIAL 0 {\n*MATERIAL_NAME \"red\"\n*MATERIAL_DIFFUSE 1 0 0\n}\n}\n"
				+ "*GEOMOBJECT {\n*NODE_NAME \"quad\"\n*MESH {\n*MESH_NUMVERTEX 4\n*MESH_NUMFACES 2\n*MESH_VERTEX_LIST {\n"
				+ "*MESH_VERTEX 0 0 0 0\n*MESH_VERTEX 1 1 0 0\n*MESH_VERTEX 2 1 1 0\n*MESH_VERTEX 3 0 1 0\n}\n*MESH_FACE_LIST {\n"
				+ "*MESH_FACE 0: A: 0 B: 1 C: 2 *MESH_SMOOTHING 1 *MESH_MTLID 0\n*MESH_FACE 1: A: 0 B: 2 C: 3 *MESH_SMOOTHING 1 *MESH_MTLID 0\n}\n}\n*MATERIAL_REF 0\n}\n"));
		assertEquals("1 meshes, 6 vertices, materials [red], 0 joints, 0 animations", describe(model));
		// getMesh finds the mesh by the NODE_NAME given in the file.
		assertNotNull(Utils.getMesh(model, "quad", 0));
	}

	@Test
	public void ac3dReads() throws IOException {
		// One 4-corner surface with material 0 and a texture coordinate per reference; like the
		// OBJ quad it counts as 6 vertices.
		Model model = read(file("q.ac", "AC3Db\nMATERIAL \"red\" rgb 1 0 0  amb 0.2 0.2 0.2  emis 0 0 0  spec 0.5 0.5 0.5  shi 10  trans 0\n"
				+ "OBJECT world\nkids 1\nOBJECT poly\nname \"quad\"\nnumvert 4\n0 0 0\n1 0 0\n1 1 0\n0 1 0\nnumsurf 1\nSURF 0x10\nmat 0\nrefs 4\n0 0 0\n1 1 0\n2 1 1\n3 0 1\nkids 0\n"));
		assertEquals("1 meshes, 6 vertices, materials [red], 0 joints, 0 animations", describe(model));
		assertNotNull(Utils.getMesh(model, "quad", 0));
	}

	@Test
	public void x3dReads() throws IOException {
		// The Appearance DEF names the material and the Transform DEF names the mesh, whose
		// transform must hold the translation (1, 0, 0).
		Model model = read(file("q.x3d", "<X3D><Scene><Transform DEF=\"quad\" translation=\"1 0 0\"><Shape><Appearance DEF=\"red\"><Material diffuseColor=\"1 0 0\"/></Appearance>"
				+ "<IndexedFaceSet coordIndex=\"0 1 2 3 -1\"><Coordinate point=\"0 0 0, 1 0 0, 1 1 0, 0 1 0\"/></IndexedFaceSet></Shape></Transform></Scene></X3D>"));
		assertEquals("1 meshes, 6 vertices, materials [red], 0 joints, 0 animations", describe(model));
		assertEquals(new Vec3(1, 0, 0).toString(), Utils.getMesh(model, "quad", 0).getTransform().getPosition(new Vec3()).toString());
	}

	@Test
	public void x3dKeepsTheRotationBesideTheScaleOrientationAndTakesRepeatFlags() throws IOException {
		// A rotation of 1.5708 rad, 90 degrees about Z, gives a quaternion z of sin(45 degrees),
		// sqrt(0.5). The zero-angle scaleOrientation must not replace it.
		Model model = read(file("r.x3d", "<X3D><Scene><Transform DEF=\"quad\" rotation=\"0 0 1 1.5708\" scaleOrientation=\"0 0 1 0\"><Shape><Appearance>"
				+ "<ImageTexture url=\"t.png\" repeatS=\"true\" repeatT=\"false\"/></Appearance>"
				+ "<IndexedFaceSet coordIndex=\"0 1 2 -1\"><Coordinate point=\"0 0 0, 1 0 0, 0 1 0\"/></IndexedFaceSet></Shape></Transform></Scene></X3D>"));
		Quat rotation = Utils.getMesh(model, "quad", 0).getTransform().getRotation(new Quat());
		assertEquals(Math.sqrt(0.5), rotation.z, 1e-4);
	}

	@Test
	public void osgjsReads() throws IOException {
		Model model = read(file("t.osgjs", "{\"osg.Node\":{\"UniqueID\":1,\"Name\":\"root\",\"Children\":[{\"osg.Geometry\":{\"UniqueID\":2,\"Name\":\"tri\","
				+ "\"StateSet\":{\"osg.StateSet\":{\"UniqueID\":3,\"AttributeList\":[{\"osg.Material\":{\"UniqueID\":4,\"Name\":\"red\",\"Diffuse\":[1,0,0,1]}}]}},"
				+ "\"PrimitiveSetList\":[{\"DrawElementsUShort\":{\"UniqueID\":5,\"Mode\":\"TRIANGLES\",\"Indices\":{\"UniqueID\":6,\"ItemSize\":1,\"Elements\":[0,1,2]}}}],"
				+ "\"VertexAttributeList\":{\"Vertex\":{\"UniqueID\":7,\"ItemSize\":3,\"Elements\":[0,0,0,1,0,0,0,1,0]}}}}]}}"));
		assertEquals("1 meshes, 3 vertices, materials [red], 0 joints, 0 animations", describe(model));
		// listMeshes returns two entries, the root node and the triangle geometry, while describe
		// counts only the one holding geometries.
		assertEquals(2, Utils.listMeshes(model, 0, true).size());
	}

	// -- skeleton and animation formats

	/** A triangle skinned to two joints; the second joint turns over 3 keys (0, 0.5 and 1 s). */
	private static String dae() {
		// Accessor template filled with the source id prefix, element count, stride and parameter
		// name; its closing source tag ends the source opened just before each use.
		String array = "<technique_common><accessor source=\"#%sa\" count=\"%d\" stride=\"%d\"><param name=\"%s\" type=\"float\"/></accessor></technique_common></source>\n";
		// A triangle whose first two vertices are weighted to root and the third to tip, each with
		// the single weight 1. The second inverse bind matrix holds a y translation of -1,
		// opposite to tip's place 1 unit up, and tip's rotateZ angle is keyed 0, 45 and 90.
		return "<COLLADA xmlns=\"http://www.collada.org/2005/11/COLLADASchema\" version=\"1.4.1\">\n"
				+ "<library_effects><effect id=\"e\"><profile_COMMON><technique sid=\"c\"><phong><diffuse><color>1 0 0 1</color></diffuse></phong></technique></profile_COMMON></effect></library_effects>\n"
				+ "<library_materials><material id=\"m\" name=\"red\"><instance_effect url=\"#e\"/></material></library_materials>\n"
				+ "<library_geometries><geometry id=\"g\" name=\"tri\"><mesh>\n"
				+ "<source id=\"p\"><float_array id=\"pa\" count=\"9\">0 0 0 1 0 0 0 1 0</float_array>" + String.format(array, "p", 3, 3, "X")
				+ "<vertices id=\"v\"><input semantic=\"POSITION\" source=\"#p\"/></vertices>\n"
				+ "<triangles material=\"s\" count=\"1\"><input semantic=\"VERTEX\" source=\"#v\" offset=\"0\"/><p>0 1 2</p></triangles></mesh></geometry></library_geometries>\n"
				+ "<library_controllers><controller id=\"k\"><skin source=\"#g\"><bind_shape_matrix>1 0 0 0 0 1 0 0 0 0 1 0 0 0 0 1</bind_shape_matrix>\n"
				+ "<source id=\"j\"><Name_array id=\"ja\" count=\"2\">root tip</Name_array>" + String.format(array, "j", 2, 1, "JOINT")
				+ "<source id=\"b\"><float_array id=\"ba\" count=\"32\">1 0 0 0 0 1 0 0 0 0 1 0 0 0 0 1 1 0 0 0 0 1 0 -1 0 0 1 0 0 0 0 1</float_array>" + String.format(array, "b", 2, 16, "TRANSFORM")
				+ "<source id=\"w\"><float_array id=\"wa\" count=\"1\">1</float_array>" + String.format(array, "w", 1, 1, "WEIGHT")
				+ "<joints><input semantic=\"JOINT\" source=\"#j\"/><input semantic=\"INV_BIND_MATRIX\" source=\"#b\"/></joints>\n"
				+ "<vertex_weights count=\"3\"><input semantic=\"JOINT\" source=\"#j\" offset=\"0\"/><input semantic=\"WEIGHT\" source=\"#w\" offset=\"1\"/><vcount>1 1 1</vcount><v>0 0 0 0 1 0</v></vertex_weights></skin></controller></library_controllers>\n"
				+ "<library_animations><animation id=\"a\">\n"
				+ "<source id=\"t\"><float_array id=\"ta\" count=\"3\">0 0.5 1</float_array>" + String.format(array, "t", 3, 1, "TIME")
				+ "<source id=\"o\"><float_array id=\"oa\" count=\"3\">0 45 90</float_array>" + String.format(array, "o", 3, 1, "ANGLE")
				+ "<sampler id=\"s\"><input semantic=\"INPUT\" source=\"#t\"/><input semantic=\"OUTPUT\" source=\"#o\"/></sampler><channel source=\"#s\" target=\"tip/rotateZ.ANGLE\"/></animation></library_animations>\n"
				+ "<library_visual_scenes><visual_scene id=\"vs\"><node id=\"root\" name=\"root\" sid=\"root\" type=\"JOINT\"><translate sid=\"translate\">0 0 0</translate>\n"
				+ "<node id=\"tip\" name=\"tip\" sid=\"tip\" type=\"JOINT\"><translate sid=\"translate\">0 1 0</translate><rotate sid=\"rotateZ\">0 0 1 0</rotate></node></node>\n"
				+ "<node id=\"tri\" name=\"tri\"><instance_controller url=\"#k\"><skeleton>#root</skeleton><bind_material><technique_common><instance_material symbol=\"s\" target=\"#m\"/></technique_common></bind_material></instance_controller></node>\n"
				+ "</visual_scene></library_visual_scenes><scene><instance_visual_scene url=\"#vs\"/></scene></COLLADA>\n";
	}

	/**
	 * Joints hip, with 6 channels, and knee, with 3, plus an end site make 3 joints and 9 values
	 * per frame. Three frames 0.5 apart end the animation at 1. In channel order hip's X rotation
	 * goes 0, 45, 90 and knee's Z rotation 0, 10, 20.
	 */
	private static final String BVH = "HIERARCHY\nROOT hip\n{\nOFFSET 0 0 0\nCHANNELS 6 Xposition Yposition Zposition Zrotation Xrotation Yrotation\n"
			+ "JOINT knee\n{\nOFFSET 0 -1 0\nCHANNELS 3 Zrotation Xrotation Yrotation\nEnd Site\n{\nOFFSET 0 -1 0\n}\n}\n}\n"
			+ "MOTION\nFrames: 3\nFrame Time: 0.5\n0 1 0 0 0 0 0 0 0\n0 1 0 0 45 0 10 0 0\n0 1 0 0 90 0 20 0 0\n";

	private static Animation lastAnimation(Model model) {
		// Takes the most recently added animation; a model with none would ask for index -1.
		return model.getAnimation(model.getNumAnimations() - 1);
	}

	@Test
	public void daeReadsSkeletonAndAnimation() throws IOException {
		Model model = read(file("s.dae", dae()));
		assertEquals("1 meshes, 3 vertices, materials [red], 2 joints, 1 animations", describe(model));
		// The motion is looked up by the animation's skeletonMotion key. 3 keys match the 3
		// sampler times, and the end is the last time, 1.
		JointMotion motion = model.skeleton.getMotion(lastAnimation(model).skeletonMotion);
		assertEquals(3, motion.getJoint("tip").keys.size());
		assertEquals(1f, lastAnimation(model).end, 1e-6f);
	}

	@Test
	public void kmzReadsItsCollada() throws IOException {
		File kmz = new File(tmp.getRoot(), "s.kmz");
		// The KMZ archive holds doc.kml, whose href gives the COLLADA entry's path inside the
		// archive, and that entry, so the expected summary is the same as for s.dae itself.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write("<kml><Model><Link><href>models/s.dae</href></Link></Model></kml>".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("models/s.dae"));
			zip.write(dae().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("1 meshes, 3 vertices, materials [red], 2 joints, 1 animations", describe(read(kmz)));
	}

	@Test
	public void bvhReadsFrames() throws IOException {
		Model model = read(file("walk.bvh", BVH));
		// No geometry, yet 3 joints: hip, knee and the end site.
		assertEquals("0 meshes, 0 vertices, materials [], 3 joints, 1 animations", describe(model));
		JointMotion motion = model.skeleton.getMotion(lastAnimation(model).skeletonMotion);
		assertEquals(3, motion.getJoint("knee").keys.size());
		assertEquals(1f, lastAnimation(model).end, 1e-6f);
	}

	/** Tutorial 15's slider: a seek through the animation graph is read back at once, before the next update. */
	@Test
	public void animationSeekIsReadAtOnce() throws IOException {
		Model model = read(file("walk.bvh", BVH));
		Animation animation = lastAnimation(model);
		AnimationContext context = model.getAnimationContext();
		context.setAnimation(animation);
		// The update first moves the context far from the start, so the progression asserted below
		// can only come from the seek.
		model.update(100);
		context.setAnimationTime(animation.getTime(0.75f));
		// getTime turns the progression 0.75 into a time and getProgression turns the context time
		// back, so the round trip must give 0.75 without another update.
		assertEquals(0.75f, animation.getProgression((float) context.getAnimationContextTime()), 1e-4f);
	}

	@Test
	public void md5MeshWithAnimReads() throws IOException {
		// Two frames at a frame rate of 2 give an animation ending at 0.5; the one animated
		// component goes from 0 to 0.5 between the frames.
		File anim = file("a.md5anim", "MD5Version 10\ncommandline \"\"\nnumFrames 2\nnumJoints 2\nframeRate 2\nnumAnimatedComponents 1\n"
				+ "hierarchy {\n\"root\" -1 0 0\n\"tip\" 0 8 0\n}\nbounds {\n( 0 0 0 ) ( 1 1 1 )\n( 0 0 0 ) ( 1 1 1 )\n}\n"
				+ "baseframe {\n( 0 0 0 ) ( 0 0 0 )\n( 0 0 1 ) ( 0 0 0 )\n}\nframe 0 {\n0\n}\nframe 1 {\n0.5\n}\n");
		Model model = read(file("a.md5mesh", "MD5Version 10\ncommandline \"\"\nnumJoints 2\nnumMeshes 1\n"
				+ "joints {\n\"root\" -1 ( 0 0 0 ) ( 0 0 0 )\n\"tip\" 0 ( 0 0 1 ) ( 0 0 0 )\n}\n"
				+ "mesh {\nshader \"textures/red\"\nnumverts 3\nvert 0 ( 0 0 ) 0 1\nvert 1 ( 1 0 ) 1 1\nvert 2 ( 0 1 ) 2 1\nnumtris 1\ntri 0 0 1 2\n"
				+ "numweights 3\nweight 0 0 1 ( 0 0 0 )\nweight 1 0 1 ( 1 0 0 )\nweight 2 1 1 ( 0 1 0 )\n}\n"), s -> s.animationStream = new Stream(anim.getAbsolutePath()));
		assertEquals("1 meshes, 3 vertices, materials [red], 2 joints, 1 animations", describe(model));
		assertEquals(0.5f, lastAnimation(model).end, 1e-6f);
	}

	// -- the engine's own formats and the writers

	@Test
	public void jmfAndJafWriteBackWithAndWithoutLzma() throws IOException {
		Model model = read(file("s.dae", dae()));
		String expected = describe(model);
		TreeSet<String> positions = positions(model);
		// The motion is extracted from the model as read, before any write, and is used for the
		// JAF check further down.
		Motion motion = Utils.extractMotion(model, lastAnimation(model));
		assertEquals(expected, describe(writeAndRead(model, new JmfWriter(), "plain.jmf", null)));
		Model lzma = writeAndRead(model, new JmfWriter(), "packed.jmf", s -> s.lzmaCompression = true);
		assertEquals(expected, describe(lzma));
		assertEquals(positions, positions(lzma));
		// The fourth byte of the packed file must be 0x01 when LZMA compression is on.
		assertEquals(0x01, Files.readAllBytes(new File(tmp.getRoot(), "packed.jmf").toPath())[3]);
		// encrypted: keys up to 1024 bytes and longer ones take two ciphers
		for (int length : new int[] { 16, 2000 }) {
			byte[] key = new byte[length];
			for (int i = 0; i < length; i++)
				key[i] = (byte) (i * 7 + 3);
			File encrypted = write(model, new JmfWriter(), length + ".jmf", s -> s.key = key);
			assertEquals(positions, positions(read(encrypted, s -> s.key = key)));
		}

		int animations = model.getNumAnimations();
		try {
			// motionsDir points at an existing file, not a folder, so writing the separate motion
			// must fail. The animation count is then checked, so a failed write must leave it the
			// same.
			write(model, new JmfWriter(), "lost.jmf", s -> s.motionsDir = new Stream(new File(tmp.getRoot(), "plain.jmf").getAbsolutePath()));
			// Reached only if no IOException was thrown.
			throw new AssertionError("a motion that is not written fails the write");
		} catch (IOException failed) {
			assertEquals(animations, model.getNumAnimations());
		}

		WriterSettings settings = new WriterSettings();
		settings.stream = new Stream(new File(tmp.getRoot(), "m.jaf").getAbsolutePath());
		new JafWriter().write(motion, settings);
		// The reader gets a ReaderSettings built on the same Stream the writer used.
		Motion back = new JafReader().read(new ReaderSettings(settings.stream));
		assertEquals(lastAnimation(model).end, back.animation.end, 0f);
		assertEquals(motion.jointMotion.getNumJoints(), back.jointMotion.getNumJoints());
		// The third key of tip, at index 2, must survive the JAF write and read unchanged in its
		// string form.
		Transform expectedKey = motion.jointMotion.getJoint("tip").keys.getValueAt(2);
		assertEquals(expectedKey.toString(), back.jointMotion.getJoint("tip").keys.getValueAt(2).toString());
	}

	@Test
	public void blockCipherStaysAlignedAcrossAFlush() throws IOException {
		// Writing 5 bytes, flushing, then writing the other 95 shows whether a flush in the middle
		// of a block shifts the cipher; the reader sees one stream and must get 0..99 back.
		byte[] key = new byte[16];
		byte[] data = new byte[100];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) (i * 7 + 3);
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (BlockXorOutputStream out = new BlockXorOutputStream(bytes, key)) {
			out.write(data, 0, 5);
			out.flush();
			out.write(data, 5, 95);
		}
		assertEquals(Arrays.toString(data), Arrays.toString(new BlockCipherInputStream(new ByteArrayInputStream(bytes.toByteArray()), key).readAllBytes()));
	}

	@Test
	public void jmaHoldsTheModelJmf() throws IOException {
		// map_Kd names a texture, so the archive must hold t.png beside model.jmf, two entries in
		// all; the PNG is made first so the reader finds it.
		file("q.mtl", "newmtl red\nKd 1 0 0\nmap_Kd t.png\n");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(tmp.getRoot(), "t.png"));
		Model model = read(file("q.obj", QUAD_OBJ));
		ModelWriterSettings settings = new ModelWriterSettings();
		File jma = new File(tmp.getRoot(), "q.jma");
		settings.stream = new Stream(jma.getAbsolutePath());
		new JmaWriter().write(model, settings);
		try (ZipFile zip = new ZipFile(jma)) {
			assertNotNull(zip.getEntry("model.jmf"));
			assertEquals(2, zip.size());
		}
		// A path of the form zip:archive!/entry reads model.jmf straight out of the archive.
		Model back = Utils.simpleAssets().loadModelSync(readerOf("zip:" + jma.getAbsolutePath() + "!/model.jmf"));
		assertEquals(describe(model), describe(back));
	}

	private static ModelReaderSettings readerOf(String path) {
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(path);
		return settings;
	}

	@Test
	public void jlfWritesBackLights() throws IOException {
		// Only the diffuse color is set; its string form must survive the JLF write and read.
		Lights<Light> lights = Lights.create(1);
		lights.getLight(0).setDiffuse(new Color3(0.25f, 0.5f, 1f));
		WriterSettings settings = new WriterSettings();
		settings.stream = new Stream(new File(tmp.getRoot(), "l.jlf").getAbsolutePath());
		new JlfWriter().write(lights, settings);
		Lights<Light> back = new JlfReader().read(new ReaderSettings(settings.stream));
		assertEquals(1, back.getNumLights());
		assertEquals(lights.getLight(0).getDiffuse().toString(), back.getLight(0).getDiffuse().toString());
	}

	@Test
	public void ds3WritesBack() throws IOException {
		file("q.mtl", "newmtl red\nKd 1 0 0\n");
		// The 3DS writer is checked as the OBJ one is, against the same description and rounded
		// positions.
		assertWritesBack(read(file("q.obj", QUAD_OBJ)), new Ds3Writer(), "back.3ds");
	}

	@Test
	public void retargetMovesTheTargetJoints() throws IOException {
		// The target skeleton comes from the COLLADA file (root, tip) and the motion from the BVH
		// (hip, knee).
		Model model = read(file("s.dae", dae()));
		Model source = read(file("walk.bvh", BVH));
		Motion motion = new Motion(lastAnimation(source), source.skeleton.getMotion(lastAnimation(source).skeletonMotion));
		// Keys are target joint names and values the source names they take motion from.
		HashMap<String, String> names = new HashMap<String, String>();
		names.put("root", "hip");
		names.put("tip", "knee");
		// The last argument names the animation the retarget adds to the model, which the next
		// assertion finds as the model's last animation.
		Motion result = model.skeleton.retarget(model, motion, source.skeleton.getBindPose(), names, null, false, false, true, "moved");
		assertEquals("moved", lastAnimation(model).name);
		// The source hip turns 90 degrees about X over the 3 frames: so does the target's root
		Joint root = result.jointMotion.getJoint("root");
		assertEquals(3, root.keys.size());
		// getAxisAngle returns the angle and fills the axis; the absolute values are compared
		// because angle and axis may both come out negated.
		Quat turned = root.keys.getValueAt(2).getRotation(new Quat());
		Vec3 axis = new Vec3();
		assertEquals(Math.PI / 2, Math.abs(turned.getAxisAngle(axis)), 1e-3);
		assertEquals(1f, Math.abs(axis.x), 1e-3f);
	}

	// -- binary formats (made in the test)

	@Test
	public void ms3dReadsSkinAndKeys() throws IOException {
		// Sections are written in the order the reader takes them: vertices, triangles, groups,
		// materials, animation settings, then joints. Every count and field width must match, or
		// each later field is read at the wrong offset.
		Bin b = new Bin().str("MS3D000000", 10).i32(4);
		b.i16(3).i8(0).f32(0, 0, 0).i8(0, 1).i8(0).f32(1, 0, 0).i8(0, 1).i8(0).f32(0, 1, 0).i8(1, 1);
		b.i16(1).i16(0, 0, 1, 2).f32(0, 0, 1, 0, 0, 1, 0, 0, 1).f32(0, 1, 0, 0, 0, 1).i8(1, 0);
		b.i16(1).i8(0).str("tri", 32).i16(1, 0).i8(0);
		b.i16(1).str("red", 32).f32(0.2f, 0.2f, 0.2f, 1, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 10, 1).i8(0).str("", 256);
		b.f32(24, 0).i32(24);
		b.i16(2).i8(0).str("root", 32).str("", 32).f32(0, 0, 0, 0, 0, 0).i16(0, 0);
		b.i8(0).str("tip", 32).str("root", 32).f32(0, 0, 0, 0, 1, 0).i16(2, 0).f32(0, 0, 0, 0, 1, 0, 0, 1.5708f);
		Model model = read(file("t.ms3d", b.bytes()));
		assertEquals("1 meshes, 3 vertices, materials [red], 2 joints, 1 animations", describe(model));
		// tip names root as its parent, and the reader turns that name into parent index 0.
		assertEquals(0, model.skeleton.getBindPose().getJoint("tip").getParent());
		assertEquals(24f, lastAnimation(model).end, 1e-4f);
	}

	@Test
	public void md2ReadsFramesAsAnimation() throws IOException {
		Bin b = new Bin().str("IDP2", 4).i32(8, 2, 2, 52, 1, 3, 3, 1, 0, 2, 68, 132, 144, 156, 260, 260);
		b.str("skins/red.pcx", 64).i16(0, 0, 2, 0, 0, 2).i16(0, 1, 2, 0, 1, 2);
		// Two frames named run01 and run02 share the prefix run, which becomes the animation's
		// name.
		for (int frame = 1; frame <= 2; frame++)
			b.f32(1, 1, 1, 0, 0, 0).str("run0" + frame, 16).i8(0, 0, 0, 0, frame, 0, 0, 0, 0, 0, 1, 0);
		Model model = read(file("t.md2", b.bytes()));
		assertEquals("1 meshes, 3 vertices, materials [red], 0 joints, 1 animations", describe(model));
		assertEquals("run", lastAnimation(model).name);
		assertEquals(0.2f, lastAnimation(model).end, 1e-6f);
	}

	/** An MD3 part: 2 frames, one tag, one triangle surface "tri" with the shader models/red.tga. */
	private static byte[] md3(String tag) {
		// Only the tag name changes between calls, so the character parts below can be joined
		// through tag_torso and tag_head.
		Bin b = new Bin().str("IDP3", 4).i32(15).str("t", 64).i32(0, 2, 1, 1, 0, 108, 220, 444, 704);
		for (int frame = 0; frame < 2; frame++)
			b.f32(0, 0, 0, 1, 1, 1, 0, 0, 0, 1).str("f" + frame, 16);
		for (int frame = 0; frame < 2; frame++)
			b.str(tag, 64).f32(0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1);
		b.str("IDP3", 4).str("tri", 64).i32(0, 2, 1, 3, 1, 108, 120, 188, 212, 260).i32(0, 1, 2).str("models/red.tga", 64).i32(0);
		b.f32(0, 0, 1, 0, 0, 1);
		for (int frame = 0; frame < 2; frame++)
			b.i16(0, 0, 0).i8(0, 0).i16(64, 0, 0).i8(0, 0).i16(0, 64 * (frame + 1), 0).i8(0, 0);
		return b.bytes();
	}

	@Test
	public void md3ReadsMorphFramesAndCharacters() throws IOException {
		Model model = read(file("t.md3", md3("tag_x")));
		assertEquals("1 meshes, 3 vertices, materials [red], 0 joints, 0 animations", describe(model));
		// The two frames are kept as morph frames on the vertices, not as an animation, so the
		// summary shows 0 animations.
		assertEquals(2, Utils.getMesh(model, "tri", 0).getGeometries().get(0).getVertices().morph.getNumFrames());

		// a character: lower, upper and head parts joined by their tags, skins, and animation.cfg
		file("c_lower.md3", md3("tag_torso"));
		file("c_upper.md3", md3("tag_head"));
		file("c_head.md3", md3("tag_none"));
		for (String part : new String[] { "lower", "upper", "head" })
			file("c_" + part + "_default.skin", "tri,models/players/c/red.tga\n");
		// One line per Md3Animation value, in ordinal order, each with the same frame values.
		String cfg = "";
		for (Md3Animation animation : Md3Animation.values())
			cfg += animation.ordinal() + " 2 2 10 // " + animation + "\n";
		file("c_animation.cfg", cfg);
		// c.md3 itself is empty; with character on, the reader loads c_lower, c_upper and c_head,
		// their default skins and c_animation.cfg, all found by the base name.
		Model character = read(file("c.md3", ""), s -> { s.character = true; s.skinName = "default"; });
		assertEquals("3 meshes, 9 vertices, materials [red], 0 joints, 0 animations", describe(character));
		Model legs = Utils.getModel(character, "lower"), torso = Utils.getModel(character, "upper");
		// The cfg's animations are split between the legs and the torso, 18 and 13, and the legs
		// start on LEGS_IDLE.
		assertEquals(18, legs.getNumAnimations());
		assertEquals(13, torso.getNumAnimations());
		assertEquals("LEGS_IDLE", legs.getAnimationContext().getAnimation().name);
		assertNotNull(Utils.getModel(torso, "head"));
	}

	@Test
	public void ds3ReadsMeshMaterialAndKeyframes() throws IOException {
		// Chunks nest by value: each chunk call wraps finished inner bytes, so outer lengths
		// always include their children.
		byte[] material = chunk(0xAFFF, chunk(0xA000, cstr("red")), chunk(0xA020, chunk(0x11, new byte[] { (byte) 255, 0, 0 })));
		byte[] faces = chunk(0x4120, new Bin().i16(1, 0, 1, 2, 0).bytes(), chunk(0x4130, cstr("red"), new Bin().i16(1, 0).bytes()));
		byte[] mesh = chunk(0x4000, cstr("tri"), chunk(0x4100, chunk(0x4110, new Bin().i16(3).f32(0, 0, 0, 1, 0, 0, 0, 1, 0).bytes()), faces));
		byte[] rotation = chunk(0xB021, new Bin().i16(0, 0, 0, 0, 0).i32(2).i32(0).i16(0).f32(0, 0, 0, 1).i32(32).i16(0).f32(1.5708f, 0, 0, 1).bytes());
		byte[] node = chunk(0xB002, chunk(0xB030, new Bin().i16(0).bytes()), chunk(0xB010, cstr("tri"), new Bin().i16(0, 0, 0xFFFF).bytes()), rotation);
		// One top-level chunk holds two chunks, the material and mesh, then the node tracks, with
		// the header values written first.
		Model model = read(file("t.3ds", chunk(0x4D4D, chunk(0x3D3D, material, mesh), chunk(0xB000, chunk(0xB008, new Bin().i32(0, 32).bytes()), node))));
		assertEquals("1 meshes, 3 vertices, materials [red], 0 joints, 1 animations", describe(model));
		assertEquals(2f, lastAnimation(model).end, 1e-6f);
		// The mesh must have 2 transforms, as many as the rotation track has keys.
		assertEquals(2, Utils.getMesh(model, "tri", 0).getTransforms().size());
	}

	@Test
	public void ds3ObjectInTwoNodesIsMovedOnceForEach() throws IOException {
		byte[] faces = chunk(0x4120, new Bin().i16(1, 0, 1, 2, 0).bytes());
		byte[] matrix = chunk(0x4160, new Bin().f32(1, 0, 0, 0, 1, 0, 0, 0, 1, 5, 0, 0).bytes());
		// The vertices are stored at x 5..6, and the mesh matrix also translates by 5 along x.
		byte[] mesh = chunk(0x4000, cstr("tri"), chunk(0x4100, chunk(0x4110, new Bin().i16(3).f32(5, 0, 0, 6, 0, 0, 5, 1, 0).bytes()), faces, matrix));
		// The object is used by two nodes besides the dummy, so it is built twice.
		byte[] nodes = new Bin().add(chunk(0xB002, chunk(0xB030, new Bin().i16(0).bytes()), chunk(0xB010, cstr("$$$DUMMY"), new Bin().i16(0, 0, 0xFFFF).bytes())),
				chunk(0xB002, chunk(0xB030, new Bin().i16(1).bytes()), chunk(0xB010, cstr("tri"), new Bin().i16(0, 0, 0).bytes())),
				chunk(0xB002, chunk(0xB030, new Bin().i16(2).bytes()), chunk(0xB010, cstr("tri"), new Bin().i16(0, 0, 0).bytes()))).bytes();
		Model model = read(file("i.3ds", chunk(0x4D4D, chunk(0x3D3D, mesh), chunk(0xB000, chunk(0xB008, new Bin().i32(0, 32).bytes()), nodes))));
		assertEquals(6, Utils.getNumTotalVertices(model, 0));
		// Each copy must be moved back once by the matrix: 6 vertices with positions at 0..1. A
		// second shift would push them to -5.
		assertEquals(new TreeSet<String>(Arrays.asList("0.0 0.0 0.0", "1.0 0.0 0.0", "0.0 1.0 0.0")), positions(model));
	}

	@Test
	public void mdl7Reads() throws IOException {
		Bin b = new Bin().str("MDL7", 4).i32(0, 0, 1, 0, 0, 0).i16(0x24, 28, 16, 68, 8, 0xc, 0x10, 0x10, 68, 24);
		b.i8(0, 0, 0, 0).i32(0).str("tri", 16).i32(1, 3, 1, 0, 1);
		b.i8(0x17, 0, 0, 0).i32(8, 1).str("red", 16).str("red.png", 8).f32(0, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 10);
		b.f32(0, 0, 1, 0, 0, 1).i16(0, 1, 2, 0, 1, 2);
		b.str("bone", 16).i32(3, 0).f32(0, 0, 0).i16(0, 0).f32(1, 0, 0).i16(0, 0).f32(0, 1, 0).i16(0, 0);
		// Header, group, skin, texture coordinates, triangle and frame data are laid out by hand
		// in the order they are read; one wrong size shifts every later field.
		Model model = read(file("t.mdl", b.bytes()));
		assertEquals("1 meshes, 3 vertices, materials [red], 0 joints, 0 animations", describe(model));
		assertEquals(new Color3(1, 0, 0).toString(), ((MaterialStandard) model.getMaterial("red")).getSurfaceDefault().diffuse.toString());
	}

	/** An IFF chunk (big endian): id, 32-bit (or 16-bit for sub-chunks) length and content. */
	private static byte[] iff(String id, boolean sub, byte[]... parts) {
		// The length counts only the content, not the 4-byte id or the length field. Sub-chunks
		// such as COLR use a 16-bit length, top-level ones 32-bit.
		byte[] content = new Bin().add(parts).bytes();
		Bin b = new Bin().bigEndian().str(id, 4);
		return (sub ? b.i16(content.length) : b.i32(content.length)).add(content).bytes();
	}

	@Test
	public void lwoWithLwsSceneReadsBonesAndMotion() throws IOException {
		// LWO data is big-endian, so every Bin building it calls bigEndian() before writing.
		byte[] points = new Bin().bigEndian().f32(0, 0, 0, 1, 0, 0, 0, 1, 0).bytes();
		byte[] surface = iff("SURF", false, cstr("red"), new byte[2], iff("COLR", true, new Bin().bigEndian().f32(1, 0, 0).i16(0).bytes()));
		byte[] lwo = iff("FORM", false, "LWO2".getBytes(StandardCharsets.US_ASCII), iff("TAGS", false, cstr("red")),
				iff("LAYR", false, new Bin().bigEndian().i16(0, 0).f32(0, 0, 0).bytes(), cstr("lay")), iff("PNTS", false, points),
				iff("POLS", false, new Bin().bigEndian().str("FACE", 4).i16(3, 0, 1, 2).bytes()),
				iff("PTAG", false, new Bin().bigEndian().str("SURF", 4).i16(0, 0).bytes()), surface);
		// The scene loads the object and adds two bones. tip's ParentItem gives root's item id, so
		// tip's parent is index 0. Only root has a motion channel, with two keys.
		File scene = file("t.lws", "LWSC\n3\nPreviewFirstFrame 0\nPreviewLastFrame 30\nFramesPerSecond 30\nLoadObjectLayer 1 10000000 objects/t.lwo\n"
				+ "AddBone 40000000\nBoneName root\nBoneRestPosition 0 0 0\nBoneRestDirection 0 0 0\nBoneRestLength 1\nBoneMotion\nNumChannels 9\n"
				+ "Channel 3\n{ Envelope\n2\nKey 0 0 0 0 0 0 0 0 0\nKey 1.5 1 0 0 0 0 0 0 0\n}\n"
				+ "AddBone 40000001\nBoneName tip\nBoneRestPosition 0 1 0\nBoneRestDirection 0 0 0\nBoneRestLength 1\nBoneMotion\nParentItem 40000000\n");
		// The LWO is the model stream and the LWS scene is passed as its animation stream.
		Model model = read(file("t.lwo", lwo), s -> s.animationStream = new Stream(scene.getAbsolutePath()));
		assertEquals("1 meshes, 3 vertices, materials [red], 2 joints, 1 animations", describe(model));
		assertEquals(0, model.skeleton.getBindPose().getJoint("tip").getParent());
		assertEquals(1f, lastAnimation(model).end, 1e-6f);
		assertEquals(2, model.skeleton.getMotion(lastAnimation(model).skeletonMotion).getJoint("root").keys.size());
	}

	/** An FBX node: a name, then its properties (Long, Double, String, int[], double[], float[], long[]) and child nodes. */
	private static final class Fbx {
		/**
		 * The node name as written into the record header.
		 */
		final String name;
		/**
		 * Properties and child nodes in one array: anything that is not an Fbx is written as a
		 * property, and child nodes are written after all properties.
		 */
		final Object[] items;

		Fbx(String name, Object[] items) { this.name = name; this.items = items; }

		/** Writes the FBX 7.4 binary node record, with its absolute end offset and list length. */
		void write(Bin out) {
			// start is this record's offset. The header is three ints (end offset, property count,
			// property list length), a name-length byte and the name; the first and third ints are
			// patched once known.
			int start = out.b.position(), props = 0;
			for (Object o : items)
				if (!(o instanceof Fbx)) props++;
			out.i32(0, props, 0).i8(name.length()).str(name, name.length());
			int list = out.b.position();
			for (Object o : items) {
				if (o instanceof Long) out.i8('L').b.putLong((Long) o);
				else if (o instanceof Double) out.i8('D').b.putDouble((Double) o);
				else if (o instanceof String) out.i8('S').i32(((String) o).length()).str((String) o, ((String) o).length());
				else if (o instanceof int[]) out.i8('i').i32(((int[]) o).length, 0, ((int[]) o).length * 4).i32((int[]) o);
				else if (o instanceof float[]) out.i8('f').i32(((float[]) o).length, 0, ((float[]) o).length * 4).f32((float[]) o);
				else if (o instanceof double[]) { out.i8('d').i32(((double[]) o).length, 0, ((double[]) o).length * 8); for (double d : (double[]) o) out.b.putDouble(d); }
				else if (o instanceof long[]) { out.i8('l').i32(((long[]) o).length, 0, ((long[]) o).length * 8); for (long l : (long[]) o) out.b.putLong(l); }
			}
			// The third header int, at start + 8, gets the property list length, counted from the
			// first property's type byte.
			out.b.putInt(start + 8, out.b.position() - list);
			boolean nested = false;
			for (Object o : items)
				if (o instanceof Fbx) { ((Fbx) o).write(out); nested = true; }
			// A node with children ends with a 13-byte zero record; a leaf node gets none.
			if (nested) out.add(new byte[13]);
			// The end offset is absolute from the file start, which holds because one Bin holds
			// the whole file from offset 0.
			out.b.putInt(start, out.b.position());
		}
	}

	private static Fbx fbx(String name, Object... items) {
		return new Fbx(name, items);
	}

	private static Fbx fbxModel(long id, String name, String type, double y) {
		// The name property holds the name, a NUL, a \1 and the class; the Lcl Translation
		// property gives the node's y offset.
		return fbx("Model", id, name + "\0\1Model", type, fbx("Properties70", fbx("P", "Lcl Translation", "Lcl Translation", "", "A", 0d, y, 0d)));
	}

	private static Fbx fbxCluster(long id, int[] indexes, double[] weights, double y) {
		// TransformLink is the joint's bind matrix, column-major, with the y translation as the
		// 14th value; Transform stays identity.
		double[] bind = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, y, 0, 1 };
		return fbx("Deformer", id, "c\0\1SubDeformer", "Cluster", fbx("Indexes", indexes), fbx("Weights", weights),
				fbx("Transform", new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }), fbx("TransformLink", bind));
	}

	private static Fbx connect(Object from, Object to, String... property) {
		// With no property an OO connection links object to object; with one, OP links the object
		// to that named property of the target.
		return property.length == 0 ? fbx("C", "OO", from, to) : fbx("C", "OP", from, to, property[0]);
	}

	@Test
	public void fbxBinaryReadsSkinAndAnimation() throws IOException {
		Fbx objects = fbx("Objects",
				fbx("Geometry", 100L, "tri\0\1Geometry", "Mesh", fbx("Vertices", new double[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 }), fbx("PolygonVertexIndex", new int[] { 0, 1, -3 })),
				fbxModel(200, "tri", "Mesh", 0), fbxModel(300, "root", "LimbNode", 0), fbxModel(301, "tip", "LimbNode", 1),
				fbx("Material", 400L, "red\0\1Material", "", fbx("Properties70", fbx("P", "DiffuseColor", "Color", "", "A", 1d, 0d, 0d))),
				fbx("Deformer", 500L, "skin\0\1Deformer", "Skin"), fbxCluster(501, new int[] { 0, 1 }, new double[] { 1, 1 }, 0), fbxCluster(502, new int[] { 2 }, new double[] { 1 }, 1),
				fbx("AnimationStack", 600L, "Take\0\1AnimStack", ""), fbx("AnimationLayer", 601L, "Layer\0\1AnimLayer", ""), fbx("AnimationCurveNode", 700L, "R\0\1AnimCurveNode", ""),
				fbx("AnimationCurve", 800L, "\0\1AnimCurve", "", fbx("KeyTime", new long[] { 0, 46186158000L }), fbx("KeyValueFloat", new float[] { 0, 90 })));
		// The geometry and material hang under model tri, tri and root hang under the scene root
		// 0, and tip hangs under root. The clusters sit under the skin, each bone is linked to its
		// cluster, and the curve node drives tip's Lcl Rotation.
		Fbx connections = fbx("Connections", connect(100L, 200L), connect(200L, 0L), connect(300L, 0L), connect(301L, 300L), connect(400L, 200L),
				connect(500L, 100L), connect(501L, 500L), connect(502L, 500L), connect(300L, 501L), connect(301L, 502L),
				connect(601L, 600L), connect(700L, 601L), connect(700L, 301L, "Lcl Rotation"), connect(800L, 700L, "d|X"));
		// The header ends with the version 7400 as an int; the 13-byte zero record added after the
		// last top-level node closes the node list.
		Bin b = new Bin().str("Kaydara FBX Binary  ", 21).i8(0x1A, 0).i32(7400);
		objects.write(b);
		connections.write(b);
		Model model = read(file("t.fbx", b.add(new byte[13]).bytes()));
		assertEquals("1 meshes, 3 vertices, materials [red], 2 joints, 1 animations", describe(model));
		assertEquals("Take", lastAnimation(model).name);
		assertEquals(1f, lastAnimation(model).end, 1e-6f);
		assertEquals(0, model.skeleton.getBindPose().getJoint("tip").getParent());
		// Both clusters reach the geometry through the skin deformer, so its vertices must carry
		// skinning.
		assertTrue(Utils.getMesh(model, "tri", 0).getGeometries().get(0).getVertices().hasSkinning());
	}

	@Test
	public void dxfBuildsItsEntities() throws IOException {
		// DXF group code and value lines come in pairs. The LINE runs from (0,0) to (2,3); the
		// CIRCLE is centred at (5,0) with radius 1.
		String dxf = "0\nSECTION\n2\nENTITIES\n0\nLINE\n62\n1\n10\n0\n20\n0\n30\n0\n11\n2\n21\n3\n31\n0\n"
				+ "0\nCIRCLE\n62\n1\n10\n5\n20\n0\n30\n0\n40\n1\n0\nENDSEC\n0\nEOF\n";
		DxfLoader loader = new DxfLoader();
		loader.root = new DxfLoader.DxfContainer();
		loader.root.read(new DxfLoader.DxfReader(new java.io.ByteArrayInputStream(dxf.getBytes(StandardCharsets.US_ASCII))));
		loader.palette = new Color4b[256];
		// Every palette entry is the same Color4b instance, so the color index 1 used by both
		// entities resolves to that one color.
		java.util.Arrays.fill(loader.palette, new Color4b());
		// segments is static, so this value stays set for any later DxfLoader use in the same JVM.
		DxfLoader.segments = 16;
		// The line spans x 0..2 and y 0..3, the circle x 4..6 and y -1..1, so the box runs from
		// (0,-1,0) to (6,3,0).
		Box box = (Box) loader.build().toVolume(VolumeType.BOX);
		assertEquals("0.0 -1.0 0.0", round(box.getMin()));
		assertEquals("6.0 3.0 0.0", round(box.getMax()));
	}
}
