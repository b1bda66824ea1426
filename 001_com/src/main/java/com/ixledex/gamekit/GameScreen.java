package com.ixledex.gamekit;

import app.engine.SceneCuller;

import com.ixledex.camera.View;
import com.ixledex.gamekit.component.DefaultPipelineComponent;
import com.ixledex.gamekit.component.PipelineComponent;
import com.ixledex.gamekit.component.UiComponent;
import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Log;
import com.ixledex.light.ILight;
import com.ixledex.light.ILightModel;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.memory.MemoryStack;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.LightModel;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.IStepListener;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;
import com.ixledex.util.Trees;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.util.function.Predicate;

/**
 * The per-scene state holder. A GameScreen corresponds to one loaded scene and contains
 * its own scene graph, physics world, assets, active camera and rendering pipeline.
 *
 * <p>Lifecycle overview:</p>
 * <ol>
 *   <li>{@link #load(Game)} clears the scene and lets the {@link ILoader} populate it,
 *       usually through {@link #add(GameObject)}.</li>
 *   <li>The game loop calls {@link #update(long, IInput)} each frame: the physic world steps,
 *       tree visitors process input and dispatch updates, removals are applied, the camera
 *       is resolved and visible objects with their lights are collected.</li>
 *   <li>{@link #render(IGLApi)} runs pending asset loading and the rendering pipeline.</li>
 *   <li>{@link #unload(IGLApi)} clears the scene and destroys the pipeline and assets.</li>
 * </ol>
 */
public final class GameScreen {

	private final String name;
	// Populates the screen on load.
	private final ILoader<GameScreen> loader;
	// Objects added to this screen.
	private final Array<GameObject> objects;
	// Objects scheduled for tree removal at the end of the logical update pass.
	private final Array<GameObject> removedObjects;
	// Scene assets, created on demand.
	private AssetManager assets;
	// UI assets, created on demand.
	private AssetManager uiAssets;
	// Created on demand, destroyed when the scene is cleared.
	private PhysicWorld physicWorld;
	// Root node for the scene-wide tree walk.
	private GameObject sceneGraph;
	// Collects visible objects and their lights during update for rendering.
	private SceneCuller sceneCollector;
	private boolean debugRenderPhysic;

	// Physics tree walks dispatch through these reusable visitors.
	private final IStepListener stepListener = new StepListener();
	private final PhysicTransformVisitor physicTransformVisitor = new PhysicTransformVisitor();
	// Input and logical update reuse their visitors every frame.
	private final InputVisitor inputVisitor = new InputVisitor();
	private final UpdateVisitor updateVisitor = new UpdateVisitor();
	private final UpdateEndVisitor updateEndVisitor = new UpdateEndVisitor();
	// Used only by physic-debug rendering.
	private final DebugDrawVisitor debugDrawVisitor = new DebugDrawVisitor();
	// Set on load.
	private Game game;
	// Set once the loader and the object init/start succeeded.
	private boolean loaded;
	// Requests a full reload at the next update.
	private boolean reloadRequested;
	// Tasks queued by delay(), run after init/start and when the scene is cleared.
	private final Array<Runnable> delayedTasks;
	/**
	 * Number of physics steps taken during the current update. It is reset before the world steps
	 * and raised by the step listener, so transforms are copied back only when at least one step
	 * ran.
	 */
	private int stepCount;
	// Active camera found by the input walk, and its UI layer.
	private GameObject cameraObject;
	private UiComponent uiLayer;
	// Copy of the scene view, refreshed each update.
	private final View cameraView = new View();
	// Taken from the first scene object with a pipeline component, else a default one.
	private PipelineComponent pipeline;
	/**
	 * Bridge the pipeline calls back into to draw the scene, get the culled objects and get the
	 * lights. It reads the culler state left by the last update that had a nonzero elapsed time.
	 */
	private final PipelineComponent.PipelineDelegate pipelineDelegate = new PipelineComponent.PipelineDelegate() {
		@Override
		public final void renderScene(Renderer renderer, String mode) {
			// With physic debug on, only collision shapes and contacts are drawn. The early return
			// skips every model in the scene.
			if (debugRenderPhysic) {
				DebugDrawVisitor d = debugDrawVisitor;
				// Temporary renderer references are scoped to this debug pass.
				d.renderer = renderer;
				d.renderer.setRenderState(d.renderState);
				Trees.visitIgnoreRoot(sceneGraph, debugDrawVisitor);
				// Put the default render state back so later passes do not draw with the debug
				// state.
				d.renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
				d.renderer = null;
				if (physicWorld != null) {
					// Collision contact debug remains part of the physic-debug toggle.
					PhysicRenderer.drawCollisionContactsDebug(renderer, physicWorld);
				}
				return;
			}
			SceneCuller collector = sceneCollector;
			boolean isPicking = collector.renderOptions.isPicking();
			Picker pickerObject = collector.renderOptions.getPickingPicker();
			RenderOptions opts;
			if (isPicking) {
				// Picking uses separate options carrying the regular render mode and volume options.
				collector.pickingOptions.setRenderMode(collector.renderOptions.getRenderMode());
				collector.pickingOptions.setBoundingVolumeOptions(collector.renderOptions.getBoundingVolumeOptions());
				opts = collector.pickingOptions;
			} else {
				// Regular passes render through the same reusable options object.
				opts = collector.renderOptions;
				opts.setSurface(mode);
			}

			IGL gl = renderer.getCurrentContext().getGL();
			GLc glc = gl.getGLc();
			MatrixStack ms = glc.getModelview();
			// Entries come from the last culling pass. A frame whose elapsed time is zero skips
			// culling, so it draws the previous frame's entries again.
			for (int i = 0; i < collector.pendingEntries.size(); i++) {
				SceneCuller.CullEntry entry = collector.pendingEntries.get(i);
				Mat4x4 localMatrix = entry.worldMatrix;
				// An entry with no world matrix is drawn in the current modelview, without a push
				// or pop.
				boolean evalLocalMatrix = localMatrix != null;
				if (evalLocalMatrix) {
					ms.push();
					ms.multiply(localMatrix);
				}
				if (isPicking) {
					if (pickerObject != null) {
						// Picking renders each object in its id color.
						glc.setColor(pickerObject.getColorId(entry.cullable));
					}
				} else {
					opts.setLights(entry.lights);
				}
				// The class must match exactly, so subclasses of ModelInstance are not drawn here.
				if (entry.cullable.getClass() == ModelInstance.class) {
					ModelInstance mi = (ModelInstance) entry.cullable;
					renderer.render(mi.getModel(), opts);
				}
				if (evalLocalMatrix) {
					ms.pop();
				}
			}

			if (isPicking && pickerObject != null) {
				// Restore white after picking.
				glc.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			}
		}

		@Override
		public final Array<IBoundable> getSceneBoundable() {
			SceneCuller collector = sceneCollector;
			// A new array is built on every call, so each call allocates.
			Array<IBoundable> visible = new Array<IBoundable>();
			// The pipeline receives the culled objects instead of the cull entries.
			for (int i = 0; i < collector.pendingEntries.size(); i++) {
				visible.add(collector.pendingEntries.get(i).cullable);
			}
			return visible;
		}

		@Override
		public final Lights<?> getSceneLights() {
			// Lights remain owned by the culler; the pipeline only consumes them.
			return sceneCollector.lights;
		}
	};
	
	/**
	 * Allocates runtime collections only. Loading belongs to {@link #load(Game)}.
	 */
	public GameScreen(String name, ILoader<GameScreen> loader) {
		this.name = name;
		this.loader = loader;
		resetSceneGraph();
		sceneCollector = new SceneCuller();
		objects = new Array<GameObject>();
		removedObjects = new Array<GameObject>();
		delayedTasks = new Array<Runnable>();
	}

	private void resetSceneGraph() {
		sceneGraph = new GameObject();
		sceneGraph.setName("Scene Graph");
	}

	/**
	 * This flag only decides whether the culled entries are sorted in update. Collection runs
	 * either way.
	 */
	public final void setRendererSortPackets(boolean enable) {
		sceneCollector.cullingEnabled = enable;
	}

	public final boolean isRendererSortPackets() {
		return sceneCollector.cullingEnabled;
	}

	public final void add(GameObject object) {
		objects.add(object);
		sceneGraph.addChild(object);
		// Init/start are deferred to the next update pass, so add() only wires the object into the graph.
	}

	/**
	 * Hiding and deactivating right away makes the update, input and physics visitors skip this
	 * object from now on. The subtree is destroyed only by an update with a nonzero elapsed time.
	 */
	public final void remove(GameObject object) {
		object.setNodeVisible(false);
		object.setNodeActive(false);
		removedObjects.add(object);
		// Tree destruction is deferred to the end of the next update pass.
	}

	/**
	 * Every node that Trees.listUp returns for the given object is taken out of objects and
	 * destroyed, including the object itself.
	 */
	private final void removeTree(GameObject object) {
		for (GameObject child : Trees.listUp(object)) {
			objects.remove(child);
			child.destroyNow();
		}
	}

	public final GameObject find(String name) {
		return Trees.find(sceneGraph, go -> {
			return name.equals(go.getName());
		});
	}

	/**
	 * Runs on every update, so objects added since the last pass reach init. The first
	 * RuntimeException is wrapped with the failing object, and the remaining objects are not
	 * initialized.
	 */
	private final void initObjects() {
		for (GameObject object : Trees.list(sceneGraph, true)) {
			try {
				object.init(this);
			} catch (RuntimeException re) {
				throw new GameObjectException(re, object);
			}
		}
	}

	private final void startObjects() {
		for (GameObject object : Trees.list(sceneGraph, false)) {
			try {
				object.start();
			} catch (RuntimeException re) {
				throw new GameObjectException(re, object);
			}
		}
	}

	/**
	 * First-time activation binds the screen to its game and populates the scene.
	 */
	protected final void load(Game game) {
		if (isLoaded()) {
			return;
		}
		this.game = game;
		doReload();
	}

	/**
	 * Requests a full reload, done at the next update.
	 */
	public final void reload() {
		reloadRequested = true;
	}

	/**
	 * Any Throwable from the loader, init, start or delayed tasks is logged and the scene is
	 * cleared. loaded stays false, so update and render do nothing until another load succeeds.
	 */
	protected final void doReload() {
		clearScene();
		try {
			loader.load(this);
			initObjects();
			startObjects();
			// Objects can schedule work during start, so load finishes only after the delayed queue drains.
			runDelayedTasks();
			loaded = true;
		} catch (Throwable ex) {
			log(null, ex);
			clearScene();
		}
	}

	protected final void unload(IGLApi gl) {
		clearScene();
		if (pipeline != null) {
			pipeline.destroy(gl);
			pipeline = null;
		}
		if (assets != null) {
			assets.destroy(gl);
			assets.destroy(gl, true);
		}
		if (uiAssets != null) {
			uiAssets.destroy(gl);
			uiAssets.destroy(gl, true);
		}
	}

	/**
	 * Delayed tasks run before teardown, and again after it for tasks queued during destruction.
	 * The pipeline is not touched here, so it lasts across reloads until unload.
	 */
	private final void clearScene() {
		runDelayedTasks();
		loaded = false;
		removeTree(sceneGraph);
		objects.clear();
		resetSceneGraph();
		sceneCollector.clear();
		cameraObject = null;
		uiLayer = null;
		if (physicWorld != null) {
			physicWorld.destroy();
			physicWorld = null;
		}
		runDelayedTasks();
	}

	public final PhysicWorld getPhysic() {
		if (physicWorld == null) {
			physicWorld = new PhysicWorld();
		}
		return physicWorld;
	}

	public final AssetManager getAssets() {
		if (assets == null) {
			assets = AssetManager.create();
		}
		return assets;
	}

	public final AssetManager getUiAssets() {
		if (uiAssets == null) {
			uiAssets = UI.createAssets();
		}
		return uiAssets;
	}

	/**
	 * Needs game, so this only works once load has been called.
	 */
	public final void registerUi(UI ui) {
		ui.registerListeners(game.getSceneTarget().getComponent());
	}

	public final boolean isDebugRenderPhysic() {
		return debugRenderPhysic;
	}

	public final void setDebugRenderPhysic(boolean debugRenderPhysic) {
		this.debugRenderPhysic = debugRenderPhysic;
	}
	
	/**
	 * Logical update entry point. Order is physics-step, input, component
	 * update, update-end, removals, camera/pipeline resolution and only then culling.
	 */
	protected final void update(long elapsedMillis, IInput input) {
		// A reload is honored only while loaded. Render also stays skipped for as long as the flag
		// is set.
		if (isLoaded() && reloadRequested) {
			reloadRequested = false;
			doReload();
		}
		// Nothing to update while not loaded.
		if (!isLoaded()) {
			return;
		}
		
		initObjects();
		startObjects();
		// Init and start may enqueue work that runs before the frame.
		runDelayedTasks();

		GameObject rootObject = sceneGraph;
		// The active camera is found again by the input walk each frame.
		cameraObject = null;
		// A zero elapsed time gives an input-only frame. Physics, update, updateEnd, removals,
		// synchronize and culling are skipped, but the camera and UI are still resolved.
		boolean update = elapsedMillis != 0;
		if (update && physicWorld != null) {
			stepCount = 0;
			physicWorld.setStepListener(stepListener);
			physicWorld.update(elapsedMillis);
			if (stepCount > 0) {
				// Sync transforms from the physics world after at least one step.
				Trees.visitIgnoreRoot(rootObject, physicTransformVisitor);
			}
		}
		// Reuse the input visitor and only swap the live IInput reference.
		InputVisitor iv = inputVisitor;
		iv.input = input;
		Trees.visitIgnoreRoot(rootObject, iv);
		if (update) {
			UpdateVisitor uv = updateVisitor;
			uv.elapsed = elapsedMillis;
			Trees.visitIgnoreRoot(rootObject, uv);
			UpdateEndVisitor uev = updateEndVisitor;
			uev.elapsed = elapsedMillis;
			Trees.visitIgnoreRoot(rootObject, uev);

			// Removals are applied after both update walks, so objects removed during them finish
			// this frame's walks only as hidden, inactive nodes.
			for (int i = 0; i < removedObjects.size(); i++) {
				removeTree(removedObjects.get(i));
			}
			removedObjects.clear();

			sceneGraph.synchronize();
		}

		SceneView sceneView = game.getSceneView();
		boolean useCamera = game.isSandboxUseCamera();
		// This local copy shadows the field; the input walk above has just set that field.
		GameObject cameraObject = this.cameraObject;
		uiLayer = null;
		if (cameraObject != null && cameraObject.camera != null) {
			if (useCamera) {
				// Drive the scene modelview from the camera object's world transform.
				Transform cameraTransform = MemoryStack.useTransform();
				Mat4x4 modelview = sceneView.getModelview().getMatrix();
				cameraObject.getWorldTransform(cameraTransform);
				cameraTransform.getLookAtMatrix(modelview);
				MemoryStack.freeTransform(cameraTransform);
			}
			UiComponent ui = cameraObject.camera.uiLayer;
			if (ui != null) {
				ui.update(game.getSceneTarget(), sceneView, elapsedMillis);
				uiLayer = ui;
			}
		}
		View cameraViewRef = getCameraView();
		cameraViewRef.set(sceneView.getView());

		// A default pipeline is made only when the input walk found no PipelineComponent. It is
		// attached to the scene graph that is current at that moment.
		if (pipeline == null) {
			pipeline = new DefaultPipelineComponent();
			sceneGraph.addComponent(pipeline);
			pipeline.init(sceneGraph);
		}
		// Collect visible objects, optionally sort them, and pick the strongest lights for each.
		if (update) {
			SceneCuller collector = sceneCollector;
			// The frustum must be rebuilt from this frame's view before the visitor collects
			// entries against it.
			collector.view = sceneView.getView();
			collector.frustumCuller.getFrustum().update(collector.view);
			collector.clear();
			Trees.visitIgnoreRoot(sceneGraph, collector.collectVisitor);
			if (collector.cullingEnabled) {
				// Sorts in place, because the source and destination are the same array.
				collector.frustumCuller.sort(collector.pendingEntries, collector.pendingEntries, true);
			}
			ILightModel lightModel = pipeline.getLightModel();
			if (lightModel != null) {
				if (lightModel instanceof LightModel) {
					collector.renderOptions.setLightModel((LightModel) lightModel);
				}
				for (int i = 0; i < collector.pendingEntries.size(); i++) {
					SceneCuller.CullEntry entry = collector.pendingEntries.get(i);
					// If no oriented volume can be built, the entry's light list is not filled
					// here.
					IVolume volume = OrientedVolume.of(entry.getVolume(VolumeOptions.oriented(VolumeType.DEFAULT)), entry.worldMatrix);
					if (volume != null) {
						collector.lights.getLightsInVolume(entry.lights, volume);
						SceneCuller.LightIntensityComparator comparator = collector.lightComparator;
						Lights sceneLights = collector.lights;
						// Intensities depend on the entry's volume, so the map is rebuilt for each
						// entry. It is filled for every scene light, not only the lights inside
						// the volume.
						comparator.intensities.clear();
						for (int j = 0; j < sceneLights.getNumLights(); j++) {
							ILight light = sceneLights.getLight(j);
							comparator.intensities.put(light, lightModel.getLightIntensityAt(light, volume));
						}
						entry.lights.sort(comparator);
						// After sorting, this keeps at most getMaxNumLights lights for the entry.
						entry.lights.limitTo(lightModel.getMaxNumLights());
					}
				}
			}
		}

	}

	public final void delay(Runnable runnable) {
		delayedTasks.add(runnable);
	}

	/**
	 * A task that always queues itself again never lets this loop finish. If a task throws, the
	 * exception propagates and the remaining tasks stay queued.
	 */
	private final void runDelayedTasks() {
		// Delayed tasks may schedule more work, so the queue drains until empty.
		while (!delayedTasks.isEmpty()) {
			delayedTasks.remove(0).run();
		}
	}

	protected final void render(IGLApi api) {
		// Nothing is rendered before load and pipeline resolution, or while a reload is pending.
		if (!isLoaded() || pipeline == null || reloadRequested) {
			return;
		}
		IGL gl = api.getGL();
		AssetManager am = assets;
		// Pending asset loads run here, on the rendering thread.
		if (am != null) {
			if (am.textures.hasPendingLoading()) {
				am.textures.load(api);
			}
			if (am.shaders.hasPendingLoading()) {
				am.shaders.load(api);
			}
		}
		am = uiAssets;
		if (am != null) {
			if (am.textures.hasPendingLoading()) {
				am.textures.load(api);
			}
		}
		// The pipeline renders the scene through the delegate.
		Color4 color = pipeline.clearColor;
		gl.glClearColor(color.r, color.g, color.b, color.a);
		pipeline.render(api, game.getSceneView(), pipelineDelegate);
	}

	/**
	 * game must be set. With no sandbox, the source object is ignored and only the stack is
	 * printed.
	 */
	public final void log(GameObject source, Throwable throwable) {
		Game game = this.game;
		IGameSandbox sandbox = game.getSandbox();
		if (sandbox != null) {
			// The sandbox gets the error wrapped with its source object, if any.
			if (source != null) {
				throwable = new GameObjectException(throwable, source);
			}
			sandbox.onException(throwable);
		} else {
			Log.printStack(throwable);
		}
	}

	public final String getName() {
		return name;
	}

	public final GameObject getSceneGraph() {
		return sceneGraph;
	}

	public final Game getGame() {
		return game;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	public final UiComponent getUiComponent() {
		return uiLayer;
	}

	public final View getCameraView() {
		return cameraView;
	}

	/**
	 * Visitor for the physics debug pass. Only nodes with collision objects contribute draw calls.
	 */
	public static final class DebugDrawVisitor implements Predicate<GameObject> {
		public Renderer renderer;
		public RenderState renderState;
		private PhysicRenderer physicRenderer;

		DebugDrawVisitor() {
			renderState = new RenderState();
			physicRenderer = new PhysicRenderer(false, null);
		}

		@Override
		public final boolean test(GameObject object) {
			boolean active;
			// Only visibility is checked, so visible but inactive objects still draw their
			// collision shapes.
			if ((active = object.isVisible())) {
				if (object.collision != null) {
					CollisionObject collision = object.collision.getCollisionObject();
					if (collision != null) {
						physicRenderer.drawCollisionObjectDebug(renderer, collision, renderState, true, 1.0f, null, true);
					}
				}
			}
			return active;
		}
	}

	/**
	 * Post-update walk calling updateEnd on active, ready objects.
	 */
	static final class UpdateEndVisitor implements Predicate<GameObject> {

		long elapsed;

		@Override
		public final boolean test(GameObject object) {
			boolean active;
			if ((active = object.isVisible() && object.isActive()) && object.isReady()) {
				object.updateEnd(elapsed);
			}
			return active;
		}
	}

	/**
	 * Main per-frame logical update walk for active objects.
	 */
	static final class UpdateVisitor implements Predicate<GameObject> {

		long elapsed;

		@Override
		public final boolean test(GameObject object) {
			boolean active;
			if ((active = object.isVisible() && object.isActive()) && object.isReady()) {
				object.update(elapsed);
			}
			return active;
		}
	}

	/**
	 * Input walk. Also finds the active camera and, if none is set yet, a pipeline component.
	 */
	final class InputVisitor implements Predicate<GameObject> {

		IInput input;

		/**
		 * Same instance as GameScreen.this, kept as a field.
		 */
		private GameScreen owner = GameScreen.this;

		InputVisitor() {
		}

		@Override
		public final boolean test(GameObject object) {
			boolean active;
			if ((active = object.isVisible() && object.isActive()) && object.isReady()) {
				object.processInputs(input);
				GameObject cams = object;
				// Every ready camera found overwrites the last one, so the final camera in walk
				// order becomes the active camera.
				if (cams.camera != null) {
					owner.cameraObject = cams;
				}
				// The first PipelineComponent found in walk order is kept until unload.
				if (owner.pipeline == null) {
					owner.pipeline = object.getComponent(PipelineComponent.class);
				}
			}
			return active;
		}
	}

	/**
	 * Copies physics transforms to active objects after the world has stepped.
	 */
	static final class PhysicTransformVisitor implements Predicate<GameObject> {

		@Override
		public final boolean test(GameObject object) {
			boolean active;
			if ((active = object.isVisible() && object.isActive()) && object.isReady()) {
				object.updatePhysicTransform();
			}
			return active;
		}
	}

	/**
	 * Physics step callback: step notification before each step, sensor update after it.
	 */
	final class StepListener implements IStepListener {

		private GameScreen owner = GameScreen.this;
		// Reused allocation for pre-step notification through the hierarchy.
		private final StepVisitor stepVisitor;
		// Reused allocation for post-step sensor processing.
		private final PhysicSensorVisitor sensorVisitor;

		StepListener() {
			stepVisitor = new StepVisitor();
			sensorVisitor = new PhysicSensorVisitor();
		}

		@Override
		public final void onPreStep(long elapsed) {
			// Counted before the step visitor runs, so update knows whether to copy transforms
			// back.
			owner.stepCount++;
			stepVisitor.elapsed = elapsed;
			Trees.visitIgnoreRoot(owner.sceneGraph, stepVisitor);
		}

		@Override
		public final void onPostStep() {
			Trees.visitIgnoreRoot(owner.sceneGraph, sensorVisitor);
		}
	}

	/**
	 * Updates the physics sensors of active objects after a step.
	 */
	static final class PhysicSensorVisitor implements Predicate<GameObject> {

		@Override
		public final boolean test(GameObject object) {
			boolean active;
			if ((active = object.isVisible() && object.isActive()) && object.isReady()) {
				object.updatePhysicSensor();
			}
			return active;
		}
	}

	/**
	 * Dispatches updateStep to active objects while the physic world is stepping.
	 */
	static final class StepVisitor implements Predicate<GameObject> {

		long elapsed;

		@Override
		public final boolean test(GameObject object) {
			boolean active;
			if ((active = object.isVisible() && object.isActive()) && object.isReady()) {
				object.updateStep(elapsed);
			}
			return active;
		}
	}
}
