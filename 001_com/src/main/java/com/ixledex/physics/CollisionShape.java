package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

/**
 * Java side of a native collision shape, created by the PhysicWorld factories. The shape is
 * centred on its origin (capsules and cylinders along Y); the local offset set with setTransform
 * is kept here and applied by CollisionObject.
 */
public final class CollisionShape implements INative
{
  public enum ShapeType
  {
    box,
    sphere,
    cylinder,
    capsule,
    convexHull,
    bvhTriangles,
    compound
  }
  
  private long ptr;
  private final ShapeType type;
  /** box: full size; sphere: x = radius; capsule and cylinder: x = radius, y = cylinder height */
  private final Vec3 size;
  private final Transform transform = new Transform();
  
  private CollisionShape( final long pPtr, final ShapeType pType, final Vec3 pSize)
  {
    this.ptr = pPtr;
    this.type = pType;
    this.size = pSize;
  }
  
  static final CollisionShape createBox( final Vec3 pFullSize)
  {
    return new CollisionShape( nCreateBox( pFullSize.x / 2, pFullSize.y / 2, pFullSize.z / 2), ShapeType.box, pFullSize.clone());
  }
  
  static final CollisionShape createSphere( final float pRadius)
  {
    return new CollisionShape( nCreateSphere( pRadius), ShapeType.sphere, new Vec3( pRadius, 0, 0));
  }
  
  static final CollisionShape createCapsule( final float pCylinderHeight, final float pRadius)
  {
    return new CollisionShape( nCreateCapsule( pRadius, pCylinderHeight), ShapeType.capsule, new Vec3( pRadius, pCylinderHeight, 0));
  }
  
  private static final native long nCreateBox( float pHalfX, float pHalfY, float pHalfZ);
  
  private static final native long nCreateSphere( float pRadius);
  
  private static final native long nCreateCapsule( float pRadius, float pCylinderHeight);
  
  @Override
  protected final void finalize() throws Throwable
  {
    super.finalize();
    destroy();
  }
  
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
  
  public final long getCollisionShapeId()
  {
    return ptr;
  }
  
  public final ShapeType getType()
  {
    return type;
  }
  
  /**
   * Local offset of the shape in its collision object.
   */
  public final Transform getTransform( final Transform pDest)
  {
    pDest.set( transform);
    return pDest;
  }
  
  public final void setTransform( final Transform pTransform)
  {
    transform.set( pTransform);
  }
  
  public final Box getBox( final Box pDest)
  {
    pDest.setCenterAndSize( Vec3.ZERO, size);
    return pDest;
  }
  
  public final Sphere getSphere( final Sphere pDest)
  {
    pDest.set( Vec3.ZERO, size.x);
    return pDest;
  }
  
  public final Cylinder getCylinder( final Cylinder pDest)
  {
    pDest.set( new Vec3( 0, -size.y / 2, 0), size.x, size.y);
    return pDest;
  }
  
  /**
   * The capsule's bottom is the lowest point of its lower cap; its height is the cylinder part.
   */
  public final Capsule getCapsule( final Capsule pDest)
  {
    pDest.set( new Vec3( 0, -size.y / 2 - size.x, 0), size.x, size.y);
    return pDest;
  }
  
  /**
   * Only box, sphere and capsule shapes are created, so there is no hull geometry.
   */
  public final GeometryData getConvexHullVolume()
  {
    return null;
  }
  
  /**
   * Only box, sphere and capsule shapes are created, so there is no triangle geometry.
   */
  public final GeometryData getBvhTriangles()
  {
    return null;
  }
  
  /**
   * Only box, sphere and capsule shapes are created; none is a compound.
   */
  public final int getNumChildShapes()
  {
    return 0;
  }
  
  public final CollisionShape getChildShape( final int pIndex)
  {
    throw new IndexOutOfBoundsException( pIndex);
  }
  
  public final Transform getChildTransform( final int pIndex, final Transform pDest)
  {
    throw new IndexOutOfBoundsException( pIndex);
  }
}
