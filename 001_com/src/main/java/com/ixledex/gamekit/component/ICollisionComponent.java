package com.ixledex.gamekit.component;

import com.ixledex.physics.CollisionObject;

/**
 * The component that places its GameObject in the physic world; a GameObject has at most one,
 * in its collision field.
 */
public interface ICollisionComponent extends IComponent {

	CollisionObject getCollisionObject();

	/**
	 * Called after each physic step.
	 */
	void updatePhysicSensor();

	/**
	 * Copies the physic transform to the GameObject after the world stepped.
	 */
	void updatePhysicTransform();

	/**
	 * Copies the GameObject's transform to the physic world after it changed.
	 */
	void updateRenderToPhysic();

	/**
	 * Called before each physic step.
	 */
	void updateStep(long delta);
}
