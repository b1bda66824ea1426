/*
 * Moves a kinematic platform along x. move adds elapsed seconds to time, sets x to 3·cos(time) on
 * a cached transform while keeping y, z and rotation, then pushes that transform to the rigid
 * body; setTransform replaces the cached pose.
 */
package com.ixledex.tutorial.physic;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

/**
 * Move platform with cos function.
 */
class Platform extends PhysicRigidObject {
	private final Transform transform;
	private final Vec3 position;

	private float time;
	private float moveDist;

	public Platform(PhysicWorld physic, RigidBody rigidBody, AsyncModel asyncModel, Vec3 scale) {
		super(physic, rigidBody, asyncModel, scale);
		this.moveDist = 3.0f;

		this.transform = new Transform();
		this.position = new Vec3();

		rigidBody.getTransform(this.transform);
	}

	public void move(long timePassedMS) {
		float dTimeS = timePassedMS / 1000.0f;

		time += dTimeS;

		transform.getPosition(position);
		// At time 0, x is 3; at about 3.14 s it is -3, so one full swing takes about 6.28 s.
		position.x = moveDist * MathFunc.cos(time);
		transform.setPosition(position);

		rigidBody.setTransform(transform);
	}

	public void setTransform(Transform t) {
		transform.set(t);
		rigidBody.setTransform(transform);
	}

	public Transform getTransform() {
		return transform;
	}

}
