package com.ixledex.animation;

/**
 * Something advanced by the elapsed time.
 */
public interface IUpdatable {
	/**
	 * @param deltaTime The elapsed time in milliseconds.
	 * @return true if the state changed.
	 */
	boolean update(long deltaTime);
}
