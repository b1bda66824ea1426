/*
 * Builds one gallery room from its Room settings and draws it each frame. The constructor loads
 * every placed model through the shared asset cache into an InstanceGroup, and starts reading the
 * skybox texture. addInputListeners must run before render, because it creates the cameras that
 * render and the camera helpers index into: an optional spline follower, then a volume
 * manipulator. Each render moves the active camera, copies its look-at matrix into GL, resets the
 * lights to the room light, draws the skybox around the eye, then culls and draws the group. When
 * a non-looping spline flight ends, the next camera takes over the current view matrix.
 */
package ixledex.gallery3d;

import ixledex.gallery3d.RoomList.ModelPlacement;
import ixledex.gallery3d.RoomList.Room;
import ixledex.tool.plugin.ui.widget.Panel3D;

import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.Timeline;
import com.ixledex.camera.IActivableCamera;
import com.ixledex.camera.View;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Skybox;
import com.ixledex.spline.CameraSplineFollower;
import com.ixledex.spline.SplineAnimator;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.util.TimerSystem;
import com.ixledex.visibility.Frustum;

import java.util.HashSet;

final class GalleryScene {

	private final SceneLoader host;

	/**
	 * Room that supplies the model placements, the light, the skybox texture name and the optional
	 * spline follower.
	 */
	private final Room settings;
	private final InstanceGroup group;
	private final Lights<Light> lights;
	/**
	 * Null until initCameras creates it, so getActiveCamera and render need addInputListeners to
	 * have run first.
	 */
	private IActivableCamera[] cameras;
	/**
	 * Only ever grows and is read modulo the array length: with two cameras, index 3 selects
	 * cameras[1].
	 */
	private int cameraIndex;
	private final RenderOptions renderOptions;
	private final Frustum frustum;
	/**
	 * Latches true once every instance reports loaded, after which isLoaded and isLoadingFailed
	 * stop polling the instances.
	 */
	private boolean loaded;
	private boolean active;
	/**
	 * First-render guard, so the manipulators are fitted and the perspective is adjusted to the
	 * group only once.
	 */
	private boolean fitted;

	public GalleryScene(SceneLoader host, Room settings, RenderOptions renderOptions) {
		// The render options' lights: the room light set into them each frame reaches the renderer.
		this.lights = renderOptions.getLights();
		this.frustum = new Frustum();
		this.host = host;
		this.settings = settings;
		this.renderOptions = renderOptions;

		InstanceGroup group;
		{
			group = new InstanceGroup(host.assets);
			for (ModelPlacement item : settings) {
				ModelReaderSettings pSettings;

				AsyncModel asyncModel;
				ModelInstance instance;

				pSettings = item.getModelSettings();
				asyncModel = host.assets.loadModelWithCache(pSettings);

				instance = new ModelInstance(item.getName());
				instance.instanciate(asyncModel);
				instance.renderOptions = renderOptions;
				instance.getModel().transform(item.toTransform());

				group.addInstance(instance);
			}
			// Zero elapsed time and a null frustum let each instance update and build the sorted
			// list, without any culling.
			group.update(0, null);
		}
		this.group = group;

		String str;
		str = settings.getSkyboxTextureName();
		if (str != null) {
			Texture texture;
			texture = host.assets.textures.get(str);
			// Starts a read only when the cached texture holds no id yet, so a texture already
			// loaded by another room is reused.
			if (texture.get() == null) {
				host.assets.readTexture(texture, null);
			}
		}
	}

	private void initCameras(SceneView sceneView) {
		cameraIndex = 0;
		if (cameras == null) {
			CameraSplineFollower cam;
			VolumeManipulator manip;

			manip = new VolumeManipulator();
			manip.setSceneView(sceneView);
			manip.setGesture(new VolumeManipulator.DefaultEventGesture(null));
			manip.setMouseControlledInEdition(true);
			// When the manipulator accepts the group as its volume, the culled flags are cleared
			// on the group and on every instance, so none starts hidden by a stale cull state.
			if (manip.setVolume(group)) {
				group.setCulled(false);
				for (ModelInstance instance : group.getInstances()) {
					instance.setCulled(false);
				}
			}
			// The spline follower goes first, so index 0 starts the flight and the manipulator
			// takes over after it.
			cam = settings.createSplineFollower(host.assets);
			if (cam != null) {
				cameras = new IActivableCamera[] { cam, manip };
			} else {
				cameras = new IActivableCamera[] { manip };
			}
		}
		updateSplineCamera();
	}

	public final void render(IGLApi api, SceneView view) {
		if (!fitted) {
			fitted = true;
			for (IActivableCamera camera : cameras) {
				if (camera instanceof VolumeManipulator) {
					((VolumeManipulator) camera).fitToFrustum();
				}
			}

			view.getProjection().getPerspective().adjust(getActiveCamera(), group, 0.001f, 0.1f, 10f, -1);
		}

		TimerSystem timer;
		IGL gl;

		timer = host.screen.scene.getTimer();

		gl = api.getGL();

		Profiler.getInstance();
		updateSplineCamera();
		Mat4x4 modelview;
		View cameraView;
		{
			IActivableCamera camera;

			cameraView = view.getView();
			modelview = cameraView.modelview.getMatrix();

			camera = getActiveCamera();
			// The scene's active flag is pushed to the camera every frame, so a setActive call
			// takes effect on the next render.
			camera.setActive(active);
			camera.update(view, timer.getTimePassedMillis());
			// The camera writes its look-at into the view's own modelview matrix, which is then
			// copied into the GL state.
			camera.getLookAt(modelview);

			gl.getGLc().getModelview().set(modelview);
		}

		{
			Light l;
			l = settings.getLight();
			// Clearing before adding leaves the room light as the only light, whatever was set the
			// previous frame, and updateToView then places it against the current view.
			lights.removeAll();
			lights.addLight(l);
			lights.updateToView(cameraView);
		}

		{
			String texName;
			texName = settings.getSkyboxTextureName();
			if (texName != null) {
				TextureID id;
				id = host.assets.textures.get(texName).get();
				// The skybox is skipped until its texture id exists, so it appears only once the
				// read started in the constructor finishes.
				if (id != null) {
					float far;

					far = view.getProjection().getPerspective().getZFar();

					Vec3 pos;
					pos = modelview.getLookAtPosition(new Vec3());
					// The box is centred on the eye and sized to a third of the far distance: with
					// far 300 the size is 100.
					ShapeRenderer.renderShape(api, id, 2, null,
							new IShapeRepresentation[] { new Skybox(pos, far / 3f) });
				}
			}

		}
		Profiler.getInstance();
		// The frustum is taken from the view after the camera update, so this frame's culling
		// matches the matrix just set.
		frustum.update(view.getView());
		long dt = timer.getTimePassedMillis();
		Profiler.getInstance();
		group.update(dt, frustum);

		group.render(api);
	}

	public final void destroy() {
		group.destroyAsync();
	}

	public final int getCameraCount() {
		return cameras == null ? 0 : cameras.length;
	}

	private IActivableCamera getActiveCamera() {
		return cameras[(cameraIndex) % cameras.length];
	}

	private void updateSplineCamera() {
		IActivableCamera cam;
		cam = getActiveCamera();
		if (!(cam instanceof VolumeManipulator)) {
			if (cam instanceof CameraSplineFollower) {
				CameraSplineFollower mover;
				SplineAnimator animator;
				AnimationTrack anim;
				Timeline timeline;

				mover = (CameraSplineFollower) cam;
				animator = mover.getSplineAnimator();
				timeline = animator.getTimeline();
				anim = animator.getTrack();

				// Starts the flight only while the asset loader reports no work, and keeps
				// checking each frame until it can start.
				if (!animator.isActive()) {
					animator.setActive(!GalleryAssets.getInstance().isWorking2());
				}
				// A finished non-looping flight hands over to the next camera, and its timeline is
				// rewound so that cycling back restarts it from the beginning.
				if (timeline.isAtEnd() && !anim.isLoop()) {
					switchCamera();
					timeline.setTime(0);
				}
			}
		}
	}

	final void switchCamera() {
		// With no cameras, or a single one, there is nothing to switch to, and the index stays
		// unchanged.
		if (cameras == null || cameras.length <= 1) {
			return;
		}

		IActivableCamera from, to;
		Mat4x4 matrix;
		int indexFrom, indexTo;

		indexFrom = cameraIndex;
		indexTo = cameraIndex + 1;
		from = cameras[(indexFrom) % cameras.length];
		to = cameras[(indexTo) % cameras.length];

		matrix = new Mat4x4();
		// Copying the look-at makes the next camera start exactly where the previous one stopped,
		// so the view does not jump.
		from.getLookAt(matrix);
		to.setLookAt(matrix);
		cameraIndex++;
	}

	public final Room getSettings() {
		return settings;
	}

	public final boolean isLoadingFailed() {
		// Before loading completes, this is true if any instance failed. Once loaded has latched,
		// it is always false.
		if (!loaded) {
			boolean failed = false;

			for (ModelInstance instance : group.getInstances()) {
				failed |= instance.isLoadingFailed();
			}
			return failed;
		}
		return false;
	}

	public final boolean isLoaded() {
		if (!loaded) {
			// The AND across instances means a single unloaded instance keeps the scene unloaded,
			// and the result is polled again on the next call.
			boolean _loaded = true;

			for (ModelInstance instance : group.getInstances()) {
				_loaded &= instance.isLoaded();
			}
			loaded = _loaded;
		}
		return loaded;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	private HashSet<AsyncModel> collectAsyncModels() {
		AsyncModel asyncModel;
		HashSet<AsyncModel> models;

		// The HashSet keeps each cached model once, even when several instances share it.
		models = new HashSet<AsyncModel>();
		for (ModelInstance instance : group.getInstances()) {
			asyncModel = instance.getFromModel();
			if (asyncModel != null) {
				models.add(asyncModel);
			}
		}
		return models;
	}

	public final void addInputListeners(Panel3D panel) {
		SceneView sceneView;
		sceneView = panel.getSceneView();

		initCameras(sceneView);

		// Listeners are attached only to manipulators. The cast relies on initCameras having
		// installed a DefaultEventGesture.
		for (IActivableCamera camera : cameras) {
			if (camera instanceof VolumeManipulator) {
				VolumeManipulator.DefaultEventGesture gesture;
				gesture = (VolumeManipulator.DefaultEventGesture) ((VolumeManipulator) camera).getGesture();
				panel.addKeyListener(gesture);
				panel.addMouseListener(gesture);
				panel.addMouseMotionListener(gesture);
				panel.addMouseWheelListener(gesture);
			}
		}

	}

}
