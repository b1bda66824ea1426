package com.ixledex.io.input;

import com.ixledex.scene.SceneView;

/**
 * Driven by input: reads the input of a frame, then updates with the time passed.
 */
public interface IInputListener
{
	public void processInput(SceneView view, IInput input);

	/** elapsed is in milliseconds. */
	public void update(SceneView view, long elapsed);
}
