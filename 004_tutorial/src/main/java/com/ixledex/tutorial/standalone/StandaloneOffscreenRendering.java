/*
 * Renders an animated model off screen at 512x512 and writes a few frames as PNG files before
 * exiting. main requests an LWJGL3 offscreen application with alpha bits and 4 samples. The
 * constructor loads the model synchronously and reads its textures. init runs once a GL context
 * exists: it uploads those textures and fits the camera to the model. Each render call then
 * updates camera and animation, draws with null render options, saves the framebuffer to a
 * numbered image and, once six frames are written, asks the application to exit.
 */
package com.ixledex.tutorial.standalone;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.IApplication;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.io.Stream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Size;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureLoader;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.util.TimerSystem;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * In this demo, you can load any model you want by changing the path below.
 */
public class StandaloneOffscreenRendering extends Scene implements ISceneViewRenderable {

	private final AssetManager assets;
	private final Model model;
	private VolumeManipulator camera;

	public static void main(String[] args) throws Throwable {
		Size offscreenSize = new Size(512, 512);

		DisplayCapabilities caps = new DisplayCapabilities();
		// Alpha bits go with the transparent clear colour in init, so the background of the saved
		// images can stay transparent.
		caps.setNumAlphaBits(8);
		caps.setNumSamples(4);

		ApplicationSettings settings = new ApplicationSettings(GLApiName.LWJGL3, caps, null);
		settings.setScene(StandaloneOffscreenRendering.class);
		settings.setSceneSize(offscreenSize);
		
		IApplication glApp = settings.createAppOffscreen();
		glApp.run();
	}

	public StandaloneOffscreenRendering() throws IOException {
		assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		// loadModelSync blocks until the model has been read, so the model is complete before init
		// fits the camera to it.
		model = loadModel(assets);

		// Read the model's textures synchronously
		model.assets.readTextures(model);
	}

	private final Model loadModel(AssetManager assets) throws IOException {
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream("/mixamo/FREE__injured_walk_1_low.dae");
		settings.lighting = LightingMode.Default;
		settings.animated = true;

		return assets.loadModelSync(settings);
	}

	/** @see Scene#reshape(IGLApi, Viewport) */
	@Override public void reshape(IGLApi glApi, Viewport newViewport) {
		super.reshape(glApi, newViewport);

		SceneView sceneView = getSceneView();
		float ratio = (float) sceneView.getViewport().width / sceneView.getViewport().height;
		sceneView.getProjection().getPerspective().setRatio(ratio);
	}

	/** @see Scene#init(IGLApi) */
	@Override public void init(IGLApi glApi) {
		super.init(glApi);
		IGL gl = glApi.getGL();

		// Load textures
		model.assets.textures.load(glApi);

		// The camera is fitted once here, since the model has already loaded and there is no later
		// loading step to react to.
		camera = new VolumeManipulator();
		camera.registerGesture(getInput());
		camera.setSceneView(getSceneView());
		camera.setVolume(model);
		camera.fitToFrustum();
		camera.adjustProjection();

		gl.glClearColor(0, 0, 0, 0);
		gl.glClearDepth(1.0f);
		gl.glDepthFunc(515); // GL_LEQUAL
		gl.glEnable(2929); // GL_DEPTH_TEST

		getSceneView().setRenderable(this);
	}

	@Override public void render(IGLApi glApi, SceneView sceneView) {
		IGL gl = glApi.getGL();
		TimerSystem timer = getTimer();
		MatrixStack modelviewStack = gl.getGLc().getModelview();

		View view = sceneView.getView();

		camera.update(sceneView, timer.getTimePassedMillis());

		view.setViewportAndProjection(gl);

		// Clear last backbuffer (GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)
		gl.glClear(16640);

		Mat4x4 modelView = view.modelview.getMatrix();

		// Setup modelview
		camera.getLookAt(modelView);
		// getLookAt writes into the view's own modelview matrix, which is then loaded onto the GL
		// modelview stack.
		modelviewStack.set(modelView);

		model.update(timer.getTimePassedMillis());

		// Render the model
		Renderer.render(glApi, model, null);

		// Take a screenshot and store it into a PNG file
		saveFrame(gl, view.viewport);

		// saveFrame post-increments frameID, so after frames 0 through 5 are written it reaches 6
		// and exit is requested, giving six images.
		if (frameID > 5) {
			ISceneTarget sceneTarget = glApi.getSceneTarget();
			sceneTarget.getApplication().exit();
		}
	}

	private int frameID = 0;

	private final void saveFrame(IGL gl, Viewport viewport) {
		// Each call writes a new file named after the current frame number.
		String out = "E:\\tmp\\frame-" + (frameID++) + ".png";
		ITexture texture = ViewHelper.takeScreenshot(gl, viewport, true);
		TextureWriterParam texParam = new TextureWriterParam(new Stream(out));
		TextureIO texIo = TextureIO.get();

		try {
			texIo.writeTexture(texParam, texture);
		} catch (IOException e) {
			// Wrapped unchecked because render declares no checked exceptions.
			throw new UncheckedIOException(e);
		}
	}

}
