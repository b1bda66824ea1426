/*
 * Wraps a native rigid body. The constructor places the body at the given transform combined with
 * the shape's local offset, registers this object as the native user pointer, and later calls pass
 * the pointer to static natives. destroy detaches the body from its world before freeing it and
 * then zeroes the pointer, so a second call does nothing and later native calls fail in
 * assertNotNull.
 */
package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;

/**
 * Java side of a native rigid body, created by PhysicWorld.createRigidBody.
 */
public class RigidBody extends CollisionObject
{
  /**
   * 0 once destroyed; every native call checks it with PhysicWorld.assertNotNull first.
   */
  private long ptr;
  /**
   * Kept on the Java side so that setKinematic(false) can give a zero-mass body its static flag
   * back.
   */
  private final float mass;
  
  RigidBody( final PhysicWorld pPhysicWorld, final CollisionShape pShape, final Transform pTransform, final float pMass, final boolean pRotates)
  {
    super( pPhysicWorld);
    PhysicWorld.assertNotNull( pShape);
    final long shape = pShape.getCollisionShapeId();
    PhysicWorld.assertNotNull( shape);
    this.mass = pMass;
    // A temporary transform from MemoryStack, handed back as soon as nCreate has read it.
    final Transform bodyTransform = MemoryStack.useTransform();
    // The native body sits at the shape's origin, so the shape's local offset is folded into the
    // placing transform here.
    CollisionObject.applyCollisionTransform( bodyTransform, pShape, pTransform);
    this.ptr = nCreate( shape, pMass, pRotates, bodyTransform);
    MemoryStack.freeTransform( bodyTransform);
    this.collisionShape = pShape;
    // Lets native query results that return object pointers be mapped back to this Java object.
    nSetUserPointer( ptr, this);
  }
  
  private static final native long nCreate( long pPtrShape, float pMass, boolean pRotates, Transform pTransform);
  
  @Override
  public void destroy()
  {
    if ( ptr != 0)
    {
      // Runs while ptr is still non-zero, so the world can remove the body's constraints and the
      // body itself natively before it is deleted.
      physicWorld.release( this);
      nDelete( ptr);
      ptr = 0;
    }
  }
  
  private static final native void nDelete( long pPtr);
  
  @Override
  protected final long getCollisionObjectId()
  {
    return ptr;
  }
  
  public final float getMass()
  {
    return mass;
  }
  
  /**
   * A kinematic body is moved only by setTransform and pushes dynamic bodies. It never sleeps
   * and is not static, so the world computes its velocity from its moves. Set it before the body
   * is added to the world.
   */
  public final void setKinematic( final boolean pKinematic)
  {
    if ( pKinematic)
    {
      // Clears STATIC_OBJECT and sets KINEMATIC_OBJECT. Disabling deactivation keeps a body that
      // is only moved by setTransform from being put to sleep.
      setCollisionFlags( (getCollisionFlags() & ~STATIC_OBJECT) | KINEMATIC_OBJECT);
      setActivationState( ActivationState.disableDeactivation);
    }
    else
    {
      // For example, mass 0 gives STATIC_OBJECT again, while mass 2 leaves a plain dynamic body.
      // activeTag then lets the body sleep once more.
      setCollisionFlags( (getCollisionFlags() & ~KINEMATIC_OBJECT) | (mass == 0 ? STATIC_OBJECT : 0));
      setActivationState( ActivationState.activeTag);
    }
  }
  
  /**
   * Per-axis factor applied to linear motion; 0 locks an axis.
   */
  public final void setLinearFactor( final Vec3 pFactor)
  {
    PhysicWorld.assertNotNull( ptr);
    nSetLinearFactor( ptr, pFactor.x, pFactor.y, pFactor.z);
  }
  
  private static final native void nSetLinearFactor( long pPtr, float pX, float pY, float pZ);
  
  /**
   * Per-axis factor applied to rotation; Vec3.ZERO locks rotation.
   */
  public final void setAngularFactor( final Vec3 pFactor)
  {
    PhysicWorld.assertNotNull( ptr);
    nSetAngularFactor( ptr, pFactor.x, pFactor.y, pFactor.z);
  }
  
  private static final native void nSetAngularFactor( long pPtr, float pX, float pY, float pZ);
  
  public final Vec3 getLinearVelocity( final Vec3 pDest)
  {
    PhysicWorld.assertNotNull( ptr);
    nGetLinearVelocity( ptr, pDest);
    return pDest;
  }
  
  private static final native void nGetLinearVelocity( long pPtr, Vec3 pDest);
  
  public final void setLinearVelocity( final Vec3 pVelocity)
  {
    PhysicWorld.assertNotNull( ptr);
    nSetLinearVelocity( ptr, pVelocity.x, pVelocity.y, pVelocity.z);
  }
  
  private static final native void nSetLinearVelocity( long pPtr, float pX, float pY, float pZ);
  
  public final Vec3 getAngularVelocity( final Vec3 pDest)
  {
    PhysicWorld.assertNotNull( ptr);
    nGetAngularVelocity( ptr, pDest);
    return pDest;
  }
  
  private static final native void nGetAngularVelocity( long pPtr, Vec3 pDest);
  
  public final void setAngularVelocity( final Vec3 pVelocity)
  {
    PhysicWorld.assertNotNull( ptr);
    nSetAngularVelocity( ptr, pVelocity.x, pVelocity.y, pVelocity.z);
  }
  
  private static final native void nSetAngularVelocity( long pPtr, float pX, float pY, float pZ);
  
  public final void applyCentralImpulse( final Vec3 pImpulse)
  {
    PhysicWorld.assertNotNull( ptr);
    nApplyCentralImpulse( ptr, pImpulse.x, pImpulse.y, pImpulse.z);
  }
  
  private static final native void nApplyCentralImpulse( long pPtr, float pX, float pY, float pZ);
  
  /**
   * Clears the velocities and the forces.
   */
  public final void stop()
  {
    PhysicWorld.assertNotNull( ptr);
    nStop( ptr);
  }
  
  private static final native void nStop( long pPtr);
}
