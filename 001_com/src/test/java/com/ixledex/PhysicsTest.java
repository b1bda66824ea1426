/*
 * Tests for the native physics binding. The first builds a world with a static ground box, a
 * falling sphere and a ghost sensor, runs about four simulated seconds, then checks that the
 * sphere rests on the ground and that the sensor reports it only after moving onto it. The world
 * is destroyed in a finally block. The second test forces the private static availability flag to
 * false through reflection and restores it afterwards.
 */
package com.ixledex;

import static org.junit.Assert.*;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.GhostObject;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.util.Array;

import java.lang.reflect.Field;

import org.junit.Test;

public class PhysicsTest {
	static Transform at(float x, float y, float z) {
		return new Transform().setPosition(new Vec3(x, y, z));
	}

	@Test
	public void bodyRestsOnGroundAndGhostSeesIt() {
		// Fails at once with a clear message when the native library could not be loaded.
		assertTrue("libixledex-physics not on java.library.path", PhysicWorld.isAvailable());
		PhysicWorld world = new PhysicWorld();
		try {
			RigidBody ground = world.createRigidBody(world.createBoxCollisionShape(new Vec3(20, 1, 20)), at(0, -0.5f, 0), 0);
			RigidBody ball = world.createRigidBody(world.createSphereCollisionShape(0.5f), at(0.3f, 3, 0), 1);
			GhostObject sensor = world.createGhostObject(world.createBoxCollisionShape(new Vec3(2, 2, 2)));
			sensor.setTransform(at(5, 1, 0));
			world.addCollisionObject(ground);
			world.addCollisionObject(ball);
			world.addCollisionObject(sensor);
			// Runs 240 steps of 1000 / 60 + 1 = 17 each, about four seconds, which is enough time
			// to fall and settle.
			for (int i = 0; i < 60 * 4; i++)
				world.update(1000 / 60 + 1);
			Transform t = ball.getTransform(new Transform());
			assertEquals(0.5f, t.position.y, 0.05f); // on top of the ground, not through it
			assertEquals(0.3f, t.position.x, 0.05f);
			assertEquals(0, ball.getLinearVelocity(new Vec3()).magnitude(), 0.05f);
			assertTrue(ground.isStaticObject());

			Array<CollisionObject> inside = new Array<>();
			sensor.getPenetratingObjects(inside);
			// The sensor starts at x = 5, away from the ball at x = 0.3. It is then moved onto the
			// ball, and one update is needed before the overlap is reported.
			assertFalse(inside.contains(ball));
			sensor.setTransform(at(0.3f, 0.5f, 0));
			world.update(1000 / 60 + 1);
			sensor.getPenetratingObjects(inside);
			assertTrue(inside.contains(ball));
		} finally {
			world.destroy();
		}
	}

	@Test
	public void unavailableWorldIsRefused() throws Exception {
		Field available = PhysicWorld.class.getDeclaredField("available");
		available.setAccessible(true);
		Object old = available.get(null);
		// Forcing the flag makes the constructor refuse even when the library is loaded. The
		// finally block restores the old value so later tests still see the real state.
		available.set(null, Boolean.FALSE);
		try {
			new PhysicWorld();
			fail("no library");
		} catch (UnsatisfiedLinkError expected) {
		} finally {
			available.set(null, old);
		}
	}
}
