package com.ixledex.physics.constraints;

import com.ixledex.math.Vec3;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.RigidBody;

/**
 * Ball joint: keeps a pivot of body A on a pivot of body B.
 */
public class Point2PointConstraint extends Constraint
{
  public Point2PointConstraint( final RigidBody pRigidBodyA, final RigidBody pRigidBodyB, final Vec3 pPivotInA, final Vec3 pPivotInB)
  {
    super( pRigidBodyA, pRigidBodyB);
    this.ptr = nCreate( getRigidBodyAId(), getRigidBodyBId(), pPivotInA.x, pPivotInA.y, pPivotInA.z, pPivotInB.x, pPivotInB.y, pPivotInB.z);
  }
  
  private static final native long nCreate( long pPtrA, long pPtrB, float pAx, float pAy, float pAz, float pBx, float pBy, float pBz);
}
