package com.ixledex.gamekit;

/**
 * Host of a game run inside another application (an editor for example). It replaces the
 * application exit and receives the errors of the game.
 */
public interface IGameSandbox {

	void exit();

	/**
	 * @return true when the scene view follows the game's camera object
	 */
	boolean isUseCamera();

	/**
	 * @return true when the pipeline clears the buffers before drawing
	 */
	boolean isClearBuffers();

	void onException(Throwable throwable);
}
