package com.ixledex.physics;

/**
 * Receives the contact points of each touching pair, see PhysicWorld.contactPoints.
 */
public interface IContactPointCallback
{
  void contact( ContactPoints pPoints);
}
