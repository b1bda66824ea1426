/*
 * Data model for the gallery: an ordered list of rooms, each holding named model placements, a
 * light, an optional skybox texture and camera-spline settings. Rooms and models are identified by
 * name. Adding an unnamed or already-present item throws, so names act as unique keys within a
 * list. Model placements build their model-reader settings lazily and cache them, while rooms
 * build a camera follower on demand from a SplineLibrary.
 */
package ixledex.gallery3d;

import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.Timeline;
import com.ixledex.io.Stream;
import com.ixledex.light.Light;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.SplineLibrary;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.spline.CameraSplineFollower;
import com.ixledex.spline.Spline;
import com.ixledex.spline.SplineAnimator;
import com.ixledex.util.Array;

import java.util.Iterator;

final class RoomList implements Iterable<RoomList.Room> {
	public static class NamedItem {
		private String name = null;

		final void setName (String name) {
			this.name = name;
		}

		public final String getName () {
			return name;
		}

		@Override
		public String toString () {
			return name;
		}

		@Override
		public boolean equals (Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			final NamedItem namedItem = (NamedItem)o;

			return name.equals(namedItem.name);
		}

		@Override
		public int hashCode () {
			return name.hashCode();
		}
	}

	public static final class ModelPlacement extends NamedItem {
		private final Vec3 position = new Vec3();
		private final Quat rotation = new Quat();
		private final Vec3 scale = new Vec3(1, 1, 1);
		private ModelReaderSettings settings;

		final void renameModel (String name) {
			setName(name);
			// Clearing the cached settings makes the next getModelSettings call rebuild them for
			// the new name.
			settings = null;
		}

		private String getModelName () {
			return getName();
		}

		public final void setPosition (Vec3 position) {
			// The value is copied into this placement's own vector, so later changes to the
			// caller's object do not affect it.
			this.position.set(position);
		}

		public final void setRotation (Quat rotation) {
			this.rotation.set(rotation);
		}

		public final void setScale (Vec3 scale) {
			this.scale.set(scale);
		}

		public final Transform toTransform () {
			// A new Transform is built on every call from the stored position, rotation and scale.
			final Transform pose = new Transform();
			pose.setPosition(position);
			pose.setRotation(rotation);
			pose.setScale(scale);
			return pose;
		}

		final ModelReaderSettings getModelSettings () {
			if (settings == null) {
				String path = getName();
				if (GalleryConfig.getInstance().useJmf) {
					path = new Stream(path).withExtension("jmf").getPath();
				}
				// Without JMF, a model named "chair.3ds" is read from "/models/chair.3ds"; with
				// JMF, the path is first given the "jmf" extension.
				final Stream stream = new Stream("/models/" + path);

				final ModelReaderSettings settings = new ModelReaderSettings();
				settings.stream = stream;
				settings.formatExt = stream.getExtension();

				settings.animated = true;
				settings.lighting = LightingMode.Default;

				settings.options.setReader3dsSwapPosition(false);

				settings.addPathInTextureFinder = false;
				// Texture lookups are prefixed with the model stream's location rather than using
				// the finder's path.
				settings.prependTexturePath = settings.stream.getLocation();

				this.settings = settings;
			}
			return settings;
		}

		private Vec3 getPosition () {
			return position;
		}

		private Quat getRotation () {
			return rotation;
		}

		private Vec3 getScale () {
			return scale;
		}
	}

	public static final class Room extends NamedItem implements Iterable<ModelPlacement> {
		private final Array<ModelPlacement> models = new Array<ModelPlacement>();
		private String roomName;
		private final Light light = new Light();
		private String splinePath;
		private float splineDuration = 1;
		private float startTime;
		private boolean loop;
		private String skyboxTextureName;

		private void assignName (final String name) {
			setName(name);
		}

		private String currentName () {
			return getName();
		}

		public final Light getLight () {
			return light;
		}

		public final void setLight (Light light) {
			// The light is copied into this room's own Light instead of being stored by reference.
			this.light.set(light);
		}

		public final CameraSplineFollower createSplineFollower (final AssetManager am) {
			Spline spline;
			// Returns null unless a spline path is set, the library has splines, and that path is
			// found in them.
			if (splinePath != null && am.splines != null && (spline = am.splines.get(splinePath)) != null) {
				final SplineAnimator sa = new SplineAnimator(spline, splineDuration);
				final AnimationTrack track = sa.getTrack();
				final Timeline timeline = sa.getTimeline();
				track.setLoop(loop);
				// The start time is divided by the duration: a start of 2 with a duration of 4
				// sets the timeline to 0.5. With the default duration of 1, the start time passes
				// through unchanged.
				timeline.setTime(startTime / splineDuration);
				return new CameraSplineFollower(sa);
			}
			return null;
		}

		public final void addModel (final ModelPlacement model) {
			// A placement is rejected when unnamed or when one with the same name is already
			// present, so each model name appears at most once per room.
			if (model.getName() != null && !models.contains(model)) {
				models.add(model);
			} else {
				throw new IllegalArgumentException();
			}
		}

		private boolean removeModel (final ModelPlacement model) {
			return models.remove(model);
		}

		@Override
		public final Iterator<ModelPlacement> iterator () {
			return models.iterator();
		}

		public final String getRoomName () {
			return roomName;
		}

		public final void setRoomName (String roomName) {
			this.roomName = roomName;
		}

		public final void setSplinePath (String splinePath) {
			this.splinePath = splinePath;
		}

		public final void setSplineDuration (float splineDuration) {
			this.splineDuration = splineDuration;
		}

		public final void setStartTime (float startTime) {
			this.startTime = startTime;
		}

		public final void setLoop (boolean loop) {
			this.loop = loop;
		}

		/**
		 * Null when the room has no skybox.
		 */
		public final String getSkyboxTextureName () {
			return skyboxTextureName;
		}

		public final void setSkyboxTextureName (String skyboxTextureName) {
			this.skyboxTextureName = skyboxTextureName;
		}
	}

	private static String galleryXmlName = "gallery.xml";
	private static String splineXmlName = "gallery.spline.xml";

	private final Array<Room> rooms = new Array<Room>();
	private SplineLibrary splines;

	public final Room addRoom (final Room room) {
		// The null-name check comes first, so contains never compares an unnamed room.
		if (room.getName() == null || rooms.contains(room)) {
			throw new IllegalArgumentException();
		}
		rooms.add(room);
		// The same room is returned, which lets a caller add it and keep using it in one
		// expression.
		return room;
	}

	private Room findRoom (final String name) {
		// Linear scan in insertion order; returns null when no room has that name.
		for (Room r : rooms) {
			if (r.getName().equals(name)) {
				return r;
			}
		}
		return null;
	}

	private int roomCount () {
		return rooms.size();
	}

	private boolean removeRoom (final Room room) {
		return rooms.remove(room);
	}

	@Override
	public final Iterator<Room> iterator () {
		return rooms.iterator();
	}

	public final SplineLibrary getSplines () {
		return splines;
	}

	public final void setSplines (SplineLibrary splines) {
		this.splines = splines;
	}

	public final Array<Room> getRooms () {
		// Returns the internal array itself, so changes made through it bypass the checks in
		// addRoom.
		return rooms;
	}
}
