package com.ixledex.physics;

import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

/**
 * Java side of a native constraint between a rigid body A and a rigid body B, or between A and
 * the world when B is null. Frames and pivots are given in the bodies' native frames (the shape's
 * local offset included).
 */
public abstract class Constraint implements INative
{
  protected long ptr;
  protected final RigidBody rigidBodyA;
  protected final RigidBody rigidBodyB;
  private boolean collisionBetweenLinkedBodys = true;
  
  protected Constraint( final RigidBody pRigidBodyA, final RigidBody pRigidBodyB)
  {
    PhysicWorld.assertNotNull( pRigidBodyA);
    this.rigidBodyA = pRigidBodyA;
    this.rigidBodyB = pRigidBodyB;
  }
  
  protected final long getRigidBodyAId()
  {
    return rigidBodyA.getCollisionObjectId();
  }
  
  /**
   * Native pointer of body B, 0 for the world.
   */
  protected final long getRigidBodyBId()
  {
    return rigidBodyB != null ? rigidBodyB.getCollisionObjectId() : 0;
  }
  
  @Override
  protected final void finalize() throws Throwable
  {
    super.finalize();
    destroy();
  }
  
  /**
   * Must not be called while the constraint is in a world.
   */
  @Override
  public final void destroy()
  {
    if ( ptr != 0)
    {
      nDelete( ptr);
      ptr = 0;
    }
  }
  
  private static final native void nDelete( long pPtr);
  
  public final long getConstraintId()
  {
    return ptr;
  }
  
  public final RigidBody getRigidBodyA()
  {
    return rigidBodyA;
  }
  
  /**
   * @return null when the constraint links body A to the world
   */
  public final RigidBody getRigidBodyB()
  {
    return rigidBodyB;
  }
  
  /**
   * Whether the linked bodies collide with each other; read when the constraint is added to a
   * world.
   */
  public final void setCollisionBetweenLinkedBodys( final boolean pCollision)
  {
    this.collisionBetweenLinkedBodys = pCollision;
  }
  
  public final boolean isCollisionBetweenLinkedBodys()
  {
    return collisionBetweenLinkedBodys;
  }
  
  /**
   * The constraint stops acting once an impulse above the threshold is needed.
   */
  public final void setBreakingImpulseThreshold( final float pThreshold)
  {
    PhysicWorld.assertNotNull( ptr);
    nSetBreakingImpulseThreshold( ptr, pThreshold);
  }
  
  private static final native void nSetBreakingImpulseThreshold( long pPtr, float pThreshold);
  
  /**
   * Builds a constraint frame at the pivot whose Z axis is the given axis (the hinge axis of
   * HingeConstraint).
   */
  public static final Transform pivotAxisToTransform( final Transform pDest, final Vec3 pPivot, final Vec3 pAxis)
  {
    pDest.setIdentity();
    pDest.setPosition( pPivot);
    pDest.setRotation( new Quat().setVectorRotation( Vec3.AXIS_Z, pAxis));
    return pDest;
  }
}
