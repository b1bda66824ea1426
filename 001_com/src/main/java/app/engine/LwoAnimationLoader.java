/*
 * Parses a LightWave scene stream block by block into a LwsScene.Motion, then bakes the animation
 * from what it read. While parsing, `object`, `track` and `channel` point at the item and motion
 * channel opened most recently, so each property, Envelope and ParentItem line applies to the last
 * LoadObjectLayer, AddNullObject or AddBone before it. After the stream is closed, each track's
 * envelopes are sampled into transform keys. Objects are then baked parents first, and each
 * object's bones and muscle solvers follow.
 */
package app.engine;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.Stream;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Reads a LightWave scene (.lws): the objects and bones with their motion channels, turned into
 * transform keys and baked along the object hierarchy.
 */
public final class LwoAnimationLoader {

	/** Item ids of objects and bones in ParentItem lines. */
	private static final int OBJECT_ID = 1, BONE_ID = 4;

	/** The channels read for one object or bone: [channel][key] = {time, value}. */
	private static final class Track {
		final LwsScene.AnimTrack target;
		/**
		 * Slot index is the scene's channel number 0–8, in the order keys() reads them; a slot
		 * stays null until an Envelope follows a Channel line with that number.
		 */
		final Array<float[]>[] channels;
		/**
		 * Raw ParentItem id, -1 when none was read; link() splits it into a type in the top four
		 * bits and an index in the rest.
		 */
		int parentId = -1;

		@SuppressWarnings("unchecked")
		Track(LwsScene.AnimTrack target) {
			this.target = target;
			this.channels = new Array[9];
		}
	}

	public LwoAnimationLoader() {
	}

	/**
	 * A malformed number throws out of the parse loop, and the finally block still closes the
	 * stream; the post-processing runs only when the whole scene parsed.
	 */
	public final LwsScene.Motion load(Stream stream, ModelReaderSettings settings) throws IOException {
		final LwsScene.Scene2 scene = new LwsScene.Scene2();
		final Array<Track> tracks = new Array<Track>();
		stream.open();
		settings.fireStreamAccess_(stream);
		try (LwsReader reader = new LwsReader(stream)) {
			LwsScene.LwsObject object = null;
			Track track = null;
			// -1 means no channel is open, so an Envelope is dropped.
			int channel = -1;
			LwsReader.Block2 block;
			while ((block = reader.readBlock()) != null) {
				LwsReader.Line2 line = block.getLine(0);
				String value = line.value;
				switch (line.token) {
					case PreviewFirstFrame:
						scene.firstFrame = parseInt(value);
						break;
					case PreviewLastFrame:
						scene.lastFrame = parseInt(value);
						break;
					case CurrentFrame:
						scene.currentFrame = parseInt(value);
						break;
					case FramesPerSecond:
						// Rounded to whole frames, so 29.97 becomes 30.
						scene.framesPerSecond = Math.round(Float.parseFloat(value));
						break;
					case LoadObjectLayer:
					case AddNullObject: {
						object = new LwsScene.LwsObject();
						StringTokenizer st = new StringTokenizer(value == null ? "" : value);
						// Only object layers carry a leading layer number; null objects start
						// directly with their name.
						if (line.token == LwsScene.LwsToken.LoadObjectLayer && st.hasMoreTokens()) object.objectIndex = parseInt(st.nextToken());
						// an item id (hexadecimal) may come before the name
						String name = st.hasMoreTokens() ? st.nextToken("").trim() : "";
						int space = name.indexOf(' ');
						// Example: "1 10000000 box.lwo" gives objectIndex 1 and name "box.lwo"; a
						// first word that is not exactly eight hex digits stays part of the name.
						if (space > 0 && name.substring(0, space).matches("[0-9A-Fa-f]{8}")) name = name.substring(space + 1).trim();
						object.name = name;
						scene.objects.add(object);
						tracks.add(track = new Track(object));
						break;
					}
					case AddBone: {
						// A bone before any object has no owner and is skipped, and `track` keeps
						// pointing at the previous item.
						if (object == null) break;
						LwsScene.Bone bone = new LwsScene.Bone();
						// The index is the bone's position in its object, so the default names run
						// Bone0, Bone1 and so on.
						bone.boneIndex = object.bones.size();
						bone.name = "Bone" + bone.boneIndex;
						object.bones.add(bone);
						tracks.add(track = new Track(bone));
						break;
					}
					case BoneName:
						if (track != null && track.target instanceof LwsScene.Bone) ((LwsScene.Bone) track.target).name = value;
						break;
					case BoneRestPosition:
						if (track != null && track.target instanceof LwsScene.Bone) {
							float[] v = parseFloats(value, 3);
							LwsScene.Bone bone = (LwsScene.Bone) track.target;
							// Z is negated for a right-handed system, as in keys().
							bone.rest.restPosition = new Vec3(v[0], v[1], -v[2]);
							bone.rest.restTransform.setPosition(bone.rest.restPosition);
						}
						break;
					case BoneRestDirection:
						if (track != null && track.target instanceof LwsScene.Bone) {
							// Rest angles are given in degrees, unlike envelope values, which
							// rotation() receives unconverted.
							float[] v = parseFloats(value, 3);
							((LwsScene.Bone) track.target).rest.restTransform.setRotation(rotation((float) Math.toRadians(v[0]), (float) Math.toRadians(v[1]), (float) Math.toRadians(v[2])));
						}
						break;
					case BoneRestLength:
						if (track != null && track.target instanceof LwsScene.Bone) ((LwsScene.Bone) track.target).length = Float.parseFloat(value);
						break;
					case BoneWeightMapName:
						if (track != null && track.target instanceof LwsScene.Bone) ((LwsScene.Bone) track.target).weightMapName = value;
						break;
					case ObjectMotion:
					case BoneMotion:
						// Resetting here stops an Envelope that comes before this item's Channel
						// line from landing in the previous item's slot.
						channel = -1;
						break;
					case Channel:
						channel = parseInt(value);
						break;
					case Envelope:
						if (track != null && channel >= 0 && channel < 9) track.channels[channel] = readKeys(block);
						break;
					case ParentItem:
						// Parsed as a long so eight-digit ids above Integer.MAX_VALUE still parse;
						// the int cast keeps all 32 bits for link().
						if (track != null && value != null) track.parentId = (int) Long.parseLong(value.trim(), 16);
						break;
					case BoneMuscleFlexParent:
						// Needs parentIndex already set by an earlier ParentItem line; otherwise
						// no muscle is added.
						if (object != null && track != null && track.target instanceof LwsScene.Bone && value != null && parseInt(value) != 0) {
							LwsScene.Bone bone = (LwsScene.Bone) track.target;
							if (bone.parentIndex >= 0) object.muscles.add(new LwsScene.MuscleSolver(object.bones.get(bone.parentIndex), bone));
						}
						break;
					default:
						break;
				}
				// the parent of a bone is known once its ParentItem is read
				if (line.token == LwsScene.LwsToken.ParentItem && track != null) link(scene, track, object);
			}
		} finally {
			stream.close();
		}

		for (Track t : tracks)
			t.target.sourceFrames = keys(t, t.target instanceof LwsScene.Bone ? ((LwsScene.Bone) t.target).rest.restTransform : null);
		for (LwsScene.LwsObject o : scene.objects)
			bake(scene, o);
		for (LwsScene.LwsObject o : scene.objects) {
			for (LwsScene.Bone bone : o.bones)
				bone.bake(null);
			for (LwsScene.MuscleSolver muscle : o.muscles)
				if (!muscle.solved) try {
					muscle.solve();
					muscle.solved = true;
				} catch (RuntimeException e) {
					// a muscle without the bones it bends is left out
				}
		}
		return new LwsScene.Motion(scene);
	}

	/** Sets the parent index of the item from the id of its ParentItem line. */
	private static void link(LwsScene.Scene2 scene, Track track, LwsScene.LwsObject object) {
		// Example: parentId 0x40020000 gives type 4 (a bone) and index 0x0020000, from which the
		// bone branch takes bits 16–27, giving bone 2.
		int type = track.parentId >>> 28;
		int index = track.parentId & 0x0FFFFFFF;
		if (track.target instanceof LwsScene.LwsObject) {
			if (type == OBJECT_ID) ((LwsScene.LwsObject) track.target).parentIndex = index;
		} else if (track.target instanceof LwsScene.Bone && object != null) {
			LwsScene.Bone bone = (LwsScene.Bone) track.target;
			int boneIndex = type == BONE_ID ? (index >>> 16) & 0xFFF : -1;
			// The parent must already exist in the object and not be the bone itself; otherwise
			// parentIndex keeps its value.
			if (boneIndex >= 0 && boneIndex < object.bones.size() && boneIndex != bone.boneIndex) {
				bone.parentIndex = boneIndex;
				object.bones.get(boneIndex).children.add(bone);
			}
		}
	}

	private static void bake(LwsScene.Scene2 scene, LwsScene.LwsObject object) {
		// Non-null bakedFrames marks an object as done, so a parent reached from several children
		// is baked and linked once.
		if (object.bakedFrames != null) return;
		LwsScene.LwsObject parent = object.parentIndex >= 0 && object.parentIndex < scene.objects.size() ? scene.objects.get(object.parentIndex) : null;
		// An object naming itself as parent is baked as a root.
		if (parent == object) parent = null;
		if (parent != null) {
			bake(scene, parent);
			parent.children.add(object);
		}
		object.bake(parent == null ? null : parent.bakedFrames);
	}

	/** Reads the keys of an envelope block: a count line, then "Key value time ..." lines. */
	private static Array<float[]> readKeys(LwsReader.Block2 block) {
		Array<float[]> keys = new Array<float[]>();
		// Starts at 1 to skip the count line, and swaps each "value time" pair into {time, value},
		// the layout valueAt() reads.
		for (int i = 1; i < block.lines.size(); i++) {
			LwsReader.Line2 line = block.getLine(i);
			if (line.token != LwsScene.LwsToken.Key || line.value == null) continue;
			float[] v = parseFloats(line.value, 2);
			keys.add(new float[] { v[1], v[0] });
		}
		return keys;
	}

	/** @return One transform key at each key time of the channels (position xyz, heading, pitch, bank, scale xyz). */
	private static KeyFrame<Transform> keys(Track track, Transform rest) {
		TreeSet<Float> times = new TreeSet<Float>();
		for (Array<float[]> channel : track.channels)
			if (channel != null)
				for (float[] key : channel)
					times.add(key[0]);
		// A track with no keys still gets one key at time 0, so every target has frames.
		if (times.isEmpty()) times.add(0f);
		KeyFrame<Transform> keys = new KeyFrame<Transform>(times.size());
		for (float time : times) {
			float[] c = new float[9];
			for (int i = 0; i < 9; i++)
				c[i] = valueAt(track.channels[i], time, i >= 6 ? 1f : 0f);
			boolean hasChannels = false;
			for (Array<float[]> channel : track.channels)
				hasChannels |= channel != null;
			Transform transform;
			// The rest transform is used only when the track has no channel at all; one envelope
			// is enough to build every key from channels.
			if (!hasChannels && rest != null) {
				transform = rest.clone();
			} else {
				transform = new Transform();
				transform.setPosition(new Vec3(c[0], c[1], -c[2]));
				transform.setRotation(rotation(c[3], c[4], c[5]));
				// Unit scale is left unset.
				if (c[6] != 1 || c[7] != 1 || c[8] != 1) transform.setScale(new Vec3(c[6], c[7], c[8]));
			}
			keys.insert(time, transform);
		}
		return keys;
	}

	/** LightWave heading (Y), pitch (X) and bank (Z), bank first, with the Z axis turned to right-handed. */
	private static Quat rotation(float heading, float pitch, float bank) {
		Quat h = new Quat().setAxisAngle(Vec3.AXIS_Y, -heading);
		Quat p = new Quat().setAxisAngle(Vec3.AXIS_X, -pitch);
		Quat b = new Quat().setAxisAngle(Vec3.AXIS_Z, bank);
		// Heading and pitch angles are negated and bank is not, to match the Z flip; the three
		// rotations are composed in the order heading, pitch, bank.
		return h.multiply(h, p).multiply(h, b);
	}

	/** @return The channel value at the time, linear between keys; the default without keys. */
	private static float valueAt(Array<float[]> channel, float time, float defaultValue) {
		if (channel == null || channel.isEmpty()) return defaultValue;
		// Times before the first key or after the last clamp to those keys' values; keys are taken
		// in file order, assumed ascending.
		if (time <= channel.get(0)[0]) return channel.get(0)[1];
		for (int i = 1; i < channel.size(); i++) {
			float[] b = channel.get(i);
			if (time <= b[0]) {
				float[] a = channel.get(i - 1);
				// Example: keys (0, 0) and (10, 5) at time 4 give f = 0.4 and value 2; two keys at
				// the same time give the later one's value.
				float f = b[0] == a[0] ? 1 : (time - a[0]) / (b[0] - a[0]);
				return a[1] + (b[1] - a[1]) * f;
			}
		}
		return channel.get(channel.size() - 1)[1];
	}

	private static int parseInt(String value) {
		// Only the first whitespace-separated word counts, so "30 1" gives 30; a null value
		// throws.
		return Integer.parseInt(value.trim().split("\\s+")[0]);
	}

	private static float[] parseFloats(String value, int count) {
		// Missing numbers stay 0 and extra ones are ignored, so "1 2" read as three gives {1, 2,
		// 0}.
		String[] parts = value.trim().split("\\s+");
		float[] result = new float[count];
		for (int i = 0; i < count && i < parts.length; i++)
			result[i] = Float.parseFloat(parts[i]);
		return result;
	}
}
