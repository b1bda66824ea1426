/*
 * Wraps a dynamic character controller as the GameObject's collision component. init builds the
 * controller from the capsule size and mass. Activation adds the controller to the physics world
 * and teleports it to the object's current transform, and deactivation removes it. Transforms are
 * synced both ways; a flag stops a physics-driven transform write from being sent back to the
 * controller.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.Positive;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.gamekit.util.CharacterControllerDynamic;
import com.ixledex.math.Transform;
import com.ixledex.memory.MemoryStack;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.PhysicWorld;

public final class CharacterControllerComponent implements ICollisionComponent
{
	@SerializableField(value = "Height", desc = "Height of the character capsule")
	@Positive(strict = true)
	public float height;

	@SerializableField(value = "Radius", desc = "Radius of the character capsule")
	@Positive(strict=true)
	public float radius;

	@SerializableField(value = "Mass", desc = "Mass of the character")
	@Positive
	public float mass;

	@SerializableField(value = "Rolling", desc = "Character is rolling when moving")
	public boolean rolling = false;

	/**
	 *  Owner gameObject
	 */
	private GameObject gameObject;
	
	/**
	 * CharacterController instance
	 */
	private CharacterControllerDynamic controller;

	/**
	 * true to avoid transform loopback while updating
	 */
	private boolean updatingFromPhysic;

	@Override
	public final void init(GameObject gameObject)
	{
		this.gameObject = gameObject;
		PhysicWorld world = gameObject.getGameScreen().getPhysic();
		// The controller is built from the field values at init time, so later edits to height,
		// radius, mass or rolling do not reach it.
		controller = new CharacterControllerDynamic(world, height, radius, mass);
		// The character body carries the GameObject as its user object, which is how physics code
		// such as sensor checks maps a body back to its owner.
		controller.getCharacterBody().setUserObject(gameObject);
		controller.setCharacterRolling(rolling);
	}

	@Override
	public final GameObject getGameObject()
	{
		return gameObject;
	}

	@Override
	public final void start()
	{
		//do nothing
	}

	@Override
	public final void onActivate()
	{
		// The controller is added to physics first and then teleported to the object's current
		// world transform, so it starts where the object is.
		gameObject.getGameScreen().getPhysic().addController(controller);
		updateRenderToPhysic();
	}

	@Override
	public final void onDeactivate()
	{
		gameObject.getGameScreen().getPhysic().removeController(controller);
	}

	@Override
	public final void onDestroy()
	{
		controller = null;
	}

	@Override
	public final void updateStep(long delta)
	{
		//do nothing
	}

	@Override
	public final void updatePhysicSensor()
	{
		//do nothing
	}

	@Override
	public final void updateRenderToPhysic()
	{
		// updatingFromPhysic is true only while updatePhysicTransform writes the world transform.
		// This guard keeps the controller from being teleported to the transform it has just
		// produced.
		if(updatingFromPhysic == false)
		{
			// The transform is borrowed from MemoryStack and must be freed after use; every
			// use/free pair in this class is balanced.
			Transform transform = MemoryStack.useTransform();
			gameObject.getWorldTransform(transform);
			controller.teleport(transform);
			MemoryStack.freeTransform(transform);
		}
	}

	@Override
	public final void updatePhysicTransform()
	{
		Transform transform = MemoryStack.useTransform();
		controller.getTransform(transform);
		updatingFromPhysic = true;
		gameObject.setWorldTransform(transform);
		updatingFromPhysic = false;
		MemoryStack.freeTransform(transform);
	}

	public final CharacterControllerDynamic getCharacterController()
	{
		return controller;
	}

	@Override
	public final CollisionObject getCollisionObject()
	{
		// The collision object reported is the rolling body, not the character body that holds the
		// user object.
		return controller.getRollingBody();
	}
}
