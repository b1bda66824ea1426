package com.ixledex.scene;

import com.ixledex.opengl.IGLApi;

/**
 * Draws the content of a scene view, after picking.
 */
public interface ISceneViewRenderable
{
	void render(IGLApi api, SceneView sceneView);
}
