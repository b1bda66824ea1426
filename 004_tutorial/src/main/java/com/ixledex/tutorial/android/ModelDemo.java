/*
 * Loads an OBJ model in the background through an asset manager whose shader generator uses
 * per-vertex lighting and zero lights, then each frame aims a gesture-driven camera at the model,
 * draws it and overlays memory and FPS text. The constructor builds the shared pieces: a worker
 * dispatcher if none exists, render options, assets, the async model, the camera and the font.
 * init sets GL state and registers this scene as its view's renderable, which sends each frame
 * into render. render finishes pending texture and shader loads, retargets the camera once the
 * model appears, applies input, sets viewport and matrices, then draws the model and the overlay.
 * Key presses flip the pause flag and the render options that Renderer reads.
 */
package com.ixledex.tutorial.android;

import com.ixledex.IxleDex;
import com.ixledex.app.IApplication;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.font.Anchor;
import com.ixledex.font.BmfFont;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.io.Stream;
import com.ixledex.io.input.IInput;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.threading.WorkerDispatcher;
import com.ixledex.util.TimerSystem;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public class ModelDemo extends Scene implements ISceneViewRenderable {

	private static final boolean USE_LIGHT = false;
	/**
	 * Read from the display capabilities in init; when true, render also clears the NV coverage
	 * buffer.
	 */
	private boolean nvCsaa = false;
	private final AssetManager assets;
	private final AsyncModel asyncModel;
	private final VolumeManipulator camera;
	private final RenderOptions renderOptions;
	private final Lights<Light> lights;
	/**
	 * Flipped by Space; while set, the model is updated with 0 ms, so its animation holds still
	 * but it keeps being drawn.
	 */
	private boolean pause;
	private final IFont font;

	public ModelDemo() {

		// worker threads
		if (IxleDex.get().getWorker() == null) {
			// Two worker threads are installed only when no global dispatcher exists yet, so an
			// existing one is kept.
			IxleDex.get().setWorker(new WorkerDispatcher(2));
		}

		// render options
		renderOptions = new RenderOptions();
		lights = Lights.create(0);
		// Lights are attached to the render options only when the collection holds at least one
		// light.
		if (!lights.isEmpty()) {
			renderOptions.setLights(lights);
		}

		// the asset manager
		assets = AssetManager.create();
		// Shaders built for these assets are generated with zero lights and per-vertex lighting,
		// and the generator is attached before the AsyncModel is built from the same assets.
		ShaderGeneratorConfig shaderConfig = new ShaderGeneratorConfig();
		shaderConfig.maxNumLights = 0;
		shaderConfig.lightingAlgo = ShaderGeneratorConfig.LightingAlgo.PerVertex;
		ShaderGenerator shaderGenerator = new ShaderGenerator(shaderConfig);
		assets.setShaderGenerator(shaderGenerator);

		// render and onContextLost treat a null result from get() as a model that is not available
		// yet.
		asyncModel = new AsyncModel(assets, getSettings());

		// initialize the camera and add possibilities to manipulate with it
		// note that the camera is not set as the view's camera, we use our own camera instance!
		camera = new VolumeManipulator();
		// The camera listens to this scene's input for gestures and is tied to the scene view it
		// will drive.
		camera.registerGesture(getInput());
		camera.setSceneView(getSceneView());

		// lights
		for (Light light : lights) {
		}

		font = new BmfFont(assets, new Stream("/fonts/CourrierNew16.fnt"));
	}

	/**
	 * Reader settings for a non-animated OBJ model with default lighting.
	 */
	private static ModelReaderSettings getSettings() {
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.lighting = LightingMode.Default;
		settings.animated = false;
		settings.stream = new Stream("/models/obj/XWing/XWing.obj");
		return settings;
	}

	@Override
	public void reshape(IGLApi api, Viewport viewport) {
		super.reshape(api, viewport);
		SceneView view = getSceneView();
		// Float division gives the aspect ratio, e.g. 1280x720 gives about 1.778; fitToFrustum
		// then refits the camera to the reshaped frustum.
		float ratio = (float) view.getViewport().width / view.getViewport().height;
		view.getProjection().getPerspective().setRatio(ratio);
		camera.fitToFrustum();
	}

	@Override
	public void onContextLost(IGLApi api) {
		super.onContextLost(api);

		// The loaded model is passed on separately after the asset manager, and only when get()
		// returns one.
		assets.onContextLost();

		Model model = (Model) asyncModel.get();
		if (model != null) {
			assets.onContextLost(model);
		}

	}

	@Override
	public void init(IGLApi api) {
		super.init(api);

		IGL gl = api.getGL();
		// Depth is cleared to 1.0, and LEQUAL lets a fragment whose depth equals the stored value
		// still pass.
		gl.glClearColor(0.25f, 0.25f, 0.25f, 1.0f);
		gl.glClearDepth(1.0);

		gl.glDepthFunc(515); // GL_LEQUAL
		gl.glEnable(2929); // GL_DEPTH_TEST

		final DisplayCapabilities caps = getSceneTarget().getCapabilities();
		// Capabilities may be null; then nvCsaa stays false and only color and depth are cleared.
		if (caps != null) {
			nvCsaa = caps.isUseNvCsaa();
		}

		// Without this registration the scene view would not call render on this scene.
		getSceneView().setRenderable(this);
	}
	
	@Override
	public void render(IGLApi api, SceneView view) {
		IGL gl = api.getGL();
		TimerSystem timer = getTimer();
		
		final MatrixStack projection = gl.getGLc().getProjection();
		final MatrixStack modelviewStack = gl.getGLc().getModelview();

		final View camView = view.getView();
		final Viewport v = camView.viewport;
		final Mat4x4 mv = camView.modelview.getMatrix();
		
		// Pending texture and shader loads are finished here, on the render path, where the GL api
		// is at hand.
		if (assets.textures.hasPendingLoading()) {
			assets.textures.load(api); // load textures
		}
		if (assets.shaders.hasPendingLoading()) {
			assets.shaders.load(api, 1); // load shader programs
		}

		// check if model changed
		final Model model = (Model) asyncModel.get();
		// The reference check makes the camera retarget, refit and adjust its projection only when
		// a loaded model differs from its current volume, not on every frame.
		if (model != null && camera.getVolume() != model) {
			camera.setVolume(model);
			camera.fitToFrustum();
			camera.adjustProjection();
		}
		// Input runs before the camera update and drawing, so a key toggle takes effect in the
		// same frame.
		processInput(api, getInput());

		// update the camera
		camera.update(view, timer.getTimePassedMillis());

		// apply view port
		gl.glViewport(v.x, v.y, v.width, v.height);

		// set the projection
		projection.set(view.getProjection().getPerspectiveMatrix());
		// color and depth buffers, plus the NV coverage buffer when CSAA is used
		gl.glClear(0x4100 | (nvCsaa ? 32768 : 0));

		// set the model view matrix
		camera.getLookAt(mv);
		// camera.getLookAt filled mv, the view's own modelview matrix, which is loaded into GL
		// here; lights are moved into view space only after this.
		modelviewStack.set(mv);
		lights.updateToView(camView); // update all lights transformed to view space

		//////////////////////////////////////////////////////////////////////////
		////// draw the program
		// update and render the model
		if (model != null) {
			// Pause passes 0 ms, so the model is still rendered but does not advance.
			model.update(pause ? 0 : timer.getTimePassedMillis());
			Renderer.render(api, model, renderOptions);
		}

		// The overlay is drawn last so it lies on top of the model.
		renderUi(api, view);

	}

	/**
	 * Switches to an orthographic projection over the viewport, writes used/total/max VM memory in
	 * MB and FPS at offset (10, 10) from the bottom-left anchor, then restores the projection;
	 * beginOrtho and endOrtho must stay paired.
	 */
	protected void renderUi(IGLApi api, SceneView view) {
		IFont font = this.font;
		if (font == null) return;
		api.getGL();
		TimerSystem timer = getTimer();

		// render info text
		ViewHelper.beginOrtho(api, view.getViewport());

		String botLeft = "";
		Runtime rt = Runtime.getRuntime();
		// Used memory is total minus free heap; max is the limit the heap may grow to.
		botLeft += "VmMem=" + mo(rt.totalMemory() - rt.freeMemory()) + "/"
				+ mo(rt.totalMemory())
				+ "/" + mo(rt.maxMemory()) + "\n";
		botLeft += "FPS=" + percent(timer.getFPS()) + "\n";

		font.render(api, new FontPacket(botLeft, Anchor.BotLeft,
				TextAlign.OnLine, tmp.set(10, 10, 0)), false);

		ViewHelper.endOrtho(api);

	}

	/**
	 * Truncates, not rounds, to two decimals: 59.876 becomes (int) 5987.6 = 5987, then 5987 / 100f
	 * gives "59.87".
	 */
	public static final String percent(float i) {
		return Float.toString((int) (i * 100) / 100f);
	}

	public static final String mo(long bytes) {
		// Bytes become megabytes, e.g. 3145728 / 1048576 = 3.0, then percent gives "3.0".
		float mo = bytes / (1024f * 1024f);
		return percent(mo);
	}

	/**
	 * Static and shared by all instances; renderUi sets it right before passing it as the text
	 * position.
	 */
	private final static Vec3 tmp = new Vec3(); // temp variable

	public void unload(IGLApi api) {

		// getIfLoaded is used here rather than get; the model is destroyed before the asset
		// manager.
		final Model model = (Model) asyncModel.getIfLoaded();
		if (model != null) {
			model.destroy(api);
		}

		assets.destroy(api);
	}
	
	private void processInput(IGLApi api, IInput input) {
		
		// Escape exits the application and returns, so no other key is handled in that frame.
		if(input.isKeyClicked(27) > 0) { // Escape key
			IApplication app = api.getSceneTarget().getApplication();
			app.exit();
			return;
		}
		
		// pause
		if (input.isKeyClicked(32) > 0) { // Space key
			pause = !pause;
		}

		// bounding box
		if (input.isKeyClicked(66) > 0) { // B key
			// Flips whether Renderer draws the model's bounding volume.
			renderOptions.setDrawBoundingVolume(!renderOptions.isDrawBoundingVolume());
		}

		// change bounding volume type
		if (input.isKeyClicked(84) > 0) { // T key
			final int bvOptions = renderOptions.getBoundingVolumeOptions();
			// toggle between box and sphere
			if (VolumeOptions.isOfType(bvOptions, VolumeType.BOX)) {
				renderOptions.setBoundingVolumeOptions(VolumeOptions.withType(bvOptions, VolumeType.SPHERE));
			} else {
				renderOptions.setBoundingVolumeOptions(VolumeOptions.withType(bvOptions, VolumeType.BOX));
			}
		}
	}
}
