package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoadListener;

import java.util.ArrayList;

/**
 * Java side of a native dynamics world (rigid bodies, ghost objects, soft bodies and
 * constraints). The world keeps every member it holds, and every object its factories created,
 * until they are removed or destroyed, so none of them is freed while the native world uses it.
 * destroy() frees them all with the world.
 */
public final class PhysicWorld implements INative
{
  /**
   * Base name of the native library, found through java.library.path
   * (libixledex-physics.so, ixledex-physics.dll).
   */
  public static final String LIBRARY_NAME = "ixledex-physics";
  
  /** Fixed simulation step in seconds. */
  private static final float FIXED_STEP = 1f / 60f;
  /** At most this many steps are taken by one update; the rest of the elapsed time is dropped. */
  private static final int MAX_STEPS = 5;
  
  private static Boolean available;
  
  private long ptr;
  private float accumulator;
  private IStepListener stepListener;
  private final ArrayList<CollisionObject> objects = new ArrayList<>();
  private final ArrayList<INative> created = new ArrayList<>();
  private final ArrayList<Constraint> constraints = new ArrayList<>();
  private final ArrayList<IAction> actions = new ArrayList<>();
  private final ArrayList<IController> controllers = new ArrayList<>();
  private final ContactPoints contactPoints = new ContactPoints();
  private final TestResult testResult = new TestResult();
  
  /**
   * Loads the native library on the first call.
   * @return false when the library cannot be loaded
   */
  public static synchronized boolean isAvailable()
  {
    if ( available == null)
    {
      try
      {
        System.loadLibrary( LIBRARY_NAME);
        available = Boolean.TRUE;
      }
      catch ( UnsatisfiedLinkError | SecurityException e)
      {
        available = Boolean.FALSE;
      }
    }
    return available.booleanValue();
  }
  
  /**
   * @throws UnsatisfiedLinkError when the native library is not available
   */
  public PhysicWorld()
  {
    if ( !isAvailable()) throw new UnsatisfiedLinkError( "no " + LIBRARY_NAME + " in java.library.path");
    this.ptr = nCreate( 0, -9.81f, 0);
  }
  
  private static final native long nCreate( float pGravityX, float pGravityY, float pGravityZ);
  
  public static final void assertNotNull( final long pPtr)
  {
    if ( pPtr == 0) throw new NullPointerException( "native object not created or destroyed");
  }
  
  public static final void assertNotNull( final Object pObject)
  {
    if ( pObject == null) throw new NullPointerException();
  }
  
  /**
   * Native pointer of the world, 0 once destroyed.
   */
  public final long getDynamicsWorldId()
  {
    return ptr;
  }
  
  @Override
  protected final void finalize() throws Throwable
  {
    super.finalize();
    destroy();
  }
  
  /**
   * Removes and frees every member and every object created by this world, then the world.
   */
  @Override
  public final void destroy()
  {
    if ( ptr == 0) return;
    for ( IController controller : controllers.toArray( new IController[0]))
      removeController( controller);
    actions.clear();
    for ( Constraint constraint : constraints.toArray( new Constraint[0]))
      removeConstraint( constraint);
    for ( CollisionObject object : objects.toArray( new CollisionObject[0]))
      removeCollisionObject( object);
    final INative[] natives = created.toArray( new INative[0]);
    created.clear();
    for ( INative object : natives)
      object.destroy();
    nDestroy( ptr);
    ptr = 0;
  }
  
  private static final native void nDestroy( long pPtr);
  
  public final void setStepListener( final IStepListener pStepListener)
  {
    this.stepListener = pStepListener;
  }
  
  /**
   * Advances the simulation by the elapsed time in fixed steps. The step listener is called
   * around each step and the actions after it; soft body models are updated at the end.
   */
  public final void update( final long pElapsedMillis)
  {
    assertNotNull( ptr);
    accumulator += pElapsedMillis / 1000f;
    int steps = 0;
    while ( accumulator >= FIXED_STEP && steps < MAX_STEPS)
    {
      if ( stepListener != null) stepListener.onPreStep( (long) (FIXED_STEP * 1000));
      nStepSimulation( ptr, FIXED_STEP);
      for ( IAction action : actions.toArray( new IAction[0]))
        action.updateAction( this, FIXED_STEP);
      if ( stepListener != null) stepListener.onPostStep();
      accumulator -= FIXED_STEP;
      steps++;
    }
    if ( steps == MAX_STEPS) accumulator = 0;
    if ( steps > 0)
    {
      for ( CollisionObject object : objects)
        if ( object instanceof SoftBody) ((SoftBody) object).updateModel();
    }
  }
  
  private static final native void nStepSimulation( long pPtr, float pTimeStep);
  
  // ------------------------------------------------------------------------
  // Factories
  // ------------------------------------------------------------------------
  
  /**
   * @param pSize full size of the box, centred on its origin
   */
  public final CollisionShape createBoxCollisionShape( final Vec3 pSize)
  {
    assertNotNull( ptr);
    return created( CollisionShape.createBox( pSize));
  }
  
  public final CollisionShape createSphereCollisionShape( final float pRadius)
  {
    assertNotNull( ptr);
    return created( CollisionShape.createSphere( pRadius));
  }
  
  /**
   * Capsule along Y.
   * @param pHeight height of the cylinder part, without the caps
   */
  public final CollisionShape createCapsuleCollisionShape( final float pHeight, final float pRadius)
  {
    assertNotNull( ptr);
    return created( CollisionShape.createCapsule( pHeight, pRadius));
  }
  
  /**
   * A mass of 0 gives a static body.
   */
  public final RigidBody createRigidBody( final CollisionShape pShape, final Transform pTransform, final float pMass)
  {
    return createRigidBody( pShape, pTransform, pMass, true);
  }
  
  /**
   * @param pRotates false gives a body with no rotational inertia, that forces never turn
   */
  public final RigidBody createRigidBody( final CollisionShape pShape, final Transform pTransform, final float pMass, final boolean pRotates)
  {
    assertNotNull( ptr);
    return created( new RigidBody( this, pShape, pTransform, pMass, pRotates));
  }
  
  public final GhostObject createGhostObject( final CollisionShape pShape)
  {
    assertNotNull( ptr);
    return created( new GhostObject( this, pShape));
  }
  
  /**
   * The soft body is built from the model's triangles once the model is loaded; the listener is
   * called then. Until that, it has no native object and is only registered in the world.
   * @param pTransform applied to the model's vertices
   */
  public final SoftBody createSoftBody( final AsyncModel pModel, final Transform pTransform, final OnLoadListener<SoftBody> pListener)
  {
    assertNotNull( ptr);
    return created( new SoftBody( this, pModel, pTransform, pListener));
  }
  
  private final <T extends INative> T created( final T pObject)
  {
    created.add( pObject);
    return pObject;
  }
  
  // ------------------------------------------------------------------------
  // Members
  // ------------------------------------------------------------------------
  
  public final void addCollisionObject( final CollisionObject pObject)
  {
    assertNotNull( ptr);
    if ( objects.contains( pObject)) return;
    objects.add( pObject);
    final long object = pObject.getCollisionObjectId();
    // A soft body whose model is not loaded yet is added natively once created.
    if ( object != 0) nAddCollisionObject( ptr, object);
  }
  
  private static final native void nAddCollisionObject( long pPtr, long pPtrObject);
  
  /**
   * @return false when the object was not in the world
   */
  public final boolean removeCollisionObject( final CollisionObject pObject)
  {
    if ( ptr == 0 || !objects.remove( pObject)) return false;
    final long object = pObject.getCollisionObjectId();
    if ( object != 0) nRemoveCollisionObject( ptr, object);
    return true;
  }
  
  private static final native void nRemoveCollisionObject( long pPtr, long pPtrObject);
  
  /**
   * Removes the object and its constraints from the world, then frees it.
   */
  public final void destroyCollisionObject( final CollisionObject pObject)
  {
    pObject.destroy();
  }
  
  /**
   * Called by a collision object's destroy before it frees its native object. A finalized object
   * is in none of these lists, since they would keep it reachable.
   */
  final void release( final CollisionObject pObject)
  {
    if ( ptr == 0) return;
    if ( objects.contains( pObject))
    {
      removeConstraints( pObject);
      removeCollisionObject( pObject);
    }
    if ( created.contains( pObject)) created.remove( pObject);
  }
  
  /**
   * Called by a soft body once its native object is created.
   */
  final void onCreated( final SoftBody pSoftBody)
  {
    if ( ptr != 0 && objects.contains( pSoftBody)) nAddCollisionObject( ptr, pSoftBody.getCollisionObjectId());
  }
  
  public final void addConstraint( final Constraint pConstraint)
  {
    assertNotNull( ptr);
    if ( constraints.contains( pConstraint)) return;
    final long constraint = pConstraint.getConstraintId();
    assertNotNull( constraint);
    constraints.add( pConstraint);
    nAddConstraint( ptr, constraint, !pConstraint.isCollisionBetweenLinkedBodys());
  }
  
  private static final native void nAddConstraint( long pPtr, long pPtrConstraint, boolean pDisableLinkedCollision);
  
  public final void removeConstraint( final Constraint pConstraint)
  {
    if ( ptr == 0 || !constraints.remove( pConstraint)) return;
    nRemoveConstraint( ptr, pConstraint.getConstraintId());
  }
  
  private static final native void nRemoveConstraint( long pPtr, long pPtrConstraint);
  
  /**
   * Removes every constraint that links the object.
   */
  public final void removeConstraints( final CollisionObject pObject)
  {
    for ( Constraint constraint : constraints.toArray( new Constraint[0]))
    {
      if ( constraint.getRigidBodyA() == pObject || constraint.getRigidBodyB() == pObject)
        removeConstraint( constraint);
    }
  }
  
  public final void addAction( final IAction pAction)
  {
    if ( !actions.contains( pAction)) actions.add( pAction);
  }
  
  public final void removeAction( final IAction pAction)
  {
    actions.remove( pAction);
  }
  
  public final void addController( final IController pController)
  {
    if ( controllers.contains( pController)) return;
    controllers.add( pController);
    pController.add( this);
  }
  
  public final boolean removeController( final IController pController)
  {
    if ( !controllers.remove( pController)) return false;
    return pController.remove( this);
  }
  
  // ------------------------------------------------------------------------
  // Queries
  // ------------------------------------------------------------------------
  
  /**
   * Calls the callback once for each touching pair found by the last step.
   */
  public final void contactPoints( final IContactPointCallback pCallback)
  {
    assertNotNull( ptr);
    final ContactPoints points = contactPoints;
    for ( int i = 0, n = nGetNumManifolds( ptr); i < n; i++)
    {
      points.numContacts = nGetContacts( ptr, i, points.data);
      if ( points.numContacts > 0) pCallback.contact( points);
    }
  }
  
  private static final native int nGetNumManifolds( long pPtr);
  
  /**
   * Fills pData with ContactPoints.STRIDE floats per contact.
   * @return the number of contacts of the manifold
   */
  private static final native int nGetContacts( long pPtr, int pManifold, float[] pData);
  
  /**
   * Sweeps a convex shape from one transform to another and reports every hit to the callback.
   * The transforms place the native shape, without the shape's local offset.
   */
  public final void convexSweepTest( final CollisionShape pShape, final Transform pFrom, final Transform pTo, final ITestResultCallback pCallback)
  {
    assertNotNull( ptr);
    final long shape = pShape.getCollisionShapeId();
    assertNotNull( shape);
    assertNotNull( pFrom);
    assertNotNull( pTo);
    nConvexSweepTest( ptr, shape, pFrom, pTo, pCallback, testResult);
  }
  
  private static final native void nConvexSweepTest( long pPtr, long pPtrShape, Transform pFrom, Transform pTo, ITestResultCallback pCallback, TestResult pResult);
}
