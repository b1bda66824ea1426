/*
 * Renders one sphere model through a JOGL GLEventListener, driving asset loading and drawing by
 * hand instead of through a scene. The constructor creates a worker pool if none is set, requests
 * the model asynchronously and wraps it in a ModelInstance with one light. Each callback first
 * refreshes glApi with the current drawable and context before using it. display uploads pending
 * textures and shaders, syncs GL state, updates the instance and renders it, while dispose frees
 * the instance and then the asset manager.
 */
package com.ixledex.tutorial.standalone;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.jogamp.JogampApi;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.threading.WorkerDispatcher;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;

/**
 * An example of loading a model without using a scene, a viewport, or a manipulator.
 */
public class NoFrameworkModelLoading implements GLEventListener {

	private JogampApi glApi;
	private final AssetManager assets;
	private final ModelInstance instance;

	public NoFrameworkModelLoading() {
		// Built with no drawable; it only receives a drawable and context through the update call
		// at the top of each callback.
		glApi = new JogampApi(null, null, null);

		if (IxleDex.get().getWorker() == null)
			IxleDex.get().setWorker(new WorkerDispatcher(2));
		assets = AssetManager.create();

		ModelReaderSettings settings = new ModelReaderSettings();
		settings.lighting = LightingMode.Default;
		settings.animated = true;
		settings.stream = new Stream("/models/obj/shapes/sphere.obj");
		// use returns a handle right away, while the model itself may still be loading on the
		// worker.
		AsyncModel asyncModel = assets.models.use(assets, settings);

		Lights<Light> lights = Lights.create(1);

		RenderOptions renderOptions = new RenderOptions();
		renderOptions.setLights(lights);

		instance = new ModelInstance("");
		instance.instanciate(asyncModel);
		instance.renderOptions = renderOptions;

		asyncModel.release();
	}

	/** @see GLEventListener#init(GLAutoDrawable) */
	@Override public void init(GLAutoDrawable drawable) {
		glApi.update(drawable, drawable.getContext());
	}

	/** @see GLEventListener#display(GLAutoDrawable) */
	@Override public void display(GLAutoDrawable drawable) {
		glApi.update(drawable, drawable.getContext());
		IGL gl = glApi.getGL();
		GLc glc = gl.getGLc();

		// Uploads happen here rather than in the constructor because JOGL calls display with the
		// GL context current.
		if (assets.textures.hasPendingLoading())
			assets.textures.load(glApi);
		if (assets.shaders.hasPendingLoading())
			assets.shaders.load(glApi);

		glc.syncFromContext(gl);
		// getTimePassedMillis always returns 0, so each update gets zero elapsed time and
		// animation does not advance.
		instance.update(getTimePassedMillis());

		Renderer.render(glApi, instance.getModel(), instance.renderOptions);
	}

	public int getTimePassedMillis() {
		return 0;
	}

	/** @see GLEventListener#reshape(GLAutoDrawable, int, int, int, int) */
	@Override public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		glApi.update(drawable, drawable.getContext());
	}

	/** @see GLEventListener#dispose(GLAutoDrawable) */
	@Override public void dispose(GLAutoDrawable drawable) {
		glApi.update(drawable, drawable.getContext());
		onExit(glApi);
	}

	private final void onExit(IGLApi glApi) {
		instance.destroy(glApi);
		assets.destroy(glApi);
	}
}
