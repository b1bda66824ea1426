/*
 * Abstract base for tutorials that render through a camera manipulator framing a bounding volume,
 * each with its own asset manager and one-light render options. The constructor calls the
 * subclass's loadTutorial and then getCameraVolume, both before the subclass's own field
 * initialisers and constructor body have run. Each render handles keys, updates the camera,
 * services pending asset loads, clears the buffers, sets the modelview from the camera, moves the
 * lights with it, refreshes the frustum and finally calls renderTutorial. Escape asks the selector
 * to exit, and the selector later calls unload, which destroys the assets.
 */
package com.ixledex.tutorial;

import com.ixledex.IxleDex;
import com.ixledex.app.FullscreenMode;
import com.ixledex.camera.ICamera;
import com.ixledex.camera.View;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.io.input.IInput;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.RenderMode;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.scene.SceneView;
import com.ixledex.scene.visibility.Visibility;
import com.ixledex.threading.WorkerDispatcher;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;

public abstract class TutorialWithCamera implements ITutorial {
	
	protected final TutorialSelector scene;
	private final FullscreenMode fullscreenMode = new FullscreenMode(true);
	
	protected final AssetManager assets;
	/**
	 * Read only in init, so it must be changed before init to affect the clear colour.
	 */
	protected final Color4 clearColor = Color4.DARK_GREY.clone();
	protected final RenderOptions renderOptions;
	private VolumeManipulator camera;
	
	protected final Visibility visibility = new Visibility();
	
	/**
	 * 1-based index into RenderMode.values(), cycled by the D key and formatted by
	 * TutorialSelector.rm.
	 */
	protected int renderModeID = 1;
	
	/**
	 * These flags and frustumCulling are toggled by keys in processInput; this class does not read
	 * them itself.
	 */
	protected boolean pause = false;
	protected boolean printUi = true;
	
	protected boolean frustumCulling = true;
	/**
	 * While true, render stops updating the frustum, so it keeps the last view it was updated
	 * from.
	 */
	protected boolean freezeFrustum = false;
	protected float memUsage;
	protected long sinceMemUsage = 0;

	public TutorialWithCamera(TutorialSelector scene) throws IOException {
		this.scene = scene;
		// Sets a two-thread worker only if none exists, so the worker TutorialSelector installed
		// stays in place.
		if (IxleDex.get().getWorker() == null) {
			IxleDex.get().setWorker(new WorkerDispatcher(2));
		}
		assets = AssetManager.create();
		
		Lights<Light> lights = Lights.create(1);
		
		renderOptions = new RenderOptions();
		renderOptions.setLights(lights);
		
		// Assets are loaded before initCamera, which asks getCameraVolume for the volume to frame.
		loadTutorial();
		initCamera(scene.getSceneView());
	}
	
	protected abstract void loadTutorial() throws IOException;
	
	protected abstract IBoundable getCameraVolume();
	
	private void initCamera(SceneView sceneView) {
		camera = new VolumeManipulator();
		// Gestures come from the selector's input, which processInput also reads.
		camera.registerGesture(scene.getInput());
		camera.setSceneView(sceneView);
		camera.setVolume(getCameraVolume());
	}
	
	public ICamera getCameraController() {
		return camera;
	}
	
	@Override
	public void init(IGLApi glApi, SceneView sceneView) {
		IGL gl = glApi.getGL();
		
		gl.glClearColor(clearColor.r, clearColor.g, clearColor.b, clearColor.a);
		gl.glClearDepth(1.0f);
		gl.glDepthFunc(IGL.LEQUAL);
		gl.glEnable(IGL.DEPTH_TEST);
	}

	@Override
	public void render(IGLApi glApi, SceneView sceneView) {
		IGL gl = glApi.getGL();
		MatrixStack modelviewStack = gl.getGLc().getModelview();
		View view = sceneView.getView();
		Mat4x4 modelview = view.modelview.getMatrix();
		
		// Goes through getCameraController so that an override takes effect; only a
		// VolumeManipulator is refitted below.
		ICamera camera = getCameraController();
		processInput(glApi, scene.getInput());
		// Advances the camera by the milliseconds passed since the last frame.
		camera.update(sceneView, scene.getTimer().getTimePassedMillis());
		loadAssetsAsync(glApi);
		
		// refit the camera once an asynchronously loaded model is available
		if (assets.hasAsyncModelLoaded() && camera instanceof VolumeManipulator) {
			VolumeManipulator manipulator = (VolumeManipulator) camera;
			manipulator.fitToFrustum();
			manipulator.adjustProjection();
		}
		
		view.setViewportAndProjection(gl);
		gl.glClear(IGL.COLOR_BUFFER_BIT | IGL.DEPTH_BUFFER_BIT);
		
		// The camera's look-at matrix becomes the view's modelview and is loaded into the GL
		// modelview stack.
		camera.getLookAt(modelview);
		modelviewStack.set(modelview);
		
		// Lights are placed relative to the camera and then transformed with the current view.
		for (Light l : renderOptions.<Light>getLights()) {
			l.setRelTo(camera);
		}
		renderOptions.getLights().updateToView(view);
		
		// render 3d objects
		Frustum frustum = visibility.getFrustum();
		if (!freezeFrustum) {
			frustum.update(view);
		}
		renderTutorial(glApi, view, frustum);
	}


	/**
	 * Runs every frame: uploads pending textures and shaders, and frees shaders that are no longer
	 * referenced.
	 */
	private void loadAssetsAsync(IGLApi glApi) {
		if (assets.textures.hasPendingLoading()) {
			assets.textures.load(glApi);
		}
		
		if (assets.shaders.hasPendingLoading()) {
			assets.shaders.load(glApi);
		}
		
		if (assets.shaders.hasUnreferencedShaders()) {
			assets.shaders.destroyUnreferenced(glApi);
		}
	}
	
	protected abstract void renderTutorial(IGLApi glApi, View view, Frustum frustum);

	@Override
	public void unload(IGLApi glApi) {
		assets.destroy(glApi, true);
	}
	
	protected void processInput(IGLApi glApi, IInput input) {
		// Escape returns at once, so no other key is handled in that frame; the exit itself
		// happens in the selector's next render.
		if (input.isKeyClicked(IInput.KEY_ESCAPE) > 0) {
			scene.exitTutorial();
			return;
		}
		if (input.isKeyClicked(IInput.KEY_F11) > 0) {
			fullscreenMode.setFullscreen(!fullscreenMode.isFullscreen());
			glApi.getSceneTarget().getApplication().setFullscreenMode(fullscreenMode);
		}
		if (input.isKeyClicked(IInput.KEY_SPACE) > 0) {
			pause = !pause;
		}
		
		if (input.isKeyClicked(IInput.KEY_D) > 0) {
			RenderMode[] renderModes = RenderMode.values();
			renderModeID++;
			// Wraps past the last mode back to 1: with three modes, 3 becomes 1 and renderModes[0]
			// is applied.
			if (renderModeID > renderModes.length) renderModeID = 1; 
			renderOptions.setRenderMode(renderModes[renderModeID - 1].mode);
		}
		if (input.isKeyClicked(IInput.KEY_F) > 0) {
			frustumCulling = !frustumCulling;
		}
		if (input.isKeyClicked(IInput.KEY_V) > 0) {
			freezeFrustum = !freezeFrustum;
		}
		if (input.isKeyClicked(IInput.KEY_B) > 0) {
			renderOptions.setDrawBoundingVolume(!renderOptions.isDrawBoundingVolume());
		}
		if (input.isKeyClicked(IInput.KEY_T) > 0) {
			int bvOptions = renderOptions.getBoundingVolumeOptions();
			// Toggles between box and sphere; any type other than box, such as a capsule, switches
			// to box.
			if (VolumeOptions.isOfType(bvOptions, VolumeType.BOX)) {
				renderOptions.setBoundingVolumeOptions(VolumeOptions.withType(bvOptions, VolumeType.SPHERE));	
			} else {
				renderOptions.setBoundingVolumeOptions(VolumeOptions.withType(bvOptions, VolumeType.BOX));
			}
			
		}
		if (input.isKeyClicked(IInput.KEY_H) > 0) {
			printUi = !printUi;
		}
	}
}
