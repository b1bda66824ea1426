/*
 * Loads a model asynchronously and shows it in a window with an orbit camera, keyboard toggles and
 * a text overlay. main builds a JOGL application with 4 samples whose scene is this class. The
 * constructor starts the load and wires camera and lights, and init sets clear and depth state and
 * registers this object as the scene view's renderable. Each render call then reads input,
 * advances camera and animation, uploads pending textures and shaders, sets matrices, culls and
 * draws, and finally draws the HUD if it is enabled. The static fullscreenMode is shared between
 * main and the F key handler.
 */
package com.ixledex.tutorial.standalone;

import com.ixledex.IxleDex;
import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.FullscreenMode;
import com.ixledex.app.IApplication;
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
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.RenderMode;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;
import com.ixledex.scene.visibility.Visibility;
import com.ixledex.threading.WorkerDispatcher;
import com.ixledex.util.TimerSystem;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * In this demo, you can load any model you want by changing the path below.
 */
public class StandaloneModelLoading extends Scene implements ISceneViewRenderable {

	protected final IFont font;
	private final AssetManager assets;
	private final ModelInstance instance;
	private final VolumeManipulator camera;
	/**
	 * Holds the frustum used for culling; while freezeFrustum is set the frustum is not updated,
	 * so culling keeps testing against the last view.
	 */
	private Visibility visibility = new Visibility();

	protected static FullscreenMode fullscreenMode = new FullscreenMode();

	/**
	 * Flipped by the Space, V and H keys in processInput.
	 */
	protected boolean pause = false, freezeFrustum = false, printUi = true;
	protected float memUsage;
	protected long sinceMemUsage = 0;

	/**
	 * One-based index into RenderMode.values(); both rm and the D key handler subtract one before
	 * indexing.
	 */
	protected int renderModeID = 1;

	public static void main(String[] args) {
		DisplayCapabilities caps = new DisplayCapabilities();
		caps.setNumSamples(4);
		ApplicationSettings settings = new ApplicationSettings(GLApiName.JOGAMP, caps, null);
		settings.setScene(StandaloneModelLoading.class);
		settings.setFullscreenMode(fullscreenMode);

		IApplication app = settings.createApp();
		app.setTitle("Model Loading Standalone tutorial for Bonzai Engine");
		app.run();
	}

	public StandaloneModelLoading() {
		// A dispatcher is created only when none is set, so an existing worker is reused.
		if (IxleDex.get().getWorker() == null)
			IxleDex.get().setWorker(new WorkerDispatcher(2));

		assets = AssetManager.create();

		// Load model
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.lighting = LightingMode.Default;
		settings.animated = true;
		settings.stream = new Stream("/models/obj/XWing/XWing.obj");
		AsyncModel asyncModel = assets.models.use(assets, settings);

		// Lights tweaking
		Lights<Light> lights = Lights.create(1);

		RenderOptions renderOptions = new RenderOptions();
		renderOptions.setLights(lights);

		instance = new ModelInstance("name");
		instance.instanciate(asyncModel);
		instance.renderOptions = renderOptions;

		// The handle is released only after instanciate has been given the model.
		asyncModel.release();

		// VolumeManipulator is an orbital trackball manipulator for standard 3D model.
		camera = new VolumeManipulator();
		camera.registerGesture(getInput());
		camera.setSceneView(getSceneView());
		// Model is loading by now, but it's not ready for
		// rendering. Anyway you can set it now.
		camera.setVolume(instance);

		for (Light l : lights)
			l.setRelTo(camera);

		font = new BmfFont(assets, new Stream("/fonts/CourrierNew16.fnt"));
	}

	/** @see Scene#reshape(IGLApi, Viewport) */
	@Override public void reshape(IGLApi glApi, Viewport newViewport) {
		super.reshape(glApi, newViewport);

		// Adjust camera ratio
		SceneView sceneView = getSceneView();
		Viewport v = sceneView.getViewport();
		// The cast comes before the division, so an 800x600 viewport gives 1.333 instead of the
		// integer 1.
		float ratio = (float) v.width / v.height;
		sceneView.getProjection().getPerspective().setRatio(ratio);
	}

	/** @see Scene#init(IGLApi) */
	@Override public void init(IGLApi glApi) {
		super.init(glApi);
		IGL gl = glApi.getGL();
		ISceneTarget sceneTarget = glApi.getSceneTarget();
		DisplayCapabilities caps = sceneTarget.getCapabilities();

		// A non-opaque surface is cleared to fully transparent black; an opaque one, or one with
		// unknown capabilities, is cleared to opaque grey.
		if (caps != null && !caps.isOpaque())
			gl.glClearColor(0, 0, 0, 0);
		else
			gl.glClearColor(0.25f, 0.25f, 0.25f, 1);

		gl.glClearDepth(1.0f);
		gl.glDepthFunc(515); // GL_LEQUAL
		gl.glEnable(2929); // GL_DEPTH_TEST

		getSceneView().setRenderable(this);
	}

	/**
	 * Called every `render()` frame, it moves the camera (intertial movement),
	 * updates the model (for timed animation).
	 */
	@Override public void render(IGLApi glApi, SceneView sceneView) {
		IGL gl = glApi.getGL();
		TimerSystem timer = getSceneTarget().getRenderLoop().getTimer();
		MatrixStack projectionStack = gl.getGLc().getProjection();
		MatrixStack modelviewStack = gl.getGLc().getModelview();

		Viewport v = sceneView.getViewport();
		Mat4x4 mv = sceneView.getModelview().getMatrix();

		// When asynchronous model loading already done
		if (assets.hasAsyncModelLoaded()) {
			// Update camera suited to the newly loaded model
			camera.fitToFrustum();
			camera.adjustProjection();
		}

		// Input is read before the instance update, so toggling pause takes effect in this same
		// frame.
		processInput(glApi, getInput());

		camera.update(sceneView, timer.getTimePassedMillis());
		camera.getLookAt(mv);

		// While paused the instance gets zero elapsed time, so its animation stops while the
		// camera still moves.
		instance.update(pause ? 0 : timer.getTimePassedMillis());

		// Setup model if texture/shader pending
		if (assets.textures.hasPendingLoading())
			assets.textures.load(glApi);
		if (assets.shaders.hasPendingLoading())
			assets.shaders.load(glApi, 1);

		// Updating and clearing current backbuffer
		gl.glViewport(v.x, v.y, v.width, v.height);

		// Setup camera matrices
		projectionStack.set(sceneView.getProjection().getPerspectiveMatrix());

		// Clear last backbuffer (GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)
		gl.glClear(16640);

		// Setup modelview
		modelviewStack.set(mv);

		// Setup lights (before updating model)
		instance.renderOptions.getLights().updateToView(sceneView.getView());

		// The frame's time went to the update above; this one only refreshes the model.
		instance.update(0);

		// Updating camera frustum (as our new position)
		if (!freezeFrustum)
			visibility.getFrustum().update(sceneView.getView());
		// Culling runs after the frustum update, so it tests against this frame's view, or against
		// the frozen one.
		visibility.cull(instance);

		// Render model and draw bounding volume (debug)
		Renderer.render(glApi, instance.getModel(), instance.renderOptions);

		if (printUi)
			renderUi(glApi, sceneView);
	}

	protected void renderUi(IGLApi glApi, SceneView sceneView) {
		IFont font = this.font;
		// Without a font nothing is drawn, and the ortho pair is never started.
		if (font == null) return;

		IGL gl = glApi.getGL();
		TimerSystem timer = getSceneTarget().getRenderLoop().getTimer();

		IComponent c = glApi.getSceneTarget().getComponent();
		int width = c.getSize().width;
		int height = c.getSize().height;

		// Everything up to endOrtho is drawn inside this beginOrtho/endOrtho pair.
		ViewHelper.beginOrtho(glApi, sceneView.getViewport());

		Model model = instance.getModelIfLoaded();

		// Elapsed time piles up every frame, and the size is recomputed only after more than 2000
		// ms once the model is loaded. While loading, the counter keeps growing, so the first
		// frame that has a model triggers a refresh.
		sinceMemUsage += timer.getTimePassedMillis();

		if (sinceMemUsage > 2000 && model != null) {
			sinceMemUsage = 0;
			// Divided by 1024 so the value matches the ko label printed below.
			memUsage = Utils.memoryUsage(model) / 1024.0f;
		}

		Vec3 pos = new Vec3();
		String botLeft = "";

		Runtime rt = Runtime.getRuntime();
		BatchProfile profile = BatchProfile.get();

		// Shows used heap, total heap and maximum heap, each converted to megabytes by mo.
		botLeft += "VmMem=" + mo(rt.totalMemory() - rt.freeMemory()) + "/" + mo(rt.totalMemory()) + "/" + mo(rt.maxMemory()) + "\n";
		botLeft += "Models=" + percent(memUsage) + "ko\n";
		botLeft += "Geometry=" + profile.getPrevNumBatches() + "/" + profile.getPrevNumIndices() + "/" + profile.getPrevNumVertices() + "\n";
		botLeft += "FPS=" + percent(timer.getFPS()) + "\n";

		// pos is shared by both packets; set writes the new position before each render.
		font.render(glApi, new FontPacket(botLeft, Anchor.BotLeft, TextAlign.OnLine, pos.set(10, 10, 0)), false);

		String topLeft = "";
		topLeft += "H: render HUD\n";
		topLeft += "F11: Fullscreen mode\n";
		topLeft += "D: Render Mode" + rm(renderModeID) + "\n";
		topLeft += "B: Bounding Volume" + b(instance.renderOptions.isDrawBoundingVolume()) + "\n";
		topLeft += "T: BV Type (" + bv(instance.renderOptions) + ")\n";
		// height - 10 places the help text 10 units below the top of the component.
		font.render(glApi, new FontPacket(topLeft, Anchor.TopLeft, TextAlign.OnLine, pos.set(10, height - 10, 0)), false);

		ViewHelper.endOrtho(glApi);
	}

	/**
	 * Maps the volume type stored in the option bits to a label; any type other than the four
	 * listed gives "?".
	 */
	public static String bv(RenderOptions renderOptions) {
		int options = renderOptions.getBoundingVolumeOptions();

		switch (VolumeOptions.getType(options)) {
		case BOX:
			return "Box";
		case SPHERE:
			return "Sphere";
		case CYLINDER:
			return "Cylinder";
		case CAPSULE:
			return "Capsule";
		default:
			return "?";

		}
	}

	private static String b(boolean b) {
		return b ? " (on)" : " (off)";
	}

	private static String rm(int renderModeID) {
		// The one-based ID is shifted to an index, so 1 selects the first constant; 0, or a value
		// above the count, throws ArrayIndexOutOfBoundsException.
		RenderMode renderMode = RenderMode.values()[renderModeID - 1];
		return " (" + renderMode + ")";
	}

	private static final String percent(float f) {
		// Truncates toward zero to two decimals: for 12.3456, (int) 1234.56 gives 1234, and 1234 /
		// 100.0f gives 12.34.
		return Float.toString((int) (f * 100) / 100.0f);
	}

	private static final String mo(long o) {
		// Converts bytes to megabytes: 3,145,728 bytes gives 3.0.
		float f = o / (1024 * 1024.0f);
		return percent(f);
	}

	/**
	 * The instance is destroyed before the asset manager its model came from.
	 */
	public void unload(IGLApi glApi) {
		instance.destroy(glApi);
		assets.destroy(glApi);
	}

	private void processInput(IGLApi glApi, IInput input) {

		// Escape
		if (input.isKeyClicked(27) > 0) {
			IApplication application = glApi.getSceneTarget().getApplication();
			application.exit();
			// Returning here means no other key is handled in the frame where exit is requested.
			return;
		}

		// Space
		if (input.isKeyClicked(32) > 0)
			pause = !pause;

		// B
		if (input.isKeyClicked(66) > 0)
			instance.renderOptions.setDrawBoundingVolume(!instance.renderOptions.isDrawBoundingVolume());

		// D
		if (input.isKeyClicked(68) > 0) {
			final RenderMode[] renderModes = RenderMode.values();

			// Cycles through the modes: with three modes, 3 becomes 4, which is above the length,
			// so it wraps back to 1.
			renderModeID++;

			if (renderModeID > renderModes.length)
				renderModeID = 1;

			instance.renderOptions.setRenderMode(renderModes[renderModeID - 1].mode);
		}

		// V
		if (input.isKeyClicked(86) > 0)
			freezeFrustum = !freezeFrustum;

		// F
		if (input.isKeyClicked(70) > 0) {
			// Flips the shared static mode, then hands it to the application to apply.
			fullscreenMode.setFullscreen(!fullscreenMode.isFullscreen());
			glApi.getSceneTarget().getApplication().setFullscreenMode(fullscreenMode);
		}

		// T
		if (input.isKeyClicked(84) > 0) {
			int bvOptions = instance.renderOptions.getBoundingVolumeOptions();

			// Only BOX switches to SPHERE; any other type, including cylinder and capsule, goes
			// back to BOX.
			if (VolumeOptions.isOfType(bvOptions, VolumeType.BOX))
				instance.renderOptions.setBoundingVolumeOptions(VolumeOptions.withType(bvOptions, VolumeType.SPHERE));
			else
				instance.renderOptions.setBoundingVolumeOptions(VolumeOptions.withType(bvOptions, VolumeType.BOX));
		}

		// H
		if (input.isKeyClicked(72) > 0)
			printUi = !printUi;
	}

}
