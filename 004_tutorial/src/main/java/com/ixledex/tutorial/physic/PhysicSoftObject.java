package com.ixledex.tutorial.physic;

import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.light.Lights;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.SoftBody;
import com.ixledex.renderer.Renderer;
import com.ixledex.tutorial.util.io.World;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * Simple soft object with transform, collision shape and model.
 * The model instance is owned by the soft body, so no extra update
 * between the physic collision object and the model is needed.
 */
class PhysicSoftObject implements PhysicObject
{
	// The physic world
	private PhysicWorld physic;
	// The soft body
	private final SoftBody softBody;
	// The current pressure
	private float pressure = 15;
	
	/**
	 * The soft body owns its model instance, so no separate instance is created here.
	 */
	public PhysicSoftObject(PhysicWorld physic,AsyncModel model,Transform transform,OnLoadListener<SoftBody> onLoadListener)
	{
		this.physic = physic;
		
		// Ask the physic world to create the soft body
		softBody = physic.createSoftBody(model,transform,onLoadListener);
	}
	
	@Override
	public void register(World world)
	{
		physic.addCollisionObject(softBody);
		world.addInstance(softBody.getModelInstance());
	}

	@Override
	public void unregister(World world)
	{
		physic.destroyCollisionObject(softBody);
		
		ModelInstance instance = softBody.getModelInstance();
		world.removeInstances(instance);
		instance.destroyAsync();
	}

	/**
	 * The pressure is pushed on every update, so a call to setPressure takes effect at the next
	 * update.
	 */
	@Override
	public void update()
	{
		// Pushing the mesh outside very often
		softBody.setPressure(pressure);
		
	}

	/**
	 * Builds a shift from the negated bottom center of the box. For example, center (2,-5,1) with
	 * height 2 gives bottom (2,-6,1), and (-2,6,-1) is passed.
	 */
	@Override
	public boolean onUnderGround()
	{
		Box box = getVolume();
		Vec3 position = new Vec3();
		
		box.getCenter(position);
		position.y += -box.getSize(new Vec3()).y/2.0f;
		position.multiply(-1.0f);
		
		softBody.transform(new Transform().setPosition(position));
		// Clears the velocity so the body does not keep its falling speed after being moved.
		softBody.setVelocity(Vec3.ZERO);
		
		// Never removed. The soft body is moved instead.
		return false;
	}
	
	@Override
	public Box getVolume()
	{
		return Volumes.asBox(softBody.getModelInstance().getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
	}
	
	public float getPressure()
	{
		return pressure;
	}
	
	public void setPressure(float pressure)
	{
		this.pressure = pressure;
	}
	
	@Override
	public void renderDebug(Renderer renderer,Lights lights,PhysicRenderer physicRenderer)
	{
		physicRenderer.drawCollisionObjectDebug(renderer,softBody,PhysicTutorial.debugRenderState,true,0.25f,lights,true);
	}
}
