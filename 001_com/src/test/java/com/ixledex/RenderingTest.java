/*
 * Checks camera, visibility, texture and lighting code against hand-worked numbers. view() builds
 * a new perspective View on each call, and its numbers drive the projection, mouse-ray, frustum
 * and instance-distance checks. projectionAndView switches only its own copy to orthographic, so
 * no other test sees that change. The DXT1 test decodes one hand-built 4x4 block in both color
 * modes and again after a vertical flip. The attenuation test checks each function in both
 * directions, from distance to attenuation and back.
 */
package com.ixledex;

import static com.ixledex.FoundationTest.assertVec;
import static org.junit.Assert.*;

import com.ixledex.camera.OrthographicProjection;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.camera.View;
import com.ixledex.io.Stream;
import com.ixledex.light.LightAttenuationFunction;
import com.ixledex.math.Line;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.scene.visibility.Visibility;
import com.ixledex.texture.format.TextureDXT1;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IntersectTest;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.Volumes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class RenderingTest {
	/** Eye at (0,0,5) looking at the origin, 90 degrees high, twice as wide, near 1, far 10. */
	static View view() {
		View v = new View();
		v.viewport.set(0, 0, 200, 100);
		PerspectiveProjection p = v.projection.getPerspective();
		p.setFovY(90);
		p.setRatio(2);
		p.setZNear(1);
		p.setZFar(10);
		// lookAt puts the eye 5 units along +Z from the origin, so a world point at depth z lies 5
		// - z in front of the eye; the projection numbers below follow from that.
		v.modelview.getMatrix().lookAt(new Vec3(0, 0, 5), new Vec3(), Vec3.AXIS_Y);
		return v;
	}

	@Test
	public void projectionAndView() {
		View v = view();
		// The eye is at z=5, so z=4 is 1 unit ahead, exactly the near distance, and projects to
		// depth 0 at the viewport centre (200/2, 100/2).
		assertVec(100, 50, 0, v.project(new Vec3(0, 0, 4), new Vec3())); // near plane
		// z=-5 is 10 units ahead of the eye, the far distance, so its depth is 1.
		assertVec(100, 50, 1, v.project(new Vec3(0, 0, -5), new Vec3())); // far plane
		// At z=0 the point is 5 units ahead; a 90 degree vertical field gives a half-height of 5
		// there and ratio 2 a half-width of 10, so x=5 lands at 100 + 0.5*100 = 150 and y=5
		// reaches the top edge, 100.
		Vec3 p = v.project(new Vec3(5, 5, 0), new Vec3()); // +X right, +Y up
		assertEquals(150, p.x, 1e-3f);
		assertEquals(100, p.y, 1e-3f);
		// The ray through the viewport centre starts on the near plane at z=4 and points straight
		// down -Z toward the origin.
		Line ray = v.getRayFromMouse(new Line(), 100, 50);
		assertVec(0, 0, 4, ray.getOrigin());
		assertVec(0, 0, -1, ray.getDirection());

		OrthographicProjection o = v.projection.getOrthographic();
		o.setZoom(2);
		v.projection.setOrthographic(true);
		// With an identity modelview only the orthographic zoom decides the mapping: (2,-2) lands
		// on the right-bottom corner (200, 0), and z=0 maps to mid depth 0.5.
		v.modelview.getMatrix().setIdentity();
		assertVec(200, 0, 0.5f, v.project(new Vec3(2, -2, 0), new Vec3()));
	}

	@Test
	public void frustumIntersection() {
		Frustum f = new Frustum();
		f.update(view());
		// The unit sphere at the origin is 5 units ahead, where the frustum's half-height is 5, so
		// it lies fully inside every plane.
		assertEquals(IntersectTest.Inside, new Sphere(new Vec3(), 1).intersectTest(f));
		assertEquals(IntersectTest.Outside, new Sphere(new Vec3(0, 0, 7), 1).intersectTest(f)); // behind the eye
		assertEquals(IntersectTest.Intersect, new Sphere(new Vec3(0, 0, -5), 1).intersectTest(f)); // on the far plane
		assertFalse(new Sphere(new Vec3(30, 0, 0), 1).insideFrustum(f));
		assertEquals(IntersectTest.Inside, new Box(new Vec3(-1, -1, -1), new Vec3(1, 1, 1)).intersectTest(f));
		// At z=1 the eye is 4 units away and the half-height is 4, so a max y of 9 crosses the top
		// plane while part of the box stays inside.
		assertEquals(IntersectTest.Intersect, new Box(new Vec3(-1, -1, -1), new Vec3(1, 9, 1)).intersectTest(f));
		assertEquals(IntersectTest.Outside, new Box(new Vec3(-1, 7, -1), new Vec3(1, 9, 1)).intersectTest(f));
		assertFalse(new Box(new Vec3(-1, 7, -1), new Vec3(1, 9, 1)).insideFrustum(f));

		// Box against box and box against sphere: a box within another is Inside, and a sphere
		// centred on the box's corner overlaps it. Two unit spheres whose centres are 3 apart do
		// not touch.
		Box box = new Box(new Vec3(0, 0, 0), new Vec3(2, 2, 2));
		assertEquals(IntersectTest.Inside, box.intersectTest(new Box(new Vec3(0.5f, 0.5f, 0.5f), new Vec3(1, 1, 1))));
		assertEquals(IntersectTest.Outside, box.intersectTest(new Box(new Vec3(3, 0, 0), new Vec3(4, 1, 1))));
		assertEquals(IntersectTest.Intersect, Volumes.intersectTest(box, new Sphere(new Vec3(2, 2, 2), 1)));
		assertEquals(IntersectTest.Outside, Volumes.intersectTest(new Sphere(new Vec3(), 1), new Sphere(new Vec3(3, 0, 0), 1)));
	}

	/** Tutorial 10's depth sort: instances of one model, placed at different depths, are at different distances from the view. */
	@Test
	public void instanceDistanceFollowsPlacement() throws IOException {
		File obj = File.createTempFile("quad", ".obj");
		obj.deleteOnExit();
		// The face lists the 4 corners of a unit square at z=0; the temporary OBJ is read by the
		// normal asset loader like any model file.
		Files.write(obj.toPath(), "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 1 2 3 4\n".getBytes(StandardCharsets.UTF_8));
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(obj.getAbsolutePath());
		AsyncModel model = new AsyncModel(Utils.simpleAssets().loadModelSync(settings));
		Visibility visibility = new Visibility();
		visibility.getFrustum().update(view());
		float[] distance = new float[2];
		for (int i = 0; i < 2; i++) {
			ModelInstance instance = new ModelInstance("model-" + i);
			instance.instanciate(model);
			Transform t = new Transform();
			// The second instance is moved 2 units further along -Z, away from the eye, so only
			// the difference of the two distances is asserted, not their values.
			t.setPosition(new Vec3(0, 0, -2 * i));
			instance.getModel().transform(t);
			distance[i] = visibility.distanceToView(instance, true);
		}
		assertEquals(2, Math.abs(distance[1] - distance[0]), 1e-3f);
	}

	@Test
	public void dxt1Block() {
		// color0 red 565, color1 blue; row 0 indices 0,1,2,3; rows 1-3 all index 1
		byte[] block = { 0x00, (byte) 0xF8, 0x1F, 0x00, (byte) 0xE4, 0x55, 0x55, 0x55 };
		// The block is cloned because its bytes are overwritten further down to build the
		// three-color texture.
		TextureDXT1 t = new TextureDXT1(4, 4, 1, 1, block.clone());
		int[] row = new int[4];
		for (int x = 0; x < 4; x++)
			row[x] = t.getColor(0, 0, x, 0, 0);
		// ABGR: 5-bit 31 is 248; two thirds/one third blends in the 4-color mode (color0 > color1)
		assertArrayEquals(new int[] { 0xFF0000F8, 0xFFF80000, 0xFF5000A0, 0xFFA00050 }, row);
		assertEquals(0xFFF80000, t.getColor(0, 0, 2, 3, 0));
		// color0 <= color1: 3 colors, the half blend and black
		block[1] = 0x00; block[0] = 0x1F; block[2] = 0x00; block[3] = (byte) 0xF8;
		TextureDXT1 three = new TextureDXT1(4, 4, 1, 1, block);
		assertEquals(0xFF780078, three.getColor(0, 0, 2, 0, 0));
		assertEquals(0xFF000000, three.getColor(0, 0, 3, 0, 0));
		// flipping mirrors the texel rows
		t.flip(false, true);
		assertEquals(0xFF5000A0, t.getColor(0, 0, 2, 3, 0));
		assertEquals(0xFFF80000, t.getColor(0, 0, 2, 0, 0));
	}

	@Test
	public void lightAttenuation() {
		LightAttenuationFunction lin = LightAttenuationFunction.linear, exp = LightAttenuationFunction.exponential;
		float[] k = { 0.25f };
		// The values fit 1 - k*d: k=0.25 at d=2 gives 0.5, and d=8 gives 0, not a negative value.
		// Solving back, 0.5 is reached at d=2, and with k=0 it is never reached.
		assertEquals(0.5f, lin.getAttenuationAt(2, k), 1e-6f);
		assertEquals(0, lin.getAttenuationAt(8, k), 0);
		assertEquals(2, lin.getDistanceAtAttenuation(0.5f, k), 1e-6f);
		assertTrue(Float.isInfinite(lin.getDistanceAtAttenuation(0.5f, new float[] { 0 })));
		float[] q = { 1, 0, 1 };
		// The values fit 1/(a + b*d + c*d*d): {1,0,1} at d=2 gives 1/5, and {1,1,0} reaches 0.25
		// at d=3 as 1/(1+3). A constant-only {1,0,0} stays at 1 and never falls to 0.5, so that
		// distance is infinite.
		assertEquals(0.2f, exp.getAttenuationAt(2, q), 1e-6f);
		assertEquals(2, exp.getDistanceAtAttenuation(0.2f, q), 1e-5f);
		assertEquals(3, exp.getDistanceAtAttenuation(0.25f, new float[] { 1, 1, 0 }), 1e-5f);
		assertTrue(Float.isInfinite(exp.getDistanceAtAttenuation(0.5f, new float[] { 1, 0, 0 })));
	}
}
