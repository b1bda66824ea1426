package com.ixledex.pipeline;

import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.deferred.Compositor;

/**
 * A full-screen pass given by its fragment code, drawn as a Compositor.
 */
public class PostProcessShader {

	private final String id;

	private final String code;

	private Compositor compositor;

	public PostProcessShader(String id, String code) {
		this.id = id;
		this.code = code;
	}

	public String getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Builds the pass from the code; GL objects are made on the first render.
	 */
	void create() {
		if (compositor == null) {
			compositor = new Compositor(code);
		}
	}

	/**
	 * Loads the program on first use. Nothing is drawn while it fails to load.
	 */
	void render(IGLApi api, Renderer renderer) {
		create();
		compositor.init(api);
		if (compositor.isInitialized()) {
			compositor.render(renderer);
		}
	}

	void destroy(IGLApi api) {
		if (compositor != null) {
			compositor.destroy(api);
			compositor = null;
		}
	}
}
