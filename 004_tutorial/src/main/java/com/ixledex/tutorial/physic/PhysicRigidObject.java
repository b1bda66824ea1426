/*
 * Couples a rigid body built by the caller with a model instance that follows it. register adds
 * the body to the physics world and the instance to the rendered world. update then copies the
 * body transform into the model on each call, and unregister destroys the body and the instance.
 * Falling below the ground removes the object for good.
 */
package com.ixledex.tutorial.physic;

import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.light.Lights;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.renderer.Renderer;
import com.ixledex.tutorial.util.io.World;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * Simple entity with a transform and a collision shape
 */
class PhysicRigidObject implements PhysicObject
{
	protected PhysicWorld physic;
	
	// The collision object
	protected final RigidBody rigidBody;
	// The model scale to set
	protected final Vec3 modelScale;
	// The model instance
	protected final ModelInstance instance;
	// The current transform
	private final Transform t = new Transform();
	
	public PhysicRigidObject(PhysicWorld physic,RigidBody rigidBody,AsyncModel model,Vec3 modelScale)
	{
		this.physic = physic;
		this.rigidBody = rigidBody;
		this.modelScale = modelScale;

		instance = new ModelInstance(Integer.toString(hashCode()));
		instance.instanciate(model);
	}
	
	@Override
	public void register(World world)
	{
		physic.addCollisionObject(rigidBody);
		world.addInstance(instance);
	}

	@Override
	public void unregister(World world)
	{
		physic.destroyCollisionObject(rigidBody);
		world.removeInstances(instance);
		instance.destroyAsync();
	}

	@Override
	public void update()
	{
		// The transform field is reused on each update instead of allocating a new one per call.
		// Its scale is set to modelScale before the model receives it.
		rigidBody.getTransform(t);
		t.setScale(modelScale);
		instance.setTransform(t);
	}

	@Override
	public boolean onUnderGround()
	{
		// Returning true makes GameObjects.update call remove, which unregisters and destroys this
		// object.
		return true;
	}
	
	@Override
	public Box getVolume()
	{
		return Volumes.asBox(instance.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
	}
	
	@Override
	public void renderDebug(Renderer renderer,Lights lights,PhysicRenderer physicRenderer)
	{
		physicRenderer.drawCollisionObjectDebug(renderer,rigidBody,PhysicTutorial.debugRenderState,true,0.25f,lights,true);
	}
	
	public RigidBody getRigidBody()
	{
		return rigidBody;
	}
}
