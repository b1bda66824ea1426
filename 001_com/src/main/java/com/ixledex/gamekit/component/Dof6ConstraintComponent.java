/*
 * Six-degree-of-freedom spring constraint between this object's rigid body and an optional second
 * object's rigid body. start builds the constraint only if this object's collision body is a
 * RigidBody. Each activation resets the frames from the pivots and applies the limits. The
 * constraint is then added to physics through a delayed task, which a deactivation or a later
 * activation cancels. Deactivation removes the constraint from the world.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.RigidBody;
import com.ixledex.physics.constraints.Dof6SpringConstraint;

public final class Dof6ConstraintComponent implements IConstraintComponent
{
	@SerializableField(value = "Pivot", desc = "Pivot in object local space")
	public final Vec3 pivot = new Vec3();

	@SerializableField(value = "Object 2", desc = "Other object the constraint applies to (optional).")
	public GameObject object2;

	@SerializableField(value = "Pivot 2", desc = "Anchor in object 2 local space")
	public final Vec3 pivot2 = new Vec3();
	
	@SerializableField(value = "Linear lower limit", desc = "0 to block translation on -axis")
	public final Vec3 linearLowerLimit = new Vec3();
	
	@SerializableField(value = "Linear upper limit", desc = "0 to block translation on +axis")
	public final Vec3 linearUpperLimit = new Vec3();
	
	@SerializableField(value = "Angular lower limit", desc = "0 to block rotation on -axis")
	public final Vec3 angularLowerLimit = new Vec3();
	
	@SerializableField(value = "Angular upper limit", desc = "0 to block rotation on +axis")
	public final Vec3 angularUpperLimit = new Vec3();
	
	@SerializableField(value = "Breaking threshold", desc = "Impulse threshold to break to constraint. 0 for unbreakable.")
	public float breakingImpulseThreshold = 0f;
	
	/**
	 * Owner gameObject
	 */
	private GameObject gameObject;
	
	/**
	 * Dof6 instance
	 */
	private Dof6SpringConstraint constraint;

	/**
	 * Deferred add scheduled by the latest activation, null once deactivated
	 */
	private Runnable pendingAdd;

	@Override
	public final void init(GameObject gameObject)
	{
		this.gameObject = gameObject;
	}

	@Override
	public final void start()
	{
		// If there is no rigid body, constraint stays null, and activation and deactivation then
		// do nothing.
		if(gameObject.collision == null)
			return;
		
		if(gameObject.collision.getCollisionObject() instanceof RigidBody == false)
			return;

		RigidBody rb1 = (RigidBody)gameObject.collision.getCollisionObject();
		Transform transform1 = new Transform();
		transform1.setPosition(pivot);
		
		RigidBody rb2 = null;
		Transform transform2 = null;
		// If object2 is missing or has no rigid body, a single-body constraint is built with a
		// null second frame.
		if(object2 != null && object2.collision != null && object2.collision.getCollisionObject() instanceof RigidBody)
		{
			rb2 = (RigidBody)object2.collision.getCollisionObject();
			transform2 = new Transform();
			transform2.setPosition(pivot2);
		}

		constraint = new Dof6SpringConstraint(rb1, rb2, transform1, transform2);

	}

	@Override
	public final GameObject getGameObject()
	{
		return gameObject;
	}

	@Override
	public final void onActivate()
	{
		if(constraint == null)
			return;

		// The constraint is captured so the delayed task adds exactly the constraint configured in
		// this activation.
		final Dof6SpringConstraint activeConstraint = constraint;

		Transform transform1 = new Transform();
		transform1.setPosition(pivot);
		
		RigidBody other = constraint.getRigidBodyB();
		Transform transform2 = null;
		if(other != null)
		{
			transform2 = new Transform();
			transform2.setPosition(pivot2);
		}
		// Frames and limits are reapplied on every activation, so pivot or limit edits take effect
		// the next time the object is activated.
		constraint.setFrames(transform1, transform2);
		
		constraint.setLinearLowerLimit(linearLowerLimit);
		constraint.setLinearUpperLimit(linearUpperLimit);
		constraint.setAngularLowerLimit(angularLowerLimit);
		constraint.setAngularUpperLimit(angularUpperLimit);
		
		// A threshold of 0 is never passed on, which leaves the constraint's own breaking setting
		// in place.
		if(breakingImpulseThreshold != 0f)
			constraint.setBreakingImpulseThreshold(breakingImpulseThreshold);
				
		pendingAdd = new Runnable()
		{
			@Override
			public final void run()
			{
				// The task works as a token. For example, activate, deactivate, then activate
				// again before the delay runs: the first task finds pendingAdd set to the second
				// task and returns, and only the second task adds the constraint.
				if(pendingAdd != this)
					return;
				pendingAdd = null;
				getOwnerObject(Dof6ConstraintComponent.this).getGameScreen().getPhysic().addConstraint(activeConstraint);
			}
		};
		gameObject.getGameScreen().delay(pendingAdd);

	}

	@Override
	public final void onDeactivate()
	{
		if(constraint == null)
			return;

		// Clearing pendingAdd cancels any add that is still waiting to run.
		pendingAdd = null;
		gameObject.getGameScreen().getPhysic().removeConstraint(constraint);
	}

	@Override
	public final void onDestroy()
	{
		constraint = null;
	}

	/**
	 * Static accessor the delayed task uses to reach the owner's game screen.
	 */
	public static GameObject getOwnerObject(Dof6ConstraintComponent component)
	{
		return component.gameObject;
	}

}
