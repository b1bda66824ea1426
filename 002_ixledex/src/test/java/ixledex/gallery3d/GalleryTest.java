/*
 * Loads the sample gallery once for both tests, through the same startup objects the application
 * uses, then checks what the loader read from the sample's XML and how the browser presents the
 * rooms. Both tests share the one RoomList loaded in readSample; the second builds a GalleryView
 * over the same screen and expects one browser widget per room, in file order, with the first
 * selected.
 */
package ixledex.gallery3d;

import static org.junit.Assert.*;

import ixledex.gallery3d.RoomList.ModelPlacement;
import ixledex.gallery3d.RoomList.Room;

import com.ixledex.math.Vec3;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads the sample gallery (002_ixledex/sample) as Gallery 3D does, without a window.
 */
public class GalleryTest {
	private static GalleryScreen screen;

	@BeforeClass
	public static void readSample() throws Exception {
		System.setProperty("gallery3d_assets", "sample");
		GalleryAssets.getInstance().initialize(null);
		// The screen is held in a private field of Gallery3D, so it is reached by reflection.
		final Field f = Gallery3D.class.getDeclaredField("galleryRenderer");
		f.setAccessible(true);
		screen = (GalleryScreen) f.get(new Gallery3D(null));
		screen.loader = new SceneLoader(screen);
		// Loading runs in the background: the loop polls every 20 ms for up to 20 seconds, and the
		// assertion after it fails the setup if no data came by then.
		final long end = System.currentTimeMillis() + 20000;
		while (!screen.loader.isDataReady() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNotNull(screen.loader.getData());
	}

	@Test
	public void galleryXmlReadsRoomsAndPlacements() {
		final RoomList rooms = screen.loader.getData();
		final List<String> names = new ArrayList<String>();
		for (Room room : rooms) {
			names.add(room.getName());
		}
		assertEquals("[Pillars, Arch, Pedestal]", names.toString());

		final Room pillars = rooms.getRooms().get(0);
		assertEquals("Hall of pillars", pillars.getRoomName());
		assertEquals(8f, pillars.getLight().getPositionOrDirection().y, 0f);
		final List<String> models = new ArrayList<String>();
		for (ModelPlacement model : pillars) {
			models.add(model.getName());
		}
		assertEquals("[pedestal.obj, arch.obj]", models.toString());
		// The first placement of the first room is the pedestal, placed at x = -3.
		final Vec3 position = pillars.iterator().next().toTransform().getPosition(new Vec3());
		assertEquals(-3f, position.x, 1e-6f);
		assertEquals("/models/pedestal.obj", pillars.iterator().next().getModelSettings().stream.getPath());
		final Vec3 scale = rooms.getRooms().get(2).iterator().next().toTransform().getScale(new Vec3());
		assertEquals(2f, scale.y, 1e-6f);

		// splinePath names a spline of gallery.spline.xml; the last room has none
		assertTrue(pillars.createSplineFollower(screen.loader.assets).getSplineAnimator().getTrack().isLoop());
		// The second room's spline exists but does not loop; the third room has none, so no
		// follower is made.
		assertFalse(rooms.getRooms().get(1).createSplineFollower(screen.loader.assets).getSplineAnimator().getTrack().isLoop());
		assertNull(rooms.getRooms().get(2).createSplineFollower(screen.loader.assets));
	}

	@Test
	public void browserHasOneItemPerRoom() throws Exception {
		final GalleryView view = new GalleryView(screen);
		assertTrue(view.isReady());
		final Gallery3DUi ui = (Gallery3DUi) view.getWidget();
		assertEquals(3, ui.browser.getGridNumElements());
		final List<String> names = new ArrayList<String>();
		for (RoomItem item : ui.browser.getGridWidgets()) {
			names.add(item.getRoom().getName());
		}
		assertEquals("[Pillars, Arch, Pedestal]", names.toString());
		// Filling the browser selects its first widget, so the first in grid order is also the
		// selected one.
		assertSame(ui.browser.getGridWidgets().iterator().next(), ui.browser.getSelectedGridWidget());
		assertTrue(ui.browser.getSelectedGridWidget().isSelected());
		assertEquals(2, ui.browser.getSelectedGridWidget().getRoomRenderer().getCameraCount());
	}
}
