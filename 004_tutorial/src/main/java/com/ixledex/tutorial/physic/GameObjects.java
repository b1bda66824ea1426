package com.ixledex.tutorial.physic;

import com.ixledex.tutorial.util.io.World;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;

import java.util.Iterator;

/**
 * A simple list of game objects with the responsibility to manage theirs lifecycle
 *
 */
class GameObjects implements Iterable<GameObject>
{
	private final Array<GameObject> array = new Array<>();

	@Override
	public Iterator<GameObject> iterator()
	{
		return array.iterator();
	}
	
	public final void add(GameObject gameObject, World world)
	{
		// The object is registered with the world before it joins the list, and it leaves the list
		// before it is unregistered.
		gameObject.register(world);
		array.add(gameObject);
	}
	
	public final void remove(GameObject gameObject, World world)
	{
		array.remove(gameObject);
		gameObject.unregister(world);
	}
	
	public final void update(World world)
	{
		// Walk backwards so that removing the current entry inside the loop cannot skip an entry
		// that has not been updated yet.
		for (int i = array.size() - 1;i >= 0;--i)
		{
			GameObject gameObject = array.get(i);
			gameObject.update();
			
			if (isUnderGround(gameObject.getVolume()))
			{
				boolean remove = gameObject.onUnderGround();
				if (remove)
				{
					remove(gameObject,world);
				}
			}
		}
	}

	/**
	 * Check if a box is located under the ground (lower than a -1.0f y in global coordinate)
	 * @param box
	 */
	public final static boolean isUnderGround(Box box)
	{
		// Only the top of the box is tested, so the whole box must be below y -1.0. A null volume
		// is never under ground.
		return box==null?false:(box.getMax().y < - 1.0f);
	}
}
