/*
 * Reads the gallery xml and then the spline xml on an engine worker, building a RoomList that
 * GalleryScreen later takes through isDataReady and getData. The constructor queues the task at
 * once, so each new SceneLoader starts its own read. GalleryParser receives tags in document order
 * and keeps the last room it opened, so light and model tags fill that room. The loaded splines go
 * both to the room list and to the loader's own AssetManager.
 */
package ixledex.gallery3d;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.log.Log;
import com.ixledex.light.Light;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.SplineLibrary;
import com.ixledex.serialize.SplineLibraryIO;
import com.ixledex.serialize.TransformRW;
import com.ixledex.threading.Task;

/**
 * Reads the gallery xml and the spline xml named by {@link GalleryAssets} on the engine worker,
 * into a {@link RoomList}. The gallery xml reads:
 * 
 * <pre>
 * &lt;gallery&gt;
 *   &lt;room name="Hall" roomName="The hall" splinePath="tour" splineDuration="20" startTime="0" loop="true" skybox="/textures/sky.png"&gt;
 *     &lt;light position="0;10;10;1" ambient="0.2;0.2;0.2" diffuse="1;1;1" specular="1;1;1"/&gt;
 *     &lt;model name="boxes.obj" position="0;0;0" rotation="0;45;0" scale="1;1;1"/&gt;
 *   &lt;/room&gt;
 * &lt;/gallery&gt;
 * </pre>
 * 
 * Vectors are separated by ';' and rotations are Euler angles in degrees. A model name is a path
 * under "/models/".
 */
final class SceneLoader implements Task.TaskProcessor<RoomList> {
	/**
	 * getTag maps element names to these constants by exact, case-sensitive name; any other
	 * element gives null.
	 */
	enum Tag {
		gallery, room, light, model
	}

	/**
	 * Constants must match the xml attribute names exactly, since the parser looks attributes up
	 * by this enum.
	 */
	enum Attrib {
		name, roomName, splinePath, splineDuration, startTime, loop, skybox, position, rotation, scale, ambient, diffuse, specular
	}

	final GalleryScreen screen;
	final AssetManager assets;
	private final Task<RoomList> task;
	/**
	 * Keeps the xml error from being set again on each frame that polls a failed task.
	 */
	private boolean failureReported;

	SceneLoader (GalleryScreen screen) {
		this.screen = screen;
		this.assets = AssetManager.create(true);
		this.task = new Task<RoomList>(this);
		// Queuing here means the read may already run before the constructor returns, so fields
		// used by processTask are set first.
		IxleDex.get().requestWorker().queue(task);
	}

	/**
	 * True once both xml files are read. A failed read is reported once, as an xml asset error.
	 */
	final boolean isDataReady () {
		// A failed task is never ready, so without this the screen would only see an endless load.
		if (task.getState() == Task.TaskState.Failed && !failureReported) {
			failureReported = true;
			GalleryAssets.getInstance().setAssetType(GalleryAssets.AssetType.xml);
		}
		return task.isReady();
	}

	final RoomList getData () {
		return task.peek();
	}

	@Override
	public final RoomList processTask (Task<RoomList> owner) throws Throwable {
		final GalleryAssets galleryAssets = GalleryAssets.getInstance();
		final RoomList rooms = new RoomList();

		final GalleryParser parser = new GalleryParser(rooms);
		final Stream galleryStream = new Stream(galleryAssets.getGameXmlPath());
		try {
			// The finally closes the stream even when parsing throws; the exception then leaves
			// processTask and the task ends failed.
			XmlTagParser.parse(parser, galleryStream.open());
		} finally {
			galleryStream.close();
		}

		final SplineLibrary splines = new SplineLibrary(false);
		// When the spline file gives no result, the empty library made above is still set, so
		// rooms without a spline path get no curve.
		final SplineLibraryIO splineIO = SplineLibraryIO.read(new Stream(galleryAssets.getSplineXmlPath()));
		if (splineIO != null) {
			splineIO.load(splines);
		}
		assets.splines = splines;
		rooms.setSplines(splines);

		Log.printf("Gallery: %d rooms\n", rooms.getRooms().size());
		return rooms;
	}

	private static final class GalleryParser implements ITagParser<Tag, Attrib> {
		private final RoomList rooms;
		/**
		 * The room opened by the latest room tag; the parser keeps no other state between tags.
		 */
		private RoomList.Room room;

		GalleryParser (RoomList rooms) {
			this.rooms = rooms;
		}

		@Override
		public final Tag getTag (String id) {
			try {
				return Tag.valueOf(id);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public final <T extends Enum<T>> Class<T>[] getAttributeClasses () {
			return new Class[] { Attrib.class };
		}

		@Override
		public final void parseTag (Tag tag, TagAttributes<Tag, Attrib> att) {
			switch (tag) {
			case room: {
				// Each room tag adds a new room, so two rooms with the same name both stay in the
				// list.
				room = new RoomList.Room();
				room.setName(att.getAttribValueAsString(Attrib.name));
				room.setRoomName(att.getAttribValueAsString(Attrib.roomName));
				room.setSplinePath(att.getAttribValueAsString(Attrib.splinePath));
				// Optional numbers and flags are set only when present; otherwise the room keeps
				// its own values, e.g. no loop attribute leaves its loop setting as it was.
				final String duration = att.getAttribValueAsString(Attrib.splineDuration);
				if (duration != null) {
					room.setSplineDuration(ParserUtils.parseFloat(duration));
				}
				final String start = att.getAttribValueAsString(Attrib.startTime);
				if (start != null) {
					room.setStartTime(ParserUtils.parseFloat(start));
				}
				final String loop = att.getAttribValueAsString(Attrib.loop);
				if (loop != null) {
					room.setLoop(ParserUtils.parseBool(loop));
				}
				room.setSkyboxTextureName(att.getAttribValueAsString(Attrib.skybox));
				rooms.addRoom(room);
			} break;
			case light: {
				// Light attributes change the room's own light in place, so two light tags in one
				// room merge, the later values winning.
				final Light light = room.getLight();
				String value;
				if ((value = att.getAttribValueAsString(Attrib.position)) != null) {
					light.setPositionOrDirection(TagUtil.parseVec4(value));
				}
				if ((value = att.getAttribValueAsString(Attrib.ambient)) != null) {
					light.setAmbient(TagUtil.parseColor3(value));
				}
				if ((value = att.getAttribValueAsString(Attrib.diffuse)) != null) {
					light.setDiffuse(TagUtil.parseColor3(value));
				}
				if ((value = att.getAttribValueAsString(Attrib.specular)) != null) {
					light.setSpecular(TagUtil.parseColor3(value));
				}
			} break;
			case model: {
				final RoomList.ModelPlacement model = new RoomList.ModelPlacement();
				model.setName(att.getAttribValueAsString(Attrib.name));
				String value;
				if ((value = att.getAttribValueAsString(Attrib.position)) != null) {
					model.setPosition(TagUtil.parseVec3(value));
				}
				if ((value = att.getAttribValueAsString(Attrib.rotation)) != null) {
					// Rotation text such as "0;45;0" is read as Euler angles in degrees.
					model.setRotation(TransformRW.parseRot(value, TransformRW.RotationType.eulerangles_degree.name()));
				}
				if ((value = att.getAttribValueAsString(Attrib.scale)) != null) {
					model.setScale(TagUtil.parseVec3(value));
				}
				room.addModel(model);
			} break;
			// The gallery tag itself carries no attributes to store.
			default:
				break;
			}
		}

		@Override
		public final void parseTagContains (Tag tag, TagContains<Tag, Attrib> contains) {
		}

		/**
		 * Closing tags are ignored; a room stays current until the next room tag.
		 */
		@Override
		public final void parseTagEnd (Tag tag, TagAttributes<Tag, Attrib> att) {
		}

		@Override
		public final void parseEnd () {
		}
	}
}
