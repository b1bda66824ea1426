/*
 * Parses a binary MS3D model, version 4, completely within the constructor. The constructor reads
 * the sections in the order the file stores them: header, vertices, triangles, groups, materials,
 * animation info and joints, then the optional comment block and the extended bone weights. Each
 * inner class is non-static and reads its own record from the outer stream field inside its
 * constructor, so records have to be built one after another while that field is set. Joints scale
 * their key times by animationInfo.fps, so the animation info has to be read before any joint.
 */
package loader;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.IByteInputStream;
import com.ixledex.math.Color4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.KeyFramer;

import java.io.IOException;

public final class Ms3dData {
	/**
	 * This is the shared read cursor for every inner-class constructor; it is non-null only while
	 * the outer constructor is running.
	 */
	IByteInputStream stream;
	public final Vertex[] vertices;
	public final Triangle[] triangles;
	public final Group[] groups;
	public final Material2[] materials;
	public final AnimationInfo animationInfo;
	public final Joint2[] joints;

	final class Header {
		final byte[] id = new byte[10];
		final int version;

		public Header() throws IOException {
			stream.readBytes(id, 0, id.length);
			version = stream.readInt();
		}
	}

	/**
	 * A vertex starts with its single file bone at full weight, 100, in slot 0, with the other
	 * slots set to -1 and weight 0; applyBoneWeights may fill in the rest later.
	 */
	public final class Vertex {
		public final int[] boneIndices = new int[4];
		public final int[] boneWeights = new int[4];
		public final Vec3 position;

		public Vertex() throws IOException {
			java.util.Arrays.fill(boneIndices, -1);
			java.util.Arrays.fill(boneWeights, 0);
			// A leading byte is read and discarded.
			stream.readByte();
			position = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
			boneIndices[0] = readBoneIndex();
			boneWeights[0] = 100;
			stream.readByte();
		}
	}

	public final class Triangle {
		public final int[] vertexIndices = new int[3];
		private Vec3[] normals = new Vec3[3];
		public final Vec2[] uvs = new Vec2[3];
		public final int smoothingGroup;

		public Triangle() throws IOException {
			stream.readShort();
			// Indices are read as unsigned 16-bit values, so a stored 0xFFFF becomes 65535, not
			// -1.
			for (int i = 0; i < 3; ++i) { vertexIndices[i] = stream.readShort() & 0xffff; }
			for (int i = 0; i < 3; ++i) { normals[i] = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat()); }
			final float[] xs = new float[3];
			final float[] ys = new float[3];
			for (int i = 0; i < 3; ++i) { xs[i] = stream.readFloat(); }
			// All three U values come first, then all three V values; each V is flipped, so a
			// stored 0.25 becomes 0.75.
			for (int i = 0; i < 3; ++i) { ys[i] = 1f - stream.readFloat(); }
			for (int i = 0; i < 3; ++i) { uvs[i] = new Vec2(xs[i], ys[i]); }
			smoothingGroup = stream.readByte();
			stream.readByte();
		}
	}

	public final class Group {
		public final String name;
		public final int[] triangleIndices;
		public final int materialIndex;
		public final int triangleCount;

		public Group() throws IOException {
			// A leading byte is read and discarded, followed by a 32-byte name buffer and an
			// unsigned triangle count.
			stream.readByte();
			final byte[] bytes = new byte[32];
			stream.readBytes(bytes, 0, bytes.length);
			name = decodeName(bytes);
			triangleCount = stream.readShort() & 0xffff;
			triangleIndices = new int[triangleCount];
			for (int i = 0; i < triangleIndices.length; ++i) { triangleIndices[i] = stream.readShort() & 0xffff; }
			materialIndex = stream.readByte();
		}
	}

	public final class Material2 {
		public final String name, texture, overlayTexture;
		public final Color4 ambient, diffuse, specular, emissive;
		public final float shininess, transparency;

		public Material2() throws IOException {
			final byte[] nameBytes = new byte[32];
			final byte[] texBytes = new byte[128];
			final byte[] ovrBytes = new byte[128];
			stream.readBytes(nameBytes, 0, nameBytes.length);
			ambient = new Color4(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
			diffuse = new Color4(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
			specular = new Color4(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
			emissive = new Color4(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
			shininess = stream.readFloat();
			transparency = stream.readFloat();
			// A byte between the transparency value and the texture names is read and discarded.
			stream.readByte();
			stream.readBytes(texBytes, 0, texBytes.length);
			stream.readBytes(ovrBytes, 0, ovrBytes.length);
			name = decodeName(nameBytes);
			texture = decodeName(texBytes);
			overlayTexture = decodeName(ovrBytes);
		}
	}

	public final class AnimationInfo {
		public float fps;

		/**
		 * Only fps is kept; the time and frame count are read just to advance the stream.
		 */
		public AnimationInfo() throws IOException {
			fps = stream.readFloat();
			final float time = stream.readFloat();
			final int frameCount = stream.readInt();
		}
	}

	public final class Joint2 {
		public final String name;
		public final String parentName;
		public final Transform transform;
		public KeyFrame<Transform> keyFrame;
		public int index;
		private final int rotationKeyCount;
		private final int positionKeyCount;
		private Ms3dData owner = Ms3dData.this;

		public Joint2() throws IOException {
			final byte[] nameBytes = new byte[32];
			final byte[] parentNameBytes = new byte[32];

			final KeyFramer keyFramer = new KeyFramer();

			stream.readByte();
			stream.readBytes(nameBytes, 0, nameBytes.length);
			stream.readBytes(parentNameBytes, 0, parentNameBytes.length);

			final Vec3 rotation = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
			final Vec3 position = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());

			// The rotation keys are stored first in the file, then the position keys, each block
			// preceded by its count.
			rotationKeyCount = stream.readShort();
			positionKeyCount = stream.readShort();
			for (int i = 0; i < rotationKeyCount; ++i) {
				final KeyData<Vec3> kd = readKeyData();
				final Quat quat = new Quat().setAnglesZYX(kd.value.x, kd.value.y, kd.value.z);
				// Key times are converted to frames: a time of 0.5 at 24 fps becomes key 12. This
				// depends on animationInfo already being set.
				keyFramer.rotMap.put(kd.time * animationInfo.fps, quat);
			}
			for (int i = 0; i < positionKeyCount; ++i) {
				final KeyData<Vec3> kd = readKeyData();
				keyFramer.posMap.put(kd.time * animationInfo.fps, kd.value);
			}
			transform = new Transform();
			final Quat quat = new Quat().setAnglesZYX(rotation.x, rotation.y, rotation.z);
			// The rest rotation and position are written only when they differ from identity and
			// zero, so an untransformed joint keeps a default Transform.
			if (!quat.isIdentity()) {
				transform.setRotation(quat);
			}
			if (!position.isZeroVector()) {
				transform.setPosition(position);
			}
			this.name = decodeName(nameBytes);
			this.parentName = decodeName(parentNameBytes);
			this.keyFrame = keyFramer.buildKeyFrame();
			// An empty key frame is replaced by null, so a joint without animation has keyFrame ==
			// null.
			if (keyFrame != null) {
				if (keyFrame.isEmpty()) {
					keyFrame = null;
				}
			}
		}

		private KeyData<Vec3> readKeyData() throws IOException {
			final float time = (float) stream.readFloat();
			final Vec3 value = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
			return new KeyData<Vec3>(time, value);
		}
	}

	public Ms3dData(final IByteInputStream stream) throws IOException {
		this.stream = stream;
		/* Header */
		final Header header = new Header();
		final String id = new String(header.id);
		// Both the 10-byte id and the version must match, otherwise an IOException is thrown.
		if (!id.equals("MS3D000000")) {
			throw new IOException("Wrong MS3D format");
		}
		final int version = header.version;
		if (version != 4) {
			throw new IOException("Wrong MS3D format");
		}
		/* Vertices */
		vertices = readVertices();
		/* Triangles */
		triangles = readTriangles();
		/* Groups */
		groups = readGroups();
		/* Materials */
		materials = readMaterials();
		/* Animation info */
		animationInfo = new AnimationInfo();
		/* Joints */
		joints = readJoints();
		// The comment block comes before the extended weights in the file, so this order must be
		// kept; each block is read only if bytes remain.
		skipComments();
		applyBoneWeights();
		// Clearing the cursor means no inner-class constructor can read once parsing has finished.
		this.stream = null; //NOW END STREAM...
	}

	private Vertex[] readVertices() throws IOException {
		// Each section count is an unsigned 16-bit value, so it ranges from 0 to 65535.
		final int count = stream.readShort() & 0xffff;
		final Vertex[] vertices = new Vertex[count];
		for (int i = 0; i < count; ++i) { vertices[i] = new Vertex(); }
		return vertices;
	}

	private Triangle[] readTriangles() throws IOException {
		final int count = stream.readShort() & 0xffff;
		final Triangle[] triangles = new Triangle[count];
		for (int i = 0; i < count; ++i) { triangles[i] = new Triangle(); }
		return triangles;
	}

	private Group[] readGroups() throws IOException {
		final int count = stream.readShort() & 0xffff;
		final Group[] groups = new Group[count];
		for (int i = 0; i < count; ++i) { groups[i] = new Group(); }
		return groups;
	}

	private Material2[] readMaterials() throws IOException {
		final int count = stream.readShort() & 0xffff;
		final Material2[] materials = new Material2[count];
		for (int i = 0; i < count; ++i) { materials[i] = new Material2(); }
		return materials;
	}

	private Joint2[] readJoints() throws IOException {
		final int count = stream.readShort() & 0xffff;
		final Joint2[] joints = new Joint2[count];
		for (int i = 0; i < count; ++i) { joints[i] = new Joint2(); }
		return joints;
	}

	private void applyBoneWeights() throws IOException {
		// When no bytes remain, every vertex keeps its single bone at weight 100.
		if (stream.available() <= 0) {
			return;
		}
		final int vertexCount = vertices.length;
		final int subVersion = stream.readInt();
		if (subVersion == 1 || subVersion == 2) {
			for (int i = 0; i < vertexCount; ++i) {
				final Vertex vertex = vertices[i];
				vertex.boneIndices[1] = readBoneIndex();
				vertex.boneIndices[2] = readBoneIndex();
				vertex.boneIndices[3] = readBoneIndex();
				vertex.boneWeights[0] = stream.readByte();
				vertex.boneWeights[1] = stream.readByte();
				vertex.boneWeights[2] = stream.readByte();
				// The fourth weight is what remains of 100: for weights 60, 30 and 10 it is 0. If
				// the three read weights are all zero, the remainder is 100 and is moved to slot 0
				// instead.
				vertex.boneWeights[3] = 100 - (vertex.boneWeights[0] + vertex.boneWeights[1] + vertex.boneWeights[2]);
				if (vertex.boneWeights[3] == 100) {
					vertex.boneWeights[0] = 100;
					vertex.boneWeights[1] = 0;
					vertex.boneWeights[2] = 0;
					vertex.boneWeights[3] = 0;
				}
				if (subVersion == 2) {
					// Sub-version 2 stores an extra int after each vertex's weights; it is read
					// and discarded.
					final int extra = stream.readInt();
				}
			}
		}
		for (int i = 0; i < vertexCount; ++i) {
			final int[] joints = vertices[i].boneIndices;
			for (int n = 0; n < 4; ++n) {
				// The raw byte 0xff means no joint and becomes -1.
				if (joints[n] == 0xff) {
					joints[n] = -1;
				}
			}
		}
	}

	private void skipComments() throws IOException {
		if (stream.available() <= 0) {
			return;
		}
		final int subVersion = stream.readInt();
		// For sub-version 1, the block holds three lists of (index, length, bytes) entries, for
		// groups, materials and joints, then a flag and an optional model comment; for any other
		// sub-version only that int is consumed.
		if (subVersion == 1) {
			final int groupCommentCount = stream.readInt();
			for (int i = 0; i < groupCommentCount; ++i) {
				final int groupIndex = stream.readInt();
				final int length = stream.readInt();
				// A length of zero or less skips nothing.
				if (length > 0) {
					stream.skip(length);
				}
			}
			final int materialCommentCount = stream.readInt();
			for (int i = 0; i < materialCommentCount; ++i) {
				final int materialIndex = stream.readInt();
				final int length = stream.readInt();
				if (length > 0) {
					stream.skip(length);
				}
			}
			final int jointCommentCount = stream.readInt();
			for (int i = 0; i < jointCommentCount; ++i) {
				final int jointIndex = stream.readInt();
				final int length = stream.readInt();
				if (length > 0) {
					stream.skip(length);
				}
			}
			final int hasModelComment = stream.readInt();
			if (hasModelComment == 1) {
				final int length = stream.readInt();
				if (length > 0) {
					stream.skip(length);
				}
			}
		}
	}

	final int readBoneIndex() throws IOException {
		final int boneIndex = stream.readByte();
		return boneIndex == 0xff ? -1 : boneIndex; // boneIndex == 0xff -> no joint
	}

	/**
	 * Names are stored in fixed-size, zero-padded buffers. The text is taken up to the first zero
	 * byte, so "Hip" followed by zeros gives "Hip". A zero in the first byte gives null, and a
	 * buffer with no zero is used whole.
	 */
	static String decodeName(final byte[] bytes) {
		final int count = bytes.length;
		for (int i = 0; i < count; ++i) {
			if (bytes[i] == 0) {
				return i == 0 ? null : new String(bytes, 0, i);
			}
		}
		return new String(bytes, 0, bytes.length);
	}

}
