package com.ixledex.physics;

/**
 * Receives each hit of a sweep test, see PhysicWorld.convexSweepTest.
 */
public interface ITestResultCallback
{
  /**
   * @return the closest hit fraction so far; hits further away are not reported any more
   */
  float addResult( TestResult pResult);
}
