package com.ixledex.physics.constraints;

import com.ixledex.math.Transform;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

/**
 * Hinge about the Z axis of its frames (see Constraint.pivotAxisToTransform). A null frame B is
 * taken where frame A stands in the world, relative to body B.
 */
public class HingeConstraint extends Constraint
{
  public HingeConstraint( final RigidBody pRigidBodyA, final RigidBody pRigidBodyB, final Transform pFrameA, final Transform pFrameB)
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
  
  /**
   * @param pTargetVelocity angular velocity of the motor, in radians per second
   * @param pMaxImpulse largest impulse the motor applies in one step
   */
  public final void setMotorEnabled( final boolean pEnable, final float pTargetVelocity, final float pMaxImpulse)
  {
    PhysicWorld.assertNotNull( ptr);
    nEnableAngularMotor( ptr, pEnable, pTargetVelocity, pMaxImpulse);
  }
  
  public final void setMotorEnabled( final boolean pEnable)
  {
    PhysicWorld.assertNotNull( ptr);
    nEnableMotor( ptr, pEnable);
  }
  
  private static final native void nEnableAngularMotor( long pPtr, boolean pEnable, float pTargetVelocity, float pMaxImpulse);
  
  private static final native void nEnableMotor( long pPtr, boolean pEnable);
}
