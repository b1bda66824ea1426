package com.ixledex.physics;

/**
 * Called by the world after each simulation step, as long as it is added with
 * PhysicWorld.addAction.
 */
public interface IAction
{
  void updateAction( PhysicWorld pWorld, float pTimeStep);
}
