package app.engine;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.VertexIndexed;
import com.ixledex.util.Array;

import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeSet;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Parsing state and value decoding of a binary FBX file (up to version 7.4, 32-bit record
 * offsets), and the building of a {@link Model} from the collected objects and connections.
 */
public final class BinaryCodecs {

	/** FBX time units per second. */
	private static final double TICKS_PER_SECOND = 46186158000.0;

	/** The record names the reader handles. */
	public enum FbxToken {
		SceneInfo, FBXVersion, Objects, Model, NodeAttribute, Geometry, Material, Video, Texture, Connections, C, Connect, Relations,
		P, Property, Children, Vertices, Edges, PolygonVertexIndex, Smoothing, Visibility, Colors, ColorIndex, Normals, Name, UV,
		TextureUV, UVIndex, Materials, TextureId, FileName, RelativeFilename, Filename, Content, LayerElementNormal, LayerElementUV,
		LayerElementColor, LayerElementTransparentUV, LayerElementMaterial, LayerElementTexture, LayerElementSmoothing,
		LayerElementTransparentTextures, TypeFlags, Deformer, SubDeformer, Indexes, Weights, Transform, TransformLink, Shape,
		AnimationStack, AnimationLayer, AnimationCurveNode, AnimationCurve, KeyTime, KeyValueFloat, Takes, Take, Channel, Default,
		KeyCount, Key, IGNORE;

		/** @return The token of a record name, IGNORE for any other name. */
		public static FbxToken of(byte[] name) {
			try {
				return valueOf(new String(name, StandardCharsets.ISO_8859_1));
			} catch (IllegalArgumentException e) {
				return IGNORE;
			}
		}
	}

	/** The property names the reader handles; spaces of the names are underscores here. */
	public enum FbxProperty {
		Lcl_Translation, Lcl_Rotation, Lcl_Scaling, GeometricTranslation, GeometricRotation, GeometricScaling, RotationPivot,
		RotationOffset, ScalingPivot, ScalingOffset, PreRotation, PostRotation, UVSet, DiffuseColor, SpecularColor, AmbientColor,
		EmissiveColor, Opacity, SpecularFactor, ShininessExponent, AmbientFactor, DiffuseFactor, EmissiveFactor, IGNORE;

		public static FbxProperty of(String name) {
			try {
				return valueOf(name.replace(' ', '_'));
			} catch (RuntimeException e) {
				return IGNORE;
			}
		}
	}

	/** The header of the current record. */
	public static final class FbxRecord {
		public byte offsetByte0;
		public int offsetByte1;
		public byte offsetByte2;
		public int numProperties;
		public int propertyListLength;
		public byte nameLength;
	}

	/** An object record: its id, name and class, from the values of the record. */
	public static class FbxObject {
		/** The id connections use: the number of FBX 7, the full "Class::name" of FBX 6. */
		public String id;
		public String label;
		public String subType;

		/** @return The id connections name the object by. */
		public final String name() {
			return id;
		}
	}

	/** Translation (0..2), rotation (3..5, degrees) and scaling (6..8) with the pivots of a model. */
	public static final class FbxTransform {
		public final float[] components = { 0, 0, 0, 0, 0, 0, 1, 1, 1 };
		public Vec3 rotationPivot, rotationOffset, scalingPivot, scalingOffset, preRotation, postRotation;
		public boolean rotationNeedsInvert;
	}

	public static final class FbxModelData extends FbxObject {
		public String preferredName;
		public final FbxTransform transform = new FbxTransform();
		public final FbxTransform geometricTransform = new FbxTransform();
	}

	public static final class FbxGeometry extends FbxObject {
		public float[] vertices;
		/** Vertices may be stored as offsets from it, to keep precision. */
		public final Vec3 firstVertex = new Vec3();
		public int[] polygonVertexIndex;
		public int[] smoothing;
		public float[] colors;
		public int[] colorIndexes;
		public float[] normals;
		public final HashMap<Integer, float[]> uvs = new HashMap<Integer, float[]>();
		public final HashMap<Integer, int[]> uvIndexes = new HashMap<Integer, int[]>();
		public final HashMap<Integer, String> names = new HashMap<Integer, String>();
		public int[] materials;
		public int[] textureIds;
		public final Array<FbxShape> shapes = new Array<FbxShape>(0);
	}

	public static final class FbxShape extends FbxObject {
		public double[] vertices;
		public int[] indexes;
		public float[] normals;
		public float[] edges;
		public final HashMap<Integer, float[]> uvs = new HashMap<Integer, float[]>();
	}

	public static final class FbxMaterialData extends FbxObject {
		public Color3 diffuseColor, specularColor, ambientColor, emissiveColor;
		public Float opacity, specularFactor, shininessExponent, ambientFactor, diffuseFactor, emissiveFactor;
	}

	public static final class FbxTextureData extends FbxObject {
		public String fileName, relativeFileName;
	}

	public static final class FbxVideoData extends FbxObject {
		public String filePath, relativeFilePath;
		public byte[] content;
	}

	public static final class FbxNodeAttribute extends FbxObject {
		public String typeName;
	}

	/** A skin or a cluster of a skin. */
	public static final class FbxDeformer extends FbxObject {
		public int[] indexes;
		public float[] weights;
		public double[] transform, transformLink;
	}

	public static final class FbxAnimationStack extends FbxObject {
	}

	public static final class FbxAnimationLayer extends FbxObject {
	}

	public static final class FbxAnimationCurveNode extends FbxObject {
	}

	/** Key times (FBX ticks) and values of a curve. */
	public static final class FbxKeyData extends FbxObject {
		public long[] times;
		public float[] values;
	}

	public static final class FbxConnection {
		public final String from, to, property;

		public FbxConnection(String from, String to, String property) {
			this.from = from;
			this.to = to;
			this.property = property;
		}
	}

	/** A take of FBX 6: the channels of each model. */
	public static final class FbxTake extends FbxObject {
		public final Array<FbxTakeGroup> groups = new Array<FbxTakeGroup>();
	}

	/** The channels of one model in a take. */
	public static final class FbxTakeGroup extends FbxObject {
		/** Every channel read, in order; never popped. */
		public final Array<FbxChannel> channels = new Array<FbxChannel>();
		/** [T, R, S][X, Y, Z] */
		public final FbxChannel[][] channelsByType = new FbxChannel[3][3];

		/** @return 0, 1 or 2 if the last channel is X, Y or Z, else -1. */
		public final int axisIndex() {
			if (channels.isEmpty()) return -1;
			String name = channels.peek().name();
			return "X".equals(name) ? 0 : "Y".equals(name) ? 1 : "Z".equals(name) ? 2 : -1;
		}

		public final boolean contains(FbxChannel channel) {
			return channels.contains(channel);
		}
	}

	public static final class FbxChannel extends FbxObject {
		public int keyCount;
		public float defaultValue;
		public FbxKeyData keyData;
	}

	// -----------------------------------------------------//
	// SECTION: parsing state
	// -----------------------------------------------------//

	public ModelReaderSettings settings;
	public boolean animated;
	/** Bytes read since the start of the current record. */
	public int position;
	public final FbxRecord record = new FbxRecord();
	public FbxToken currentToken = FbxToken.IGNORE, currentSection = FbxToken.IGNORE, topSection = FbxToken.IGNORE;
	public boolean legacyFormat;
	public int layerIndex;
	private int version;

	public final Array<FbxModelData> models = new Array<FbxModelData>();
	public final Array<FbxGeometry> geometries = new Array<FbxGeometry>();
	public final Array<FbxMaterialData> materials = new Array<FbxMaterialData>();
	public final Array<FbxTextureData> textures = new Array<FbxTextureData>();
	public final Array<FbxVideoData> videos = new Array<FbxVideoData>();
	public final Array<FbxDeformer> deformers = new Array<FbxDeformer>();
	public final Array<FbxConnection> connections = new Array<FbxConnection>();
	public final Array<FbxTake> takes = new Array<FbxTake>();
	public final Array<FbxNodeAttribute> nodeAttributes = new Array<FbxNodeAttribute>();
	public final Array<FbxAnimationStack> animationStacks = new Array<FbxAnimationStack>();
	public final Array<FbxAnimationLayer> animationLayers = new Array<FbxAnimationLayer>();
	public final Array<FbxAnimationCurveNode> curveNodes = new Array<FbxAnimationCurveNode>();
	public final Array<FbxKeyData> curves = new Array<FbxKeyData>();
	/** FBX 6 keeps the geometry inside its model record. */
	private final HashMap<FbxModelData, FbxGeometry> modelGeometries = new HashMap<FbxModelData, FbxGeometry>();

	public BinaryCodecs() {
	}

	public final boolean isIn(FbxToken section) {
		return topSection == section;
	}

	private static <T> T last(Array<T> list) {
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	public final FbxModelData currentModel() {
		return last(models);
	}

	/** @return The geometry of the current model (FBX 6), else the last geometry record. */
	public final FbxGeometry currentGeometry() {
		if (currentToken == FbxToken.Model) {
			FbxModelData model = currentModel();
			FbxGeometry geometry = modelGeometries.get(model);
			if (geometry == null) {
				modelGeometries.put(model, geometry = new FbxGeometry());
				geometry.id = model.id;
			}
			return geometry;
		}
		return lastGeometry();
	}

	public final FbxGeometry lastGeometry() {
		return last(geometries);
	}

	public final FbxShape currentShape() {
		return last(currentGeometry().shapes);
	}

	public final FbxMaterialData currentMaterial() {
		return last(materials);
	}

	public final FbxTextureData currentTexture() {
		return last(textures);
	}

	public final FbxVideoData currentVideo() {
		return last(videos);
	}

	public final FbxDeformer currentDeformer() {
		return last(deformers);
	}

	public final FbxNodeAttribute currentNodeAttribute() {
		return last(nodeAttributes);
	}

	public final FbxKeyData currentCurve() {
		return last(curves);
	}

	public final FbxTake currentTake() {
		return last(takes);
	}

	public final FbxTakeGroup currentTakeGroup() {
		FbxTake take = currentTake();
		return take == null ? null : last(take.groups);
	}

	public final FbxChannel currentChannel() {
		FbxTakeGroup group = currentTakeGroup();
		return group == null ? null : last(group.channels);
	}

	// -----------------------------------------------------//
	// SECTION: decoding
	// -----------------------------------------------------//

	/**
	 * Reads the rest of the file header: the end of the magic text, two bytes and the version.
	 * @throws IOException for versions from 7.5 on, whose records have 64-bit offsets. */
	public final void readHeader(IByteInputStream in, int length) throws IOException {
		byte[] header = readBytes(in, length);
		version = ByteBuffer.wrap(header, length - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (version >= 7500) throw new IOException("FBX version " + version + " is not supported");
	}

	/** @return The next byte (0..255), or -1 at the end of the stream. */
	public final int readTag(IByteInputStream in) throws IOException {
		try {
			int value = in.readByte() & 0xFF;
			position++;
			return value;
		} catch (EOFException | BufferUnderflowException e) {
			return -1;
		}
	}

	public final int readInt(IByteInputStream in) throws IOException {
		position += 4;
		return in.readInt();
	}

	/** Reads a raw double (without type code). */
	public final double readDouble(IByteInputStream in) throws IOException {
		position += 8;
		return in.readDouble();
	}

	public final byte[] readBytes(IByteInputStream in, int length) throws IOException {
		byte[] bytes = new byte[length];
		in.readBytes(bytes, 0, length);
		position += length;
		return bytes;
	}

	/**
	 * Reads one typed value: Boolean (C), Integer (Y, I), Float (F), Double (D), Long (L), String
	 * (S), byte[] (R) or an array: boolean[] (b), int[] (i), long[] (l), float[] (f), double[] (d). */
	public final Object readValue(IByteInputStream in) throws IOException {
		int type = readTag(in);
		switch (type) {
			case 'C':
				return readTag(in) != 0;
			case 'Y':
				position += 2;
				return (int) in.readShort();
			case 'I':
				return readInt(in);
			case 'F':
				position += 4;
				return in.readFloat();
			case 'D':
				return readDouble(in);
			case 'L':
				position += 8;
				return in.readLong();
			case 'S':
				return new String(readBytes(in, checkLength(readInt(in))), StandardCharsets.UTF_8);
			case 'R':
				return readBytes(in, checkLength(readInt(in)));
			case 'b': case 'i': case 'l': case 'f': case 'd':
				return readArray(in, (char) type);
			default:
				throw new IOException("Unknown FBX property type: " + type);
		}
	}

	private static int checkLength(int length) throws IOException {
		if (length < 0) throw new IOException("Invalid FBX length: " + length);
		return length;
	}

	private Object readArray(IByteInputStream in, char type) throws IOException {
		int count = checkLength(readInt(in));
		int encoding = readInt(in);
		int compressedLength = checkLength(readInt(in));
		byte[] data = readBytes(in, compressedLength);
		int elementSize = type == 'b' ? 1 : (type == 'i' || type == 'f') ? 4 : 8;
		if (encoding == 1) {
			Inflater inflater = new Inflater();
			inflater.setInput(data);
			byte[] raw = new byte[count * elementSize];
			try {
				int done = 0;
				while (done < raw.length && !inflater.finished()) {
					int n = inflater.inflate(raw, done, raw.length - done);
					if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
					done += n;
				}
			} catch (DataFormatException e) {
				throw new IOException("Invalid compressed FBX array", e);
			} finally {
				inflater.end();
			}
			data = raw;
		} else if (encoding != 0) {
			throw new IOException("Unknown FBX array encoding: " + encoding);
		}
		if (data.length < count * elementSize) throw new IOException("Short FBX array");
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		switch (type) {
			case 'b': {
				boolean[] result = new boolean[count];
				for (int i = 0; i < count; i++)
					result[i] = data[i] != 0;
				return result;
			}
			case 'i': {
				int[] result = new int[count];
				buffer.asIntBuffer().get(result);
				return result;
			}
			case 'l': {
				long[] result = new long[count];
				buffer.asLongBuffer().get(result);
				return result;
			}
			case 'f': {
				float[] result = new float[count];
				buffer.asFloatBuffer().get(result);
				return result;
			}
			default: {
				double[] result = new double[count];
				buffer.asDoubleBuffer().get(result);
				return result;
			}
		}
	}

	/** Reads values up to limit into the object: the first gives the id, strings give the name and class. */
	public final void readValues(IByteInputStream in, int limit, FbxObject target) throws IOException {
		boolean first = true;
		while (position < limit) {
			Object value = readValue(in);
			if (first && value instanceof Number) {
				target.id = value.toString();
			} else if (value instanceof String) {
				String text = (String) value;
				if (target.label == null) {
					int separator = text.indexOf("\u0000\u0001");
					int legacy = text.indexOf("::");
					if (separator >= 0) {
						target.label = text.substring(0, separator);
					} else if (legacy >= 0) {
						target.label = text.substring(legacy + 2);
					} else {
						target.label = text;
					}
					if (target.id == null) target.id = text;
				} else if (target.subType == null) {
					target.subType = text;
				}
			}
			first = false;
		}
	}

	/** Reads the next number, skipping the type, label and flag strings of a property. */
	private double readNumber(IByteInputStream in) throws IOException {
		Object value;
		do {
			value = readValue(in);
		} while (!(value instanceof Number) && !(value instanceof Boolean));
		return value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).doubleValue();
	}

	public final float readFloat(IByteInputStream in) throws IOException {
		return (float) readNumber(in);
	}

	public final Long readLong(IByteInputStream in) throws IOException {
		return Long.valueOf((long) readNumber(in));
	}

	public final Vec3 readVec3(IByteInputStream in) throws IOException {
		float x = readFloat(in), y = readFloat(in);
		return new Vec3(x, y, readFloat(in));
	}

	public final Color3 readColor(IByteInputStream in) throws IOException {
		float r = readFloat(in), g = readFloat(in);
		return new Color3(r, g, readFloat(in));
	}

	/** Reads an array value, or count single values (files that do not pack arrays). */
	private Object readNumbers(IByteInputStream in, int count) throws IOException {
		if (count == 0) return null;
		Object value = readValue(in);
		if (!(value instanceof Number)) return value;
		double[] result = new double[count];
		result[0] = ((Number) value).doubleValue();
		for (int i = 1; i < count; i++)
			result[i] = readNumber(in);
		return result;
	}

	public final float[] readFloatArray(IByteInputStream in, int count) throws IOException {
		Object value = readNumbers(in, count);
		if (value instanceof float[]) return (float[]) value;
		if (value instanceof double[]) {
			double[] d = (double[]) value;
			float[] result = new float[d.length];
			for (int i = 0; i < d.length; i++)
				result[i] = (float) d[i];
			return result;
		}
		return null;
	}

	public final double[] readDoubleArray(IByteInputStream in, int count) throws IOException {
		Object value = readNumbers(in, count);
		if (value instanceof double[]) return (double[]) value;
		if (value instanceof float[]) {
			float[] f = (float[]) value;
			double[] result = new double[f.length];
			for (int i = 0; i < f.length; i++)
				result[i] = f[i];
			return result;
		}
		return null;
	}

	public final int[] readIntArray(IByteInputStream in, int count) throws IOException {
		Object value = readNumbers(in, count);
		if (value instanceof int[]) return (int[]) value;
		if (value instanceof double[]) {
			double[] d = (double[]) value;
			int[] result = new int[d.length];
			for (int i = 0; i < d.length; i++)
				result[i] = (int) d[i];
			return result;
		}
		return null;
	}

	public final long[] readLongArray(IByteInputStream in, int count) throws IOException {
		Object value = readNumbers(in, count);
		if (value instanceof long[]) return (long[]) value;
		if (value instanceof double[]) {
			double[] d = (double[]) value;
			long[] result = new long[d.length];
			for (int i = 0; i < d.length; i++)
				result[i] = (long) d[i];
			return result;
		}
		return null;
	}

	// -----------------------------------------------------//
	// SECTION: model building
	// -----------------------------------------------------//

	/** The model and mesh built for a model record. */
	private static final class Node {
		final FbxModelData data;
		Node parent;
		Mesh mesh;
		int jointIndex = -1;
		/** World matrix at rest. */
		Mat4x4 world;

		Node(FbxModelData data) {
			this.data = data;
		}

		boolean isJoint() {
			String type = data.subType;
			return "LimbNode".equals(type) || "Limb".equals(type) || "Root".equals(type) || "Skeleton".equals(data.preferredName);
		}
	}

	/** Builds the meshes, materials, skeleton and animations of the model. */
	public final void finish(Model model) {
		final HashMap<String, Array<FbxConnection>> byTo = new HashMap<String, Array<FbxConnection>>();
		for (FbxConnection c : connections) {
			Array<FbxConnection> list = byTo.get(c.to);
			if (list == null) byTo.put(c.to, list = new Array<FbxConnection>());
			list.add(c);
		}

		// -- materials
		final HashMap<String, Integer> materialIndex = new HashMap<String, Integer>();
		for (FbxMaterialData data : materials) {
			materialIndex.put(data.id, model.getNumMaterials());
			model.addMaterial(buildMaterial(model, data, byTo));
		}

		// -- nodes and hierarchy
		final LinkedHashMap<String, Node> nodes = new LinkedHashMap<String, Node>();
		for (FbxModelData data : models)
			nodes.put(data.id, new Node(data));
		for (Node node : nodes.values()) {
			for (FbxConnection c : connections)
				if (c.from.equals(node.data.id) && nodes.containsKey(c.to) && nodes.get(c.to) != node) {
					node.parent = nodes.get(c.to);
					break;
				}
		}
		for (Node node : nodes.values())
			worldOf(node);

		// -- skeleton
		final Array<Node> joints = new Array<Node>();
		final HashMap<String, FbxDeformer> deformersById = new HashMap<String, FbxDeformer>();
		for (FbxDeformer deformer : deformers)
			deformersById.put(deformer.id, deformer);
		for (Node node : nodes.values()) {
			boolean linked = false;
			for (FbxConnection k : connections)
				if (k.from.equals(node.data.id) && deformersById.containsKey(k.to)) linked = true;
			if (animated && (node.isJoint() || linked)) {
				node.jointIndex = joints.size();
				joints.add(node);
			}
		}
		Skeleton skeleton = null;
		if (!joints.isEmpty()) {
			Joint[] bindJoints = new Joint[joints.size()];
			for (int i = 0; i < bindJoints.length; i++) {
				Node node = joints.get(i);
				Joint joint = new Joint(node.data.label);
				Node parent = node.parent;
				while (parent != null && parent.jointIndex < 0)
					parent = parent.parent;
				joint.setParent(parent == null ? -1 : parent.jointIndex);
				Mat4x4 world = bindWorld(node, byTo, deformersById);
				Mat4x4 local = world;
				if (parent != null) local = new Mat4x4().multiply(new Mat4x4().inverse(bindWorld(parent, byTo, deformersById)), world);
				joint.keys.insert(0f, new Transform().setMatrix(local));
				bindJoints[i] = joint;
			}
			skeleton = new Skeleton(new JointMotion(JointMotion.BIND_POSE, bindJoints));
			model.skeleton = skeleton;
			model.addAnimationBindPose();
		}

		// -- meshes
		final LightingMode lighting = settings.lighting == LightingMode.Default
				? (settings.lightingSmoothAngle > 0 ? LightingMode.SmoothGroupAndAngle : LightingMode.PerVertex)
				: settings.lighting;
		for (Node node : nodes.values()) {
			if (node.jointIndex >= 0) continue;
			Mesh mesh = new Mesh();
			mesh.name = node.data.label;
			Transform local = localTransform(node.data.transform, node.data.transform.components);
			if (!local.isIdentity()) mesh.setTransform(local);
			node.mesh = mesh;
		}
		for (Node node : nodes.values()) {
			if (node.mesh == null) continue;
			Node parent = node.parent;
			while (parent != null && parent.mesh == null)
				parent = parent.parent;
			if (parent != null && parent != node)
				parent.mesh.addChild(node.mesh);
			else
				model.getMeshes().add(node.mesh);
		}
		for (Node node : nodes.values()) {
			FbxGeometry geometry = modelGeometries.get(node.data);
			if (geometry == null)
				for (FbxGeometry g : geometries)
					for (FbxConnection c : connections)
						if (c.from.equals(g.id) && c.to.equals(node.data.id)) geometry = g;
			if (geometry == null || geometry.vertices == null || geometry.polygonVertexIndex == null) continue;
			Array<Integer> slots = new Array<Integer>();
			Array<FbxConnection> incoming = byTo.get(node.data.id);
			if (incoming != null)
				for (FbxConnection c : incoming)
					if (materialIndex.containsKey(c.from)) slots.add(materialIndex.get(c.from));
			Mesh mesh = node.mesh;
			if (mesh == null) {
				// geometry bound to a joint
				mesh = new Mesh();
				mesh.name = node.data.label;
				mesh.setLinkToJoint(node.data.label);
				model.getMeshes().add(mesh);
			}
			buildGeometry(model, node, mesh, geometry, slots, lighting, skeleton, joints, byTo, deformersById);
		}

		// -- animations
		if (animated) buildAnimations(model, nodes, joints, byTo);

		if (skeleton != null) {
			HashMap<Integer, Integer> order = skeleton.sort();
			skeleton.makeBindPoseMatrices();
			if (order != null) skeleton.applySort(model, order);
		}
		if (model.getNumAnimations() > 0) model.getAnimationContext().setAnimation(model.getAnimation(skeleton != null && model.getNumAnimations() > 1 ? 1 : 0));
	}

	private MaterialStandard buildMaterial(Model model, FbxMaterialData data, HashMap<String, Array<FbxConnection>> byTo) {
		MaterialStandard material = new MaterialStandard(ModelReaderSettings.materialName(data.label));
		SurfaceStandard surface = material.getSurfaceDefault();
		if (data.diffuseColor != null) surface.diffuse.set(data.diffuseColor);
		if (data.diffuseFactor != null) surface.diffuse.multiply(surface.diffuse, data.diffuseFactor);
		if (data.ambientColor != null) surface.ambient.set(data.ambientColor);
		if (data.ambientFactor != null) surface.ambient.multiply(surface.ambient, data.ambientFactor);
		if (data.specularColor != null) surface.specular.set(data.specularColor);
		if (data.specularFactor != null) surface.specular.multiply(surface.specular, data.specularFactor);
		if (data.emissiveColor != null) surface.emission.set(data.emissiveColor);
		if (data.emissiveFactor != null) surface.emission.multiply(surface.emission, data.emissiveFactor);
		if (data.shininessExponent != null) surface.setShininess(data.shininessExponent);
		if (data.opacity != null) surface.setTransparency(1f - data.opacity);
		Array<FbxConnection> incoming = byTo.get(data.id);
		if (incoming != null)
			for (FbxConnection c : incoming)
				for (FbxTextureData texture : textures)
					if (texture.id.equals(c.from)) {
						String file = texture.relativeFileName != null ? texture.relativeFileName : texture.fileName;
						if (file == null) continue;
						Map map = new Map(mapType(c.property));
						map.setTexture(model.assets, settings.textureName(new Stream(file.replace('\\', '/')).getName()));
						surface.getMapList().put(map);
					}
		return material;
	}

	private static Map.MapType mapType(String property) {
		if (property == null) return Map.MapType.Diffuse;
		if (property.contains("Normal")) return Map.MapType.Normal;
		if (property.contains("Bump")) return Map.MapType.Height;
		if (property.contains("Specular")) return Map.MapType.Specular;
		if (property.contains("Transparen") || property.contains("Opacity")) return Map.MapType.Opacity;
		if (property.contains("Reflection")) return Map.MapType.Reflect;
		if (property.contains("Emissive")) return Map.MapType.Emission;
		return Map.MapType.Diffuse;
	}

	/** @return The local transform: T * Roff * Rp * Rpre * R * Rpost^-1 * Rp^-1 * Soff * Sp * S * Sp^-1. */
	private static Mat4x4 localMatrix(FbxTransform t, float[] c) {
		Mat4x4 m = new Mat4x4();
		m.translateLocal(new Vec3(c[0], c[1], c[2]));
		if (t.rotationOffset != null) m.translateLocal(t.rotationOffset);
		if (t.rotationPivot != null) m.translateLocal(t.rotationPivot);
		if (t.preRotation != null) m.rotate(euler(t.preRotation.x, t.preRotation.y, t.preRotation.z));
		m.rotate(euler(c[3], c[4], c[5]));
		if (t.postRotation != null) {
			Quat post = euler(t.postRotation.x, t.postRotation.y, t.postRotation.z);
			post.invert();
			m.rotate(post);
		}
		if (t.rotationPivot != null) m.translateLocal(new Vec3().multiply(t.rotationPivot, -1f));
		if (t.scalingOffset != null) m.translateLocal(t.scalingOffset);
		if (t.scalingPivot != null) m.translateLocal(t.scalingPivot);
		m.scale(new Vec3(c[6], c[7], c[8]));
		if (t.scalingPivot != null) m.translateLocal(new Vec3().multiply(t.scalingPivot, -1f));
		return m;
	}

	private static Transform localTransform(FbxTransform t, float[] components) {
		return new Transform().setMatrix(localMatrix(t, components));
	}

	/** Euler angles in degrees, X applied first. */
	private static Quat euler(float x, float y, float z) {
		return new Quat().setAnglesZYX(MathFunc.toRadians(x), MathFunc.toRadians(y), MathFunc.toRadians(z));
	}

	private static Mat4x4 worldOf(Node node) {
		if (node.world == null) {
			Mat4x4 local = localMatrix(node.data.transform, node.data.transform.components);
			node.world = node.parent == null ? local : new Mat4x4().multiply(worldOf(node.parent), local);
		}
		return node.world;
	}

	/** @return The world matrix of a joint in the bind pose of a cluster, else at rest. */
	private static Mat4x4 bindWorld(Node node, HashMap<String, Array<FbxConnection>> byTo, HashMap<String, FbxDeformer> deformers) {
		for (FbxDeformer cluster : deformers.values())
			if (cluster.transformLink != null && cluster.transformLink.length == 16) {
				Array<FbxConnection> incoming = byTo.get(cluster.id);
				if (incoming != null)
					for (FbxConnection c : incoming)
						if (c.from.equals(node.data.id)) return toMatrix(cluster.transformLink);
			}
		return worldOf(node);
	}

	private static Mat4x4 toMatrix(double[] values) {
		Mat4x4 m = new Mat4x4();
		for (int i = 0; i < 16; i++)
			m.m[i] = (float) values[i];
		return m;
	}

	private void buildGeometry(Model model, Node node, Mesh mesh, FbxGeometry g, Array<Integer> slots, LightingMode lighting,
			Skeleton skeleton, Array<Node> joints, HashMap<String, Array<FbxConnection>> byTo, HashMap<String, FbxDeformer> deformers) {
		final int numPoints = g.vertices.length / 3;
		final int numCorners = g.polygonVertexIndex.length;
		final VertexData vertices = new VertexData();
		vertices.positions = new Vec3Array(numPoints);
		Vec3 v = new Vec3();
		for (int i = 0; i < numPoints; i++)
			vertices.positions.set(i, v.set(g.vertices[i * 3], g.vertices[i * 3 + 1], g.vertices[i * 3 + 2]).add(g.firstVertex));

		// geometric transform, then the bind matrix of a skin, are baked into the vertices
		Mat4x4 bake = localMatrix(node.data.geometricTransform, node.data.geometricTransform.components);
		SkinData skin = skeleton == null ? null : buildSkin(g, numPoints, joints, byTo, deformers);
		if (skin != null) {
			Mat4x4 bind = meshBind(g, byTo, deformers);
			bake = new Mat4x4().multiply(bind != null ? bind : worldOf(node), bake);
			mesh.setTransform(null);
			vertices.skin = skin;
		}

		int normalMode = g.normals == null ? 0 : g.normals.length / 3 == numCorners ? 1 : g.normals.length / 3 == numPoints ? 2 : 0;
		if (normalMode != 0) vertices.normals = new Vec3Array(g.normals.clone());
		float[] uv0 = g.uvs.get(0), uv1 = g.uvs.get(1);
		int[] uvIndex0 = g.uvIndexes.get(0), uvIndex1 = g.uvIndexes.get(1);
		if (uv0 != null) vertices.texCoords = new Vec2Array(uv0.clone());
		if (uv1 != null) vertices.texCoords2 = new Vec2Array(uv1.clone());
		int numColors = g.colors == null ? 0 : g.colors.length / 4;
		if (numColors > 0) {
			vertices.colors = new VecByteArray(4, numColors);
			byte[] raw = vertices.colors.raw();
			for (int i = 0; i < numColors * 4; i++)
				raw[i] = (byte) Math.round(Math.max(0f, Math.min(1f, g.colors[i])) * 255f);
		}
		if (!bake.isIdentity()) vertices.multiply(bake);

		GeometryIndexed.FaceStorage storage = new GeometryIndexed.FaceStorage();
		VertexIndexed.Array polygon = new VertexIndexed.Array();
		int polygonIndex = 0;
		for (int corner = 0; corner < numCorners; corner++) {
			int index = g.polygonVertexIndex[corner];
			boolean end = index < 0;
			int point = end ? ~index : index;
			int normal = normalMode == 1 ? corner : normalMode == 2 ? point : -1;
			int t0 = uv0 == null ? -1 : uvIndex0 != null ? uvIndex0[corner] : uv0.length / 2 == numCorners ? corner : point;
			int t1 = uv1 == null ? -1 : uvIndex1 != null ? uvIndex1[corner] : uv1.length / 2 == numCorners ? corner : point;
			int color = numColors == 0 ? -1 : g.colorIndexes != null ? g.colorIndexes[corner] : numColors == numCorners ? corner : point;
			polygon.addVertex(point, t0, t1, normal, color, skin != null ? point : -1);
			if (end) {
				int slot = g.materials == null || g.materials.length == 0 ? 0 : g.materials[g.materials.length == 1 ? 0 : Math.min(polygonIndex, g.materials.length - 1)];
				Integer material = slot >= 0 && slot < slots.size() ? slots.get(slot) : (slots.isEmpty() ? -1 : slots.get(0));
				long smooth = g.smoothing != null && polygonIndex < g.smoothing.length ? g.smoothing[polygonIndex] : 1;
				storage.getStorage(material).storePolygon(smooth, polygon, vertices.positions);
				polygonIndex++;
			}
		}

		GeometryIndexed indexed = new GeometryIndexed(lighting, settings.lightingSmoothAngle);
		indexed.setFaces(storage);
		Mesh target = new Mesh();
		target.getGeometries().addAll(indexed.buildGeometry(vertices, false, g.shapes.isEmpty()));
		if (animated && !g.shapes.isEmpty()) {
			HashMap<String, VertexData> shapes = new HashMap<String, VertexData>();
			for (FbxShape shape : g.shapes) {
				if (shape.vertices == null || shape.indexes == null) continue;
				VertexData t = new VertexData();
				t.positions = new Vec3Array(numPoints);
				for (int i = 0; i < numPoints; i++)
					t.positions.set(i, v.set(g.vertices[i * 3], g.vertices[i * 3 + 1], g.vertices[i * 3 + 2]).add(g.firstVertex));
				for (int i = 0; i < shape.indexes.length && i * 3 + 2 < shape.vertices.length; i++) {
					int point = shape.indexes[i];
					if (point < 0 || point >= numPoints) continue;
					t.positions.get(point, v);
					v.add((float) shape.vertices[i * 3], (float) shape.vertices[i * 3 + 1], (float) shape.vertices[i * 3 + 2]);
					t.positions.set(point, v);
				}
				if (!bake.isIdentity()) t.multiply(bake);
				shapes.put(shape.label, t);
			}
			indexed.fillTargets(target, shapes);
		}
		for (com.ixledex.model.GeometryData geometry : target.getGeometries())
			mesh.addGeometry(geometry);
	}

	/** @return The skin of the geometry from its clusters, or null without skin. */
	private SkinData buildSkin(FbxGeometry g, int numPoints, Array<Node> joints, HashMap<String, Array<FbxConnection>> byTo,
			HashMap<String, FbxDeformer> deformers) {
		Array<FbxDeformer> clusters = clustersOf(g, byTo, deformers);
		if (clusters.isEmpty()) return null;
		Array<Array<int[]>> influences = new Array<Array<int[]>>(numPoints);
		Array<Array<Float>> weights = new Array<Array<Float>>(numPoints);
		for (int i = 0; i < numPoints; i++) {
			influences.add(new Array<int[]>(2));
			weights.add(new Array<Float>(2));
		}
		for (FbxDeformer cluster : clusters) {
			int joint = -1;
			Array<FbxConnection> incoming = byTo.get(cluster.id);
			if (incoming != null)
				for (FbxConnection c : incoming)
					for (Node node : joints)
						if (node.data.id.equals(c.from)) joint = node.jointIndex;
			if (joint < 0 || cluster.indexes == null || cluster.weights == null) continue;
			for (int i = 0; i < cluster.indexes.length && i < cluster.weights.length; i++) {
				int point = cluster.indexes[i];
				if (point < 0 || point >= numPoints) continue;
				influences.get(point).add(new int[] { joint });
				weights.get(point).add(cluster.weights[i]);
			}
		}
		SkinData skin = new SkinData(numPoints);
		for (int i = 0; i < numPoints; i++) {
			SkinVertex vertex = new SkinVertex(influences.get(i).size());
			for (int k = 0; k < vertex.ids.length; k++) {
				vertex.ids[k] = influences.get(i).get(k)[0];
				vertex.weights[k] = weights.get(i).get(k);
			}
			vertex.weld();
			skin.skinVertices.set(i, vertex);
		}
		return skin;
	}

	private static Array<FbxDeformer> clustersOf(FbxGeometry g, HashMap<String, Array<FbxConnection>> byTo, HashMap<String, FbxDeformer> deformers) {
		Array<FbxDeformer> result = new Array<FbxDeformer>();
		Array<FbxConnection> toGeometry = byTo.get(g.id);
		if (toGeometry == null) return result;
		for (FbxConnection c : toGeometry) {
			FbxDeformer skin = deformers.get(c.from);
			if (skin == null) continue;
			Array<FbxConnection> toSkin = byTo.get(skin.id);
			if (toSkin != null)
				for (FbxConnection k : toSkin)
					if (deformers.containsKey(k.from)) result.add(deformers.get(k.from));
			if (skin.indexes != null) result.add(skin);
		}
		return result;
	}

	/** @return The mesh matrix when the skin was bound (Transform of the first cluster), or null. */
	private static Mat4x4 meshBind(FbxGeometry g, HashMap<String, Array<FbxConnection>> byTo, HashMap<String, FbxDeformer> deformers) {
		for (FbxDeformer cluster : clustersOf(g, byTo, deformers))
			if (cluster.transform != null && cluster.transform.length == 16) return toMatrix(cluster.transform);
		return null;
	}

	// -----------------------------------------------------//
	// SECTION: animation
	// -----------------------------------------------------//

	/** The curves of one model: [T, R, S][X, Y, Z]. */
	private static final class Curves {
		final FbxKeyData[][] keys = new FbxKeyData[3][3];
		final float[][] defaults = new float[3][3];
		final boolean[][] hasDefault = new boolean[3][3];
	}

	private void buildAnimations(Model model, LinkedHashMap<String, Node> nodes, Array<Node> joints, HashMap<String, Array<FbxConnection>> byTo) {
		final HashMap<String, FbxKeyData> curvesById = new HashMap<String, FbxKeyData>();
		for (FbxKeyData curve : curves)
			curvesById.put(curve.id, curve);
		Array<String> names = new Array<String>();
		Array<HashMap<Node, Curves>> animations = new Array<HashMap<Node, Curves>>();

		// FBX 7: stack <- layer <- curve node <- curves; curve node -> model property
		for (FbxAnimationStack stack : animationStacks.isEmpty() && !curveNodes.isEmpty() ? Array.of(new FbxAnimationStack()) : animationStacks) {
			HashMap<Node, Curves> take = new HashMap<Node, Curves>();
			for (FbxAnimationCurveNode curveNode : curveNodes) {
				if (stack.id != null && !inStack(curveNode, stack, byTo)) continue;
				for (FbxConnection c : connections) {
					if (!c.from.equals(curveNode.id) || c.property == null) continue;
					Node node = nodes.get(c.to);
					int component = c.property.contains("Translation") ? 0 : c.property.contains("Rotation") ? 1 : c.property.contains("Scaling") ? 2 : -1;
					if (node == null || component < 0) continue;
					Curves curvesOfNode = take.get(node);
					if (curvesOfNode == null) take.put(node, curvesOfNode = new Curves());
					Array<FbxConnection> incoming = byTo.get(curveNode.id);
					if (incoming == null) continue;
					for (FbxConnection k : incoming) {
						FbxKeyData curve = curvesById.get(k.from);
						int axis = k.property == null ? -1 : k.property.endsWith("X") ? 0 : k.property.endsWith("Y") ? 1 : k.property.endsWith("Z") ? 2 : -1;
						if (curve != null && axis >= 0) curvesOfNode.keys[component][axis] = curve;
					}
				}
			}
			if (!take.isEmpty()) {
				names.add(stack.label != null ? stack.label : settings.getDefaultSkinAnimName());
				animations.add(take);
			}
		}
		// FBX 6: takes of channels by model name
		for (FbxTake fbxTake : takes) {
			HashMap<Node, Curves> take = new HashMap<Node, Curves>();
			for (FbxTakeGroup group : fbxTake.groups) {
				Node node = nodes.get(group.id);
				if (node == null) continue;
				Curves curvesOfNode = new Curves();
				for (int component = 0; component < 3; component++)
					for (int axis = 0; axis < 3; axis++) {
						FbxChannel channel = group.channelsByType[component][axis];
						if (channel == null) continue;
						if (channel.keyData != null && channel.keyData.times.length > 0)
							curvesOfNode.keys[component][axis] = channel.keyData;
						curvesOfNode.defaults[component][axis] = channel.defaultValue;
						curvesOfNode.hasDefault[component][axis] = true;
					}
				take.put(node, curvesOfNode);
			}
			if (!take.isEmpty()) {
				names.add(fbxTake.label != null ? fbxTake.label : settings.getDefaultSkinAnimName());
				animations.add(take);
			}
		}

		for (int t = 0; t < animations.size(); t++) {
			HashMap<Node, Curves> take = animations.get(t);
			float end = 0;
			Animation animation = new Animation();
			animation.name = names.get(t);
			if (!joints.isEmpty()) {
				JointMotion motion = model.skeleton.getBindPose().duplicateHierarchy(animation.name);
				for (Node node : joints) {
					KeyFrame<Transform> keys = keysOf(node, take.get(node));
					motion.joints[node.jointIndex].keys = keys;
					end = Math.max(end, keys.getEndTime());
				}
				animation.end = end;
				model.addAnimation(animation, motion);
			} else {
				model.addAnimation(animation);
			}
			if (t == 0)
				for (java.util.Map.Entry<Node, Curves> entry : take.entrySet()) {
					Node node = entry.getKey();
					if (node.mesh == null || node.jointIndex >= 0) continue;
					KeyFrame<Transform> keys = keysOf(node, entry.getValue());
					node.mesh.setTransforms(keys);
					end = Math.max(end, keys.getEndTime());
				}
			animation.end = Math.max(animation.end, end);
		}
	}

	private boolean inStack(FbxAnimationCurveNode curveNode, FbxAnimationStack stack, HashMap<String, Array<FbxConnection>> byTo) {
		for (FbxConnection c : connections)
			if (c.from.equals(curveNode.id))
				for (FbxConnection k : connections)
					if (k.from.equals(c.to) && k.to.equals(stack.id)) return true;
		return false;
	}

	/** @return One key at each key time of the curves; the components without curve keep their rest value. */
	private static KeyFrame<Transform> keysOf(Node node, Curves curves) {
		FbxTransform transform = node.data.transform;
		TreeSet<Long> times = new TreeSet<Long>();
		if (curves != null)
			for (FbxKeyData[] component : curves.keys)
				for (FbxKeyData curve : component)
					if (curve != null && curve.times != null)
						for (long time : curve.times)
							times.add(time);
		if (times.isEmpty()) times.add(0L);
		KeyFrame<Transform> keys = new KeyFrame<Transform>(times.size());
		float[] components = new float[9];
		for (long time : times) {
			System.arraycopy(transform.components, 0, components, 0, 9);
			if (curves != null)
				for (int c = 0; c < 3; c++)
					for (int a = 0; a < 3; a++) {
						if (curves.hasDefault[c][a]) components[c * 3 + a] = curves.defaults[c][a];
						if (curves.keys[c][a] != null) components[c * 3 + a] = valueAt(curves.keys[c][a], time);
					}
			keys.insert((float) (time / TICKS_PER_SECOND), localTransform(transform, components));
		}
		return keys;
	}

	/** @return The curve value at the time, linear between keys and held outside them. */
	private static float valueAt(FbxKeyData curve, long time) {
		long[] times = curve.times;
		float[] values = curve.values;
		int n = Math.min(times.length, values == null ? 0 : values.length);
		if (n == 0) return 0;
		if (time <= times[0]) return values[0];
		for (int i = 1; i < n; i++)
			if (time <= times[i]) {
				double f = (double) (time - times[i - 1]) / (times[i] - times[i - 1]);
				return (float) (values[i - 1] + (values[i] - values[i - 1]) * f);
			}
		return values[n - 1];
	}
}
