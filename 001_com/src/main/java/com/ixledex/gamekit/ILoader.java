package com.ixledex.gamekit;

/**
 * Populates a target, e.g. a GameScreen on load.
 */
public interface ILoader<T> {

	void load(T target) throws Exception;
}
