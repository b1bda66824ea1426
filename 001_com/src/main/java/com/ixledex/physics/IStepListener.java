package com.ixledex.physics;

/**
 * Called around every fixed simulation step of PhysicWorld.update.
 */
public interface IStepListener
{
  /**
   * @param pElapsed duration of the coming step in milliseconds
   */
  void onPreStep( long pElapsed);
  
  void onPostStep();
}
