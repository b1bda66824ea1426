package com.ixledex.tutorial.physic;

import com.ixledex.tutorial.util.io.World;
import com.ixledex.visibility.Box;

/**
 * Simple interface to describe an object in the simulation part
 */
interface GameObject
{
	/**
	 * Register this object in the simulated world
	 * @param world
	 */
	void register(World world);
	
	/**
	 * Unregister this object in the simulated world
	 * @param world
	 */
	void unregister(World world);
	
	/**
	 * Update this object
	 */
	void update();

	/**
	 * Return this object volume
	 */
	Box getVolume();
	
	/**
	 * Called when this object is under ground; returns whether it must be removed from the simulation
	 */
	boolean onUnderGround();
}
