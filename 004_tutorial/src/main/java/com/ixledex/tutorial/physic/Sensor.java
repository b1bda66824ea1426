package com.ixledex.tutorial.physic;

import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.util.Array;

/**
 * Sensor that can detect a {@link CollisionObject}
 * and may be used to trigger events.
 */
class Sensor extends PhysicGhostObject {
	/**
	 * Objects that were inside at the previous update; they are compared against the current set
	 * to find enters and exits.
	 */
	private final Array<CollisionObject> oldObjects = new Array<>();
	private final Array<CollisionObject> objects = new Array<>();

	public Sensor(PhysicWorld physic, CollisionShape sensorShape, AsyncModel asyncModel, Vec3 modelScale) {
		super(physic, sensorShape, asyncModel, modelScale);
	}

	@Override
	public final void update() {
		// Refills objects with whatever overlaps the ghost now.
		ghostObject.getPenetratingObjects(objects);

		// Exits are reported before enters. Objects present in both updates trigger neither
		// callback.
		for (CollisionObject collisionObject : oldObjects) {
			if (!objects.contains(collisionObject)) {
				onCollisionObjectExit(collisionObject);
			}
		}

		for (CollisionObject collisionObject : objects) {
			if (!oldObjects.contains(collisionObject)) {
				onCollisionObjectEnter(collisionObject);
			}
		}

		// The current set becomes the previous set for the next update.
		oldObjects.set(objects);
	}

	public final boolean detect(CollisionObject collisionObject) {
		// Reflects the overlaps found at the last update, not the current physics state.
		return objects.contains(collisionObject);
	}

	/**
	 * Override to implement functionality when entering {@link CollisionObject}.
	 */
	public void onCollisionObjectEnter(CollisionObject collisionObject) {
	}

	/**
	 * Override to implement functionality when exiting {@link CollisionObject}.
	 */
	public void onCollisionObjectExit(CollisionObject collisionObject) {
	}

}
