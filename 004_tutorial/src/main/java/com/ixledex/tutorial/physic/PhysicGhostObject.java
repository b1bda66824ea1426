/*
 * Pairs a ghost collision object, built from the given shape with contact response turned off,
 * with a model instance loaded from an asynchronous model. register adds the ghost to the physics
 * world and the instance to the rendered world. unregister destroys the ghost, removes the
 * instance and destroys it asynchronously. The object moves only through setTransform, because
 * update does nothing.
 */
package com.ixledex.tutorial.physic;

import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.light.Lights;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.GhostObject;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.renderer.Renderer;
import com.ixledex.tutorial.util.io.World;
import com.ixledex.visibility.Box;

/**
 * Simple entity with a transform and a collision shape
 */
class PhysicGhostObject implements PhysicObject
{
	private PhysicWorld physic;
	
	// The collision object
	protected final GhostObject ghostObject;
	// The model scale to set
	private final Vec3 modelScale;
	// The model instance
	protected final ModelInstance instance;
	
	public PhysicGhostObject(PhysicWorld physic,CollisionShape collisionShape,AsyncModel model,Vec3 modelScale)
	{
		this.physic = physic;
		ghostObject = physic.createGhostObject(collisionShape);
		this.modelScale = modelScale;
		
		// The ghost object does not respond to contacts
		ghostObject.setContactResponse(false);
		
		instance = new ModelInstance(Integer.toString(hashCode()));
		instance.instanciate(model);
	}

	public void setTransform(Transform t)
	{
		// Transform the ghost object
		ghostObject.setTransform(t);

		// Transform the model
		t.setScale(modelScale);
		// modelScale is written into t only after the ghost object has been given t, so the call
		// to the ghost object is made without that scale.
		instance.setTransform(t);
	}
	
	@Override
	public void register(World world)
	{
		physic.addCollisionObject(ghostObject);
		world.addInstance(instance);
	}

	@Override
	public void unregister(World world)
	{
		physic.destroyCollisionObject(ghostObject);
		world.removeInstances(instance);
		instance.destroyAsync();
	}

	@Override
	public void update()
	{
	}
	
	@Override
	public boolean onUnderGround()
	{
		return false;
	}
	
	@Override
	public Box getVolume()
	{
		// A null volume makes GameObjects.isUnderGround return false, so GameObjects.update never
		// reaches onUnderGround for this object.
		return null;
	}

	@Override
	public void renderDebug(Renderer renderer,Lights lights,PhysicRenderer physicRenderer)
	{
		physicRenderer.drawCollisionObjectDebug(renderer,ghostObject,PhysicTutorial.debugRenderState,true,0.25f,lights,true);
	}
}
