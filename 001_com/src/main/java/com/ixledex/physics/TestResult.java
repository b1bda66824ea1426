package com.ixledex.physics;

import com.ixledex.math.Vec3;

/**
 * One hit of a sweep test. The native side fills the same instance for every hit of a test, so
 * it must not be kept after ITestResultCallback.addResult returns.
 */
public final class TestResult
{
  // written by the native side
  private long hitObject;
  private float hitFraction;
  private final Vec3 hitPoint = new Vec3();
  private final Vec3 hitNormal = new Vec3();
  
  public final CollisionObject getHitCollisionObject()
  {
    return CollisionObject.getCollisionObject( hitObject);
  }
  
  /**
   * Fraction of the sweep, 0 at the start transform and 1 at the end.
   */
  public final float getHitFraction()
  {
    return hitFraction;
  }
  
  /**
   * World position of the hit.
   */
  public final Vec3 getHitPoint()
  {
    return hitPoint;
  }
  
  /**
   * World normal of the hit surface.
   */
  public final Vec3 getHitNormal()
  {
    return hitNormal;
  }
}
