package com.ixledex.physics;

/**
 * A group of world members (bodies, constraints, actions) added and removed at once through
 * PhysicWorld.addController and removeController.
 */
public interface IController
{
  void add( PhysicWorld pWorld);
  
  boolean remove( PhysicWorld pWorld);
}
