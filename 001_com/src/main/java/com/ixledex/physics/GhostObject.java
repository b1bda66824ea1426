package com.ixledex.physics;

import com.ixledex.util.Array;

/**
 * Java side of a native ghost object: a collision object that tracks the objects overlapping it,
 * created by PhysicWorld.createGhostObject.
 */
public class GhostObject extends CollisionObject
{
  private long ptr;
  
  GhostObject( final PhysicWorld pPhysicWorld, final CollisionShape pShape)
  {
    super( pPhysicWorld);
    PhysicWorld.assertNotNull( pShape);
    final long shape = pShape.getCollisionShapeId();
    PhysicWorld.assertNotNull( shape);
    this.ptr = nCreate( shape);
    this.collisionShape = pShape;
    nSetUserPointer( ptr, this);
  }
  
  private static final native long nCreate( long pPtrShape);
  
  @Override
  public void destroy()
  {
    if ( ptr != 0)
    {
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
  
  /**
   * Replaces the content of pDest with the objects that penetrate this one, as found by the last
   * simulation step.
   */
  public final void getPenetratingObjects( final Array<CollisionObject> pDest)
  {
    PhysicWorld.assertNotNull( ptr);
    final long world = physicWorld.getDynamicsWorldId();
    PhysicWorld.assertNotNull( world);
    pDest.clear();
    for ( long object : nGetPenetratingObjects( ptr, world))
    {
      final CollisionObject collisionObject = getCollisionObject( object);
      if ( collisionObject != null && !pDest.contains( collisionObject)) pDest.add( collisionObject);
    }
  }
  
  private static final native long[] nGetPenetratingObjects( long pPtr, long pPtrWorld);
}
