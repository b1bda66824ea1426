/*
 * Holds named callbacks and answers a pipeline's Draw and View commands by looking the name up in
 * one of two maps. The render method picks the callback's kind with instanceof: a
 * GeometryRenderable gets the renderer from api.bindRenderer, which also binds the samplers set by
 * earlier Sampler commands, while a GeometryExtRenderable gets the raw GL after
 * api.unbindRenderer. A name found in neither map returns false and nothing is drawn or set.
 */
package com.ixledex.pipeline;

import com.ixledex.math.Mat4x4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

import java.util.HashMap;

/**
 * Renderables and views registered by name as callbacks. A GeometryRenderable draws through the
 * pipeline's renderer; a GeometryExtRenderable draws with GL directly, the renderer ended first.
 */
public class DelegatePipelineRenderable implements IPipelineRenderable {

	public interface GeometryRenderable {
		public void render(Renderer renderer, SceneView view);
	}

	public interface GeometryExtRenderable {
		public void render(IGLApi api, SceneView view);
	}

	public interface Viewable {
		public void view(SceneView view, Mat4x4 projection, Mat4x4 modelview);
	}

	/**
	 * Both addRenderable overloads share this map, so adding under a name already used replaces
	 * the earlier callback, whichever kind it was.
	 */
	private final HashMap<String, Object> renderables = new HashMap<>();

	private final HashMap<String, Viewable> viewables = new HashMap<>();

	public void addRenderable(String name, GeometryRenderable renderable) {
		renderables.put(name, renderable);
	}

	public void addRenderable(String name, GeometryExtRenderable renderable) {
		renderables.put(name, renderable);
	}

	public void addViewable(String name, Viewable viewable) {
		viewables.put(name, viewable);
	}

	@Override
	public boolean render(String name, PipelinePluginApi api) {
		final Object renderable = renderables.get(name);
		// An object that implements both interfaces is drawn as a GeometryRenderable, because this
		// check comes first.
		if (renderable instanceof GeometryRenderable) {
			((GeometryRenderable) renderable).render(api.bindRenderer(), api.getSceneView());
		} else if (renderable instanceof GeometryExtRenderable) {
			api.unbindRenderer();
			((GeometryExtRenderable) renderable).render(api.getGLApi(), api.getSceneView());
		} else {
			// Reached for any name not registered, including a null name when nothing was put
			// under null.
			return false;
		}
		return true;
	}

	@Override
	public boolean view(String name, SceneView view, Mat4x4 projection, Mat4x4 modelview) {
		final Viewable viewable = viewables.get(name);
		if (viewable == null) {
			return false;
		}
		// The viewable fills the given matrices for this frame; nothing is reset when the name is
		// unknown.
		viewable.view(view, projection, modelview);
		return true;
	}
}
