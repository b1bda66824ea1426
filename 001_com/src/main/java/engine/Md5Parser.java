/*
 * Reads MD5 text data through FileTokenizer and turns a .md5anim motion into engine joint keys.
 * readMotion checks the header with readHeader and then walks the keyword tokens, filling an
 * Md5Motion whose arrays are sized by the numJoints and numFrames values. toMotion maps those
 * joints onto a skeleton by name and turns each frame's packed component values into one Transform
 * key per joint. A hierarchy block has to come before any frame block, because each frame's value
 * count is derived from the flags and start indices that the hierarchy sets.
 */
package engine;

import com.ixledex.animation.Animation;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

/** Doom 3 MD5 data: the parts of a .md5mesh file, and the reading of .md5anim motions. */
public final class Md5Parser {

	/** The only MD5 version read. */
	private static final int VERSION = 10;

	/**
	 * Not read by readMotion or toMotion, which are static and take their settings as an argument.
	 */
	public final ModelReaderSettings settings;

	public Md5Parser(ModelReaderSettings settings) {
		this.settings = settings;
	}

	/** The joints (absolute bind pose) and meshes of a .md5mesh file. */
	public static final class Md5Data {
		public Joint[] joints;
		public Md5Mesh[] meshes;
	}

	public static final class Md5Mesh {
		public String name;
		public Md5Vertex[] vertices;
		/** Three vertex indices per triangle. */
		public int[] triangles;
		public Md5Weight[] weights;
		public SkinData skinData;
	}

	public static final class Md5Vertex {
		public Vec2 texCoord;
		public int firstWeight;
		public int weightCount;
	}

	/** A joint influence: the position in the joint frame and its weight. */
	public static final class Md5Weight {
		public int jointIndex;
		public float bias;
		public Vec3 position;
	}

	/** The content of a .md5anim file. */
	public static final class Md5Motion {
		public String name;
		/**
		 * Stays 24 when the file has no frameRate line; toMotion divides frame numbers by it to
		 * get key times.
		 */
		public float frameRate = 24;
		public String[] jointNames;
		public int[] parents;
		/** Which of tx, ty, tz, qx, qy, qz (bits 0 to 5) each frame gives for the joint. */
		public int[] flags;
		/** Index of the first frame component of the joint. */
		public int[] startIndices;
		public Vec3[] basePositions;
		public Vec3[] baseOrientations;
		/** The animated components of each frame. */
		public float[][] frames;
	}

	/** Reads "MD5Version 10". */
	public static final void readHeader(FileTokenizer tk) throws IOException {
		// Consumes exactly two tokens, so it must be the first read on a fresh tokenizer; any
		// other first keyword or any version but 10 throws IOException.
		String token = tk.nextString();
		if (!"MD5Version".equals(token)) throw new IOException("Not a MD5 file: " + token);
		int version = tk.nextInt();
		if (version != VERSION) throw new IOException("Unsupported MD5 version: " + version);
	}

	/** Reads a .md5anim stream. */
	public static final Md5Motion readMotion(ModelReaderSettings settings, Model model, Stream stream) throws IOException {
		FileTokenizer tk = new FileTokenizer(stream);
		tk.open();
		settings.fireStreamAccess_(stream);
		Md5Motion motion = new Md5Motion();
		motion.name = stream.getNameWithoutExtension();
		// The tokenizer is closed in finally even when parsing throws; the completeness check
		// below runs only after that.
		try {
			readHeader(tk);
			// Stays 0 until numJoints is read, and only that keyword allocates the per-joint
			// arrays, so hierarchy or baseframe blocks that come earlier read no joints.
			int numJoints = 0;
			// Keywords may come in any order; a token that matches none of them is skipped on its
			// own.
			while (tk.hasMoreTokens()) {
				String token = tk.nextString();
				if (token.equals("//")) {
					tk.ignoreLine();
				} else if (token.equals("commandline")) {
					// The command line is read as one spaced string and dropped.
					tk.nextStringWithSpace(null);
				} else if (token.equals("numFrames")) {
					// count rejects a negative value before it reaches an array allocation.
					motion.frames = new float[count(tk.nextInt())][];
				} else if (token.equals("numJoints")) {
					numJoints = count(tk.nextInt());
					motion.jointNames = new String[numJoints];
					motion.parents = new int[numJoints];
					motion.flags = new int[numJoints];
					motion.startIndices = new int[numJoints];
					motion.basePositions = new Vec3[numJoints];
					motion.baseOrientations = new Vec3[numJoints];
				} else if (token.equals("frameRate")) {
					motion.frameRate = tk.nextFloat();
				} else if (token.equals("numAnimatedComponents")) {
					// The stored component count is discarded; numComponents derives the frame
					// length from the hierarchy instead.
					tk.nextInt();
				} else if (token.equals("hierarchy")) {
					tk.ignoreToken(); // {
					for (int j = 0; j < numJoints; j++) {
						motion.jointNames[j] = tk.nextStringWithSpace(null).trim();
						motion.parents[j] = tk.nextInt();
						motion.flags[j] = tk.nextInt();
						motion.startIndices[j] = tk.nextInt();
						tk.ignoreLine(); // a comment may follow
						// A parent must be -1 or a lower index, which keeps the hierarchy acyclic;
						// joint 0 can therefore only be a root.
						if (motion.parents[j] < -1 || motion.parents[j] >= j) throw new IOException("Invalid joint parent: " + motion.parents[j]);
					}
					// skipTo consumes up to the closing brace, so entries beyond numJoints are
					// ignored.
					skipTo(tk, "}");
				} else if (token.equals("bounds")) {
					skipTo(tk, "}");
				} else if (token.equals("baseframe")) {
					tk.ignoreToken(); // {
					for (int j = 0; j < numJoints; j++) {
						// Each joint has a parenthesised position and then a parenthesised
						// orientation that holds only the quaternion x, y and z.
						motion.basePositions[j] = readVec3(tk);
						motion.baseOrientations[j] = readVec3(tk);
					}
					skipTo(tk, "}");
				} else if (token.equals("frame")) {
					int index = tk.nextInt();
					// A frame before numFrames or with an index outside it aborts the read; a
					// repeated index replaces the earlier values.
					if (motion.frames == null || index < 0 || index >= motion.frames.length) throw new IOException("Invalid frame: " + index);
					tk.ignoreToken(); // {
					// Sized from flags and startIndices, so the hierarchy must already have been
					// read.
					float[] values = new float[numComponents(motion)];
					for (int i = 0; i < values.length; i++)
						values[i] = tk.nextFloat();
					motion.frames[index] = values;
					skipTo(tk, "}");
				}
			}
		} finally {
			tk.close();
		}
		// Frames that the file never gives stay null and are skipped by toMotion.
		if (motion.jointNames == null || motion.frames == null) throw new IOException("Incomplete MD5 animation: " + stream.getName());
		return motion;
	}

	/**
	 * Turns a motion into joint keys, one per frame.
	 * @param skeleton The joints follow the order of its bind pose (by name); null keeps the file order. */
	public static final Motion toMotion(Md5Motion motion, Skeleton skeleton) {
		final int numJoints = motion.jointNames.length;
		final int[] target = new int[numJoints];
		// target maps each file joint to its slot: the skeleton's id for that name when it is
		// found, otherwise the joint's own file index.
		for (int j = 0; j < numJoints; j++) {
			int index = skeleton == null ? -1 : skeleton.jointNameToID(motion.jointNames[j]);
			target[j] = index >= 0 ? index : j;
		}
		// With a skeleton the array also has room for every bind-pose joint, even those the file
		// does not name.
		final int count = skeleton == null ? numJoints : Math.max(numJoints, skeleton.getBindPose().joints.length);
		final Joint[] joints = new Joint[count];
		for (int j = 0; j < numJoints; j++) {
			Joint joint = new Joint(motion.jointNames[j]);
			// Parents are remapped through target, so they point into the same ordering as the
			// joints.
			joint.setParent(motion.parents[j] < 0 ? -1 : target[motion.parents[j]]);
			joints[target[j]] = joint;
		}
		// Gaps can only occur with a skeleton, since without one target is the identity over all
		// count slots.
		for (int j = 0; j < count; j++)
			if (joints[j] == null) {
				// joints the file does not animate keep their bind pose
				Joint bind = skeleton.getBindPose().joints[j];
				joints[j] = new Joint(bind.getName());
				joints[j].setParent(bind.getParent());
				joints[j].keys.insert(0f, bind.keys.getValueAt(0).clone());
			}

		// Scratch vectors are reset from the base frame for every joint and frame; only the
		// flagged components are replaced.
		final Vec3 position = new Vec3(), orientation = new Vec3();
		for (int f = 0; f < motion.frames.length; f++) {
			float[] values = motion.frames[f];
			if (values == null) continue;
			// For example, frame 48 at 24 fps is keyed at 2.0 s.
			float time = f / motion.frameRate;
			for (int j = 0; j < numJoints; j++) {
				position.set(motion.basePositions[j]);
				orientation.set(motion.baseOrientations[j]);
				// Components are consumed in tx, ty, tz, qx, qy, qz order from startIndices; flags
				// 41 (bits 0, 3, 5) with start 7 read tx from values[7], qx from values[8] and qz
				// from values[9].
				int flags = motion.flags[j], next = motion.startIndices[j];
				if ((flags & 1) != 0) position.x = values[next++];
				if ((flags & 2) != 0) position.y = values[next++];
				if ((flags & 4) != 0) position.z = values[next++];
				if ((flags & 8) != 0) orientation.x = values[next++];
				if ((flags & 16) != 0) orientation.y = values[next++];
				if ((flags & 32) != 0) orientation.z = values[next++];
				Transform key = new Transform();
				key.setPosition(position);
				key.setRotation(toQuat(orientation));
				joints[target[j]].keys.insert(time, key);
			}
		}
		// Only joints that got no frame key and no bind-pose key reach this step; they get a
		// default Transform key at time 0.
		for (Joint joint : joints)
			if (joint.keys.isEmpty()) joint.keys.insert(0f, new Transform());

		Animation animation = new Animation();
		animation.name = motion.name;
		// The end is the time of the last frame: 49 frames at 24 fps end at 2.0 s, and no frames
		// gives 0.
		animation.end = Math.max(0, motion.frames.length - 1) / motion.frameRate;
		JointMotion jointMotion = new JointMotion(motion.name, joints);
		animation.skeletonMotion = motion.name;
		return new Motion(animation, jointMotion);
	}

	/** The unit quaternion of the x, y, z part, with the w the mesh joints use. */
	private static Quat toQuat(Vec3 q) {
		// w is recovered from the unit length; for (0.6, 0, 0) it is -0.8, and a vector of length
		// 1 or more gives 0.
		float w = 1.0f - q.x * q.x - q.y * q.y - q.z * q.z;
		w = (w <= 0f) ? 0f : -MathFunc.sqrt(w);
		return new Quat().set(q.x, q.y, q.z, w);
	}

	private static int numComponents(Md5Motion motion) {
		int max = 0;
		for (int j = 0; j < motion.flags.length; j++)
			max = Math.max(max, motion.startIndices[j] + Integer.bitCount(motion.flags[j] & 63));
		return max;
	}

	private static Vec3 readVec3(FileTokenizer tk) throws IOException {
		tk.ignoreToken(); // (
		Vec3 v = new Vec3(tk.nextFloat(), tk.nextFloat(), tk.nextFloat());
		tk.ignoreToken(); // )
		return v;
	}

	/**
	 * Returns at the first exact match, or without error when the input ends.
	 */
	private static void skipTo(FileTokenizer tk, String end) throws IOException {
		while (tk.hasMoreTokens())
			if (end.equals(tk.nextString())) return;
	}

	private static int count(int count) throws IOException {
		if (count < 0) throw new IOException("Invalid count: " + count);
		return count;
	}
}
