package com.ixledex.scene;

import com.ixledex.camera.Viewport;
import com.ixledex.opengl.IGLApi;

/**
 * What a scene target drives: set-up, resize, context loss and one frame.
 */
public interface IScene
{
	void init(IGLApi api);

	void reshape(IGLApi api, Viewport viewport);

	void onContextLost(IGLApi api);

	void render(IGLApi api);
}
