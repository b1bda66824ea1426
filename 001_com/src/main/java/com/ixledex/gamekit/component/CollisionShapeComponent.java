/*
 * Gives a GameObject a physics body built from a collision shape. If sensor is set, init creates a
 * ghost object with contact response turned off; otherwise it creates a rigid body whose mass and
 * settings come from an optional RigidBodyComponent. Activation adds the body to the physics
 * world, deactivation removes its constraints and the body, and destroy frees it. Each sensor
 * update compares this frame's overlaps with the last frame's and calls onEnter or onExit on the
 * object's ISensorListener scripts. Transforms are synced in both directions, and a flag stops the
 * physics write-back from looping.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.GhostObject;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.util.Array;

/**
 * Physic collision component SHAPE.<br>
 * To create reactive object see RIGIDBODY, SENSOR or CHARACTER.
 *
 */
public final class CollisionShapeComponent implements ICollisionComponent
{
	@SerializableField(value = "Shape", desc = "Collision shape")
	public CollisionShape shape;

	@SerializableField(value = "Sensor", desc = "Sensors detects GameObject enter/exit, and does no generate collision")
	public boolean sensor;

	/**
	 *  Owner gameObject
	 */
	private GameObject gameObject;

	/**
	 * CollisionObject instance
	 */
	private CollisionObject collisionObject;
	
	/**
	 * Listeners for sensors (must be null if sensor is false) 
	 */
	private ISensorListener[] sensorListeners;
	/**
	 * Overlap sets from the previous and current sensor update. They exist only for sensors and
	 * are null otherwise.
	 */
	private Array<CollisionObject> previousPenetrating;
	private Array<CollisionObject> currentPenetrating;

	
	/**
	 * true to avoid transform loopback while updating
	 */
	private boolean updatingFromPhysic;

	@Override
	public final void init(GameObject gameObject)
	{
		this.gameObject = gameObject;
		
		// With no shape, no collision object is created, and every later method checks for null
		// before acting.
		if(shape == null)
			return;
		
		sensorListeners = sensor ? new ISensorListener[0] : null;
		previousPenetrating = sensor ? new Array<>() : null;
		currentPenetrating = sensor ? new Array<>() : null;

		if(sensor)
		{
			Array<ISensorListener> tmp = new Array<>();
			// Listeners are collected from the scripts attached at init; scripts added later are
			// not notified.
			for(ScriptComponent cmpt : gameObject.scripts)
			{
				if(cmpt instanceof ISensorListener)
				{
					ISensorListener sl = (ISensorListener) cmpt;
					tmp.add(sl);
				}
			}

			sensorListeners = new ISensorListener[tmp.size()];
			tmp.toArray(sensorListeners);
		}

		Transform transform = new Transform();
		gameObject.getWorldTransform(transform);
		// setScale(null) is applied before the transform goes to physics. updatePhysicTransform
		// later puts back the GameObject's own scale when writing the physics result.
		transform.setScale(null);

		PhysicWorld world = gameObject.getGameScreen().getPhysic();
		if(sensor)
		{
			GhostObject ghost = world.createGhostObject(shape);
			ghost.setContactResponse(false);
			ghost.setTransform(transform);
			collisionObject = ghost;
		}
		else
		{
			RigidBodyComponent rigidBodyCmpt = gameObject.getComponent(RigidBodyComponent.class);
			// Without a RigidBodyComponent the body is created with mass 0.
			float mass = (rigidBodyCmpt != null)? rigidBodyCmpt.mass : 0f;
			RigidBody rigidBody = world.createRigidBody(shape, transform, mass);

			if(rigidBodyCmpt != null)
			{
				if(rigidBodyCmpt.kinematic)
				{
					// A kinematic body must have mass exactly 0; any other mass throws
					// IllegalArgumentException.
					if(mass != 0f)
						throw new IllegalArgumentException();
					rigidBody.setKinematic(rigidBodyCmpt.kinematic);
				}
				rigidBody.setFriction(rigidBodyCmpt.friction);
				rigidBody.setRollingFriction(rigidBodyCmpt.rollingFriction);
				rigidBody.setLinearFactor(maskToVec3(rigidBodyCmpt.translationMask));
				rigidBody.setAngularFactor(maskToVec3(rigidBodyCmpt.rotationMask));
			}

			rigidBody.setUserObject(gameObject);
			collisionObject = rigidBody;
		}
	}
	
	/**
	 * Maps a per-axis mask to 0/1 factors, for example {true,false,true} gives (1,0,1). The mask
	 * needs at least three entries.
	 */
	private static final Vec3 maskToVec3(boolean[] mask)
	{
		return new Vec3(mask[0] ? 1f : 0f, mask[1] ? 1f : 0f, mask[2] ? 1f : 0f);
	}

	@Override
	public final GameObject getGameObject()
	{
		return gameObject;
	}

	@Override
	public final CollisionObject getCollisionObject()
	{
		return collisionObject;
	}

	@Override
	public final void start()
	{
		//do nothing
	}

	@Override
	public final void onActivate()
	{
		if(collisionObject != null)
		{
			PhysicWorld world = gameObject.getGameScreen().getPhysic();
			world.addCollisionObject(collisionObject);
		}
	}

	@Override
	public final void onDeactivate()
	{
		if(collisionObject != null)
		{
			PhysicWorld world = gameObject.getGameScreen().getPhysic();
			// The body's constraints are removed before the body itself leaves the world.
			world.removeConstraints(collisionObject);
			world.removeCollisionObject(collisionObject);
		}
	}

	@Override
	public final void onDestroy()
	{
		if(collisionObject != null)
		{
			PhysicWorld world = gameObject.getGameScreen().getPhysic();
			world.destroyCollisionObject(collisionObject);
			collisionObject = null;
		}
	}

	@Override
	public final void updateStep(long delta)
	{
		//do nothing
	}

	@Override
	public final void updatePhysicSensor()
	{
		if(collisionObject == null)
			return;
		// This is an exact class check, so only a plain GhostObject, which init creates for
		// sensors, goes through overlap tracking.
		if(collisionObject.getClass() != GhostObject.class)
			return;

		GhostObject ghost = ((GhostObject)collisionObject);
		// The two sets are compared in both directions. For example, previous {A,B} and current
		// {B,C} give onExit(A) and onEnter(C). Overlapping bodies whose user object is not a
		// GameObject are ignored.
		ghost.getPenetratingObjects(currentPenetrating);

		for(int i = 0; i < previousPenetrating.size(); i++)
		{
			CollisionObject prev = previousPenetrating.get(i);
			if(currentPenetrating.contains(prev) == false)
			{
				Object userobj = prev.getUserObject();
				if(userobj instanceof GameObject)
				{
					GameObject other = (GameObject)userobj;
					for(ISensorListener script : sensorListeners)
					{
						try
						{
							script.onExit(other);
						}
						catch(Throwable er)
						{
							// A listener's exception is logged instead of thrown, so the remaining
							// listeners and the enter pass still run.
							gameObject.log(er);
						}
					}
				}
			}
		}

		for(int i = 0; i < currentPenetrating.size(); i++)
		{
			CollisionObject cur = currentPenetrating.get(i);
			if(previousPenetrating.contains(cur) == false)
			{
				Object userobj = cur.getUserObject();
				if(userobj instanceof GameObject)
				{
					GameObject other = (GameObject)userobj;
					for(ISensorListener script : sensorListeners)
					{
						try
						{
							script.onEnter(other);
						}
						catch(Throwable er)
						{
							gameObject.log(er);
						}
					}
				}
			}
		}

		// The current overlaps become the baseline for the next update's comparison.
		previousPenetrating.set(currentPenetrating);
	}

	@Override
	public final void updateRenderToPhysic()
	{
		if(collisionObject == null)
			return;

		if(updatingFromPhysic == false)
		{
			Transform transform = MemoryStack.useTransform();			
			gameObject.getWorldTransform(transform);
			transform.setScale(null);
			collisionObject.setTransform(transform);
			MemoryStack.freeTransform(transform);
		}
	}

	@Override
	public final void updatePhysicTransform()
	{
		if(collisionObject == null)
			return;

		// Static and kinematic bodies follow the GameObject, so their physics transform is never
		// written back.
		if(collisionObject.isStaticObject())
			return;

		if(collisionObject.isKinematicObject())
			return;

		Transform transform = MemoryStack.useTransform();
		Vec3 scale = MemoryStack.useVec3();
		{
			// The GameObject's scale is read first, then the physics transform replaces position
			// and rotation, and finally that scale is restored before writing.
			gameObject.getWorldTransform(transform);
			transform.getScale(scale);
			collisionObject.getTransform(transform);
			transform.setScale(scale);
			updatingFromPhysic = true;
			gameObject.setWorldTransform(transform);
			updatingFromPhysic = false;
		}
		MemoryStack.freeTransform(transform);
		MemoryStack.freeVec3(scale);
	}
	
	

}
