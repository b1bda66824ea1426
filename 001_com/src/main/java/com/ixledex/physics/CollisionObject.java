/*
 * Java side of a native collision object. Each accessor gets the native id from
 * getCollisionObjectId, checks it with PhysicWorld.assertNotNull and forwards to a static native
 * method. getWorldTransform and setWorldTransform pass transforms straight through. getTransform
 * and setTransform instead adjust them by the collision shape's own transform, with
 * multiplyInverse on reads and multiply on writes. Collision flags are a bit set, read and
 * rewritten whole through getCollisionFlags and setCollisionFlags.
 */
package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.memory.LocalMemory;
import com.ixledex.memory.MemoryStack;

public abstract class CollisionObject implements INative
{
  // ------------------------------------------------------------------------
  // enum CollisionFlags:
  // ------------------------------------------------------------------------
  protected static final int STATIC_OBJECT = 1;
  /**
   * Bit masks within the native collision flags; 4 is the no-contact-response bit used further
   * down.
   */
  protected static final int KINEMATIC_OBJECT = 2;
  
  // ------------------------------------------------------------------------
  // enum ActivationFlag:
  // ------------------------------------------------------------------------
  
  public enum ActivationState
  {
    unknown,
    activeTag,
    islandSleeping,
    wantsDeactivation,
    disableDeactivation,
    disableSimulation;
    
    /**
     * Maps native values 1 to 5 onto the constants; any other value, including 0, gives unknown
     * rather than an exception.
     */
    protected static final ActivationState get ( final int pValue)
    {
      switch ( pValue)
      {
        case 1:
          return activeTag;
          
        case 2:
          return islandSleeping;
          
        case 3:
          return wantsDeactivation;
          
        case 4:
          return disableDeactivation;
          
        case 5:
          return disableSimulation;
          
        default:
          return unknown;
      }
    }
    
    /**
     * Inverse of get. unknown has no native value, so passing it to setActivationState throws
     * IllegalArgumentException.
     */
    protected final int getNativeValue ()
    {
      switch( this)
      {
        case activeTag:
          return 1;
          
        case islandSleeping:
          return 2;
          
        case wantsDeactivation:
          return 3;
          
        case disableDeactivation:
          return 4;
          
        case disableSimulation:
          return 5;
          
        default:
          throw new IllegalArgumentException();
      }
    }
  }

  protected final PhysicWorld physicWorld;
  protected CollisionShape collisionShape;
  /**
   * Opaque object held for callers; nothing in this class reads it.
   */
  private Object uo;
  
  public CollisionObject( final PhysicWorld pPhysicWorld)
  {
    this.physicWorld = pPhysicWorld;
  }

  @Override
  protected final void finalize() throws Throwable
  {
    super.finalize();
    destroy();
  }

  @Override
  public void destroy()
  {
    throw new RuntimeException();
  }
  
  // ------------------------------------------------------------------------
  // Resolves the CollisionObject bound to a native pointer.
  // ------------------------------------------------------------------------

  protected static final CollisionObject getCollisionObject( final long pPtr)
  {
    // A zero pointer returns null without any native call.
    if ( pPtr == 0) return null;
    else return nGetUserPointer( pPtr);
  }

  protected static final native void nSetUserPointer  ( long pPtrColObj, CollisionObject pColObj);
  
  private static final native CollisionObject nGetUserPointer ( long pPtrColObj);

  /**
   * Assign a user object to this collision object.
   */
  public final void setUserObject( final Object pUo)
  {
    this.uo = pUo;
  }

  public final Object getUserObject()
  {
    return this.uo;
  }
  
  // ------------------------------------------------------------------------
  // NATIVE CollisionShape
  // ------------------------------------------------------------------------
  
  public final CollisionShape getCollisionShape()
  {
    return collisionShape;
  }

  public void setCollisionShape( final CollisionShape pCollisionShape)
  {
    // Reads the caller-space transform before the shape changes, then writes it back through
    // setTransform after the change. This applies the new shape's offset so the object keeps its
    // apparent pose; it also activates the object.
    final Transform tmpTransform = MemoryStack.useTransform();
    getTransform(tmpTransform);
    final long ptr = getCollisionObjectId();
    // A null shape is passed to the native side as 0, and the field becomes null.
    final long shape = pCollisionShape != null ? pCollisionShape.getCollisionShapeId() : 0;
    final long rbc = this.physicWorld.getDynamicsWorldId();
    PhysicWorld.assertNotNull(ptr);
    PhysicWorld.assertNotNull(rbc);
    nSetCollisionShape( ptr, shape, rbc);
    // Must be set before setTransform, which reads the shape through getCollisionShape.
    this.collisionShape = pCollisionShape;
    setTransform( tmpTransform);
    MemoryStack.freeTransform(tmpTransform);
  }

  private static final native void nSetCollisionShape( long pPtr, final long pPtrShape, long pPtrRbc);
  
  public final Transform getTransform( final Transform pDestTransform)
  {
    getWorldTransform(pDestTransform);
    
    final CollisionShape shape = getCollisionShape();
    if ( shape != null)
    {
      // Scratch transform from LocalMemory; it is overwritten on every call, so nothing should
      // hold it between calls.
      final Transform destBodyCache = LocalMemory.get().t_1;
      shape.getTransform( destBodyCache);
      
      // An identity shape offset skips the multiply and returns the world transform unchanged.
      if ( !destBodyCache.isIdentity())
      {
        pDestTransform.multiplyInverse( pDestTransform, destBodyCache);
      }
    }
    
    return pDestTransform;
  }
  
  public final Transform getWorldTransform( final Transform pDestTransform)
  {
    final long ptr = getCollisionObjectId();
    PhysicWorld.assertNotNull(ptr);
    PhysicWorld.assertNotNull(pDestTransform);
    
    nGetTransform( ptr, pDestTransform);
    
    return pDestTransform;
  }
  
  private static final native void nGetTransform( final long pPtr, final Transform pDestTransform);
  
  public final void setTransform( final Transform pSourceTransform)
  {
    setTransform(pSourceTransform, true);
  }
  
  public final void setTransform( final Transform pSourceTransform, final boolean pActivate)
  {
    final Transform tmpTransformBody = MemoryStack.useTransform();
    
    final CollisionShape shape = getCollisionShape();

    // Builds the native body transform from the caller's transform and the shape's offset into the
    // temporary.
    CollisionObject.applyCollisionTransform(  tmpTransformBody, shape, pSourceTransform);        
    setWorldTransform( tmpTransformBody, pActivate);
    
    MemoryStack.freeTransform(tmpTransformBody);
  }
  
  public final void setWorldTransform( final Transform pSourceTransform)
  {
    setWorldTransform( pSourceTransform, true);
  }
  
  public final void setWorldTransform( final Transform pSourceTransform, final boolean pActivate)
  {
    final long ptr = getCollisionObjectId();
    PhysicWorld.assertNotNull(ptr);
    PhysicWorld.assertNotNull(pSourceTransform);
    
    nSetTransform( ptr, pSourceTransform);
    // The one-argument overloads pass true, so moving an object activates it unless the caller
    // opts out.
    if ( pActivate)
      activate();
  }
  
  /**
   * With no shape, or an identity shape transform, the result is a copy of the source. Otherwise
   * the shape transform is combined with the source through multiply(source, shapeTransform), the
   * counterpart of getTransform's multiplyInverse.
   */
  protected final static Transform applyCollisionTransform ( final Transform pDestTransform, final CollisionShape pShape, Transform pSourceTransform)
  {
    if ( pShape != null)
    {
      pShape.getTransform( pDestTransform);
      if ( pDestTransform.isIdentity())
      {
        pDestTransform.set( pSourceTransform);
      }
      else
      {
        pDestTransform.multiply( pSourceTransform, pDestTransform);
      }
    }
    else
    {
      pDestTransform.set( pSourceTransform);
    }
    return pDestTransform;
  }
  
  /**
   * @param pPtr the native pointer of the collision object
   * @param pSourceTransform the source transform
   */
  private static final native void nSetTransform( final long pPtr, final Transform pSourceTransform);
  
  public final boolean isActive()
  {
    final long ptr = getCollisionObjectId();
    PhysicWorld.assertNotNull(ptr);
    final boolean ret = nIsActive(ptr);
    return ret;
  }
  
  private static final native boolean nIsActive( long pPtr);
  
  public final void activate()
  {
    final long ptr = getCollisionObjectId();
    PhysicWorld.assertNotNull(ptr);
    nActivate(ptr);
  }
  
  private static final native void nActivate( final long pPtr);
  
  public final ActivationState getActivationState()
  {
    final long ptr = getCollisionObjectId();
    PhysicWorld.assertNotNull(ptr);
    // Native values outside 1 to 5 come back as unknown.
    return ActivationState.get( nGetActivationState(ptr));
  }

  private static final native int nGetActivationState( final long pPtr);
  
  public final void setActivationState( final ActivationState pNewState)
  {
    final long ptr = getCollisionObjectId();
    PhysicWorld.assertNotNull(ptr);
    // A null state throws from getNativeValue, and unknown throws IllegalArgumentException before
    // anything reaches the native side.
    nSetActivationState( ptr, pNewState.getNativeValue());
  }
  
  private static final native void nSetActivationState( final long pPtr, final int pNewState);
  
  protected final int getCollisionFlags()
  {
    final long ptr = getCollisionObjectId();
    PhysicWorld.assertNotNull(ptr);
    
    return nGetCollisionFlags(ptr);
  }
  
  private static final native int nGetCollisionFlags( final long pPtr);
  
  protected final void setCollisionFlags( final int flags)
  {
    final long ptr = getCollisionObjectId();
    PhysicWorld.assertNotNull(ptr);
    nSetCollisionFlags( ptr, flags);
  }
  
  private static final native void nSetCollisionFlags( final long pPtr, final int pFlags);
  
  public final boolean isStaticObject()
  {
    return (getCollisionFlags() & STATIC_OBJECT) != 0;
  }

  public final boolean isKinematicObject()
  {
    return (getCollisionFlags() & KINEMATIC_OBJECT) != 0;
  }

  public final boolean hasContactResponse()
  {
    // A clear bit means the object responds to contacts.
    return (getCollisionFlags() & 4/*NO_CONTACT_RESPONSE*/) == 0;
  }

  public final void setContactResponse( final boolean contactResponse)
  {
    // Read-modify-write changes only bit 4 and keeps the others; for example, flags 1 become 5
    // when disabling and 5 become 1 when enabling.
    if(!contactResponse)
      setCollisionFlags( getCollisionFlags() | 4/*NO_CONTACT_RESPONSE*/ );
    else
      setCollisionFlags( getCollisionFlags() & ~4/*NO_CONTACT_RESPONSE*/);
  }

  public final float getFriction()
  {
    final long ptr = getCollisionObjectId();
    PhysicWorld.assertNotNull(ptr);
    
    return nGetFriction(ptr);
  }
  
  private static final native float nGetFriction( final long pPtr);
  
  public final void setFriction( final float pFriction)
  {
    final long ptr = getCollisionObjectId();
    PhysicWorld.assertNotNull(ptr);
    nSetFriction( ptr, pFriction);
  }
  
  private static final native void nSetFriction( final long pPtr, final float pFriction);
  
  public final float getRollingFriction()
  {
    final long ptr = getCollisionObjectId();
    PhysicWorld.assertNotNull(ptr);
    
    return nGetRollingFriction(ptr);
  }
  
  private static final native float nGetRollingFriction( final long pPtr);
  
  public final void setRollingFriction( final float pRollingFriction)
  {
    final long ptr = getCollisionObjectId();
    PhysicWorld.assertNotNull(ptr);
    nSetRollingFriction( ptr, pRollingFriction);
  }
  
  private static final native void nSetRollingFriction( final long pPtr, final float pFriction);

  public final float getRestitution()
  {
    final long ptr = getCollisionObjectId();
    PhysicWorld.assertNotNull(ptr);
    
    return nGetRestitution(ptr);
  }
  
  private static final native float nGetRestitution( final long pPtr);

  public final void setRestitution( final float pRestitution)
  {
    final long ptr = getCollisionObjectId();
    PhysicWorld.assertNotNull(ptr);
    nSetRestitution( ptr, pRestitution);
  }
  
  private static final native void nSetRestitution( final long pPtr, final float pRestitution);
  
  /**
   * Subclasses supply the native pointer that every accessor in this class forwards to the native
   * side.
   */
  protected abstract long getCollisionObjectId();
}
