/*
 * Tutorial contract: init once before the first render, render each frame, unload on exit.
 */
package com.ixledex.tutorial;

import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;

public interface ITutorial extends ISceneViewRenderable {
	void init(IGLApi glApi, SceneView view);
	void unload(IGLApi glApi);
}
