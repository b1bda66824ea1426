package com.ixledex.physics.constraints;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

/**
 * Six degrees of freedom constraint with limits per axis. On each axis a lower limit above the
 * upper one frees the axis, equal limits lock it. A null frame B is taken where frame A stands
 * in the world, relative to body B.
 */
public class Dof6SpringConstraint extends Constraint
{
  private static final int LINEAR_LOWER = 0, LINEAR_UPPER = 1, ANGULAR_LOWER = 2, ANGULAR_UPPER = 3;
  
  public Dof6SpringConstraint( final RigidBody pRigidBodyA, final RigidBody pRigidBodyB, final Transform pFrameA, final Transform pFrameB)
  {
    super( pRigidBodyA, pRigidBodyB);
    PhysicWorld.assertNotNull( pFrameA);
    this.ptr = nCreate( getRigidBodyAId(), getRigidBodyBId(), pFrameA, pFrameB);
  }
  
  private static final native long nCreate( long pPtrA, long pPtrB, Transform pFrameA, Transform pFrameB);
  
  public final void setFrames( final Transform pFrameA, final Transform pFrameB)
  {
    PhysicWorld.assertNotNull( ptr);
    PhysicWorld.assertNotNull( pFrameA);
    nSetFrames( ptr, pFrameA, pFrameB);
  }
  
  private static final native void nSetFrames( long pPtr, Transform pFrameA, Transform pFrameB);
  
  public final void setLinearLowerLimit( final Vec3 pLimit)
  {
    setLimit( LINEAR_LOWER, pLimit);
  }
  
  public final void setLinearUpperLimit( final Vec3 pLimit)
  {
    setLimit( LINEAR_UPPER, pLimit);
  }
  
  public final void setAngularLowerLimit( final Vec3 pLimit)
  {
    setLimit( ANGULAR_LOWER, pLimit);
  }
  
  public final void setAngularUpperLimit( final Vec3 pLimit)
  {
    setLimit( ANGULAR_UPPER, pLimit);
  }
  
  private final void setLimit( final int pWhich, final Vec3 pLimit)
  {
    PhysicWorld.assertNotNull( ptr);
    nSetLimit( ptr, pWhich, pLimit.x, pLimit.y, pLimit.z);
  }
  
  private static final native void nSetLimit( long pPtr, int pWhich, float pX, float pY, float pZ);
}
