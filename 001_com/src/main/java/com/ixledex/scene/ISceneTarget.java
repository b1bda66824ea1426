package com.ixledex.scene;

import com.ixledex.app.IApplication;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.RenderLoop;

/**
 * A surface a scene is rendered into (window, canvas, offscreen buffer), with its GL binding.
 */
public interface ISceneTarget
{
	/**
	 * @param glApi an API to share the GL context with, or null
	 */
	void init(IScene scene, DisplayCapabilities capabilities, IGLApi glApi);

	IComponent getComponent();

	GLApiName getGLApiName();

	IApplication getApplication();

	DisplayCapabilities getCapabilities();

	IGLApi getGLApi();

	IScene getScene();

	RenderLoop getRenderLoop();

	IGLLoaderContext getLoaderContext();
}
