/*
 * Loads an animated character model in the background, removes its own motions, and retargets a
 * motion read from a separate file onto the model's skeleton through a joint-name mapping.
 * getAsyncModel builds an AsyncModel whose task picks a motion stream that differs from the
 * previous one. The task then loads the motion and the model, strips the model's motions, calls
 * doRetarget and selects the resulting animation. Each frame, renderTutorial polls asyncModel to
 * enable and fill the slider and combo box, and renderUi rewrites the labels. In processInput, N
 * releases the current model and starts a new load, but only while no load is running.
 */
package com.ixledex.tutorial.animation;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.font.Anchor;
import com.ixledex.io.Stream;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Log;
import com.ixledex.model.AnimationContext;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.RenderMode;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.scene.SceneView;
import com.ixledex.threading.Task;
import com.ixledex.threading.WorkerDispatcher;
import com.ixledex.tutorial.Tutorial;
import com.ixledex.tutorial.TutorialSelector;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.util.Array;
import com.ixledex.visibility.Frustum;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;

@Tutorial("Anim - Skeleton animation retarget")
public class AnimationRetargetTutorial extends AbstractAnimationTutorial {

	/**
	 * Built-in motion resources; chooseAMotion picks from these unless the motion library
	 * directory exists on disk.
	 */
	private static final Array<String> MOTIONS;

	static {
		MOTIONS = Array.of("/motions/36_07.bvh", "/motions/89_01.bvh", "/motions/60_08.bvh", "/motions/124_03.bvh");
	}

	/**
	 * Written by the loading task and read by renderUi on the render side, hence volatile; set to
	 * null when loading finishes, and shown only while asyncModel.isLoading().
	 */
	private volatile String builderStep = "";
	/**
	 * Stream of the motion used by the previous load, compared with equals so that two loads in a
	 * row do not retarget the same motion.
	 */
	private Stream lastMotion;

	private Panel uiPanel;
	private Slider slider;
	private CheckBox opti;
	private ComboBox<Animation> animList;
	private Label botLeft, topLeft, topRight;
	/**
	 * Only takes effect through syncRenderSkeleton, which copies it into the render mode bits;
	 * call that after each change.
	 */
	private boolean renderSkeleton;

	/**
	 * Dump and Retarget test
	 */
	public AnimationRetargetTutorial(TutorialSelector scene) throws IOException {
		super(scene);
	}

	@Override
	protected void loadTutorial() throws IOException {
		super.loadTutorial();

		// Must come before syncRenderSkeleton below, because setting the mode afterwards would
		// overwrite the skeleton bits it ORs in.
		renderOptions.setRenderMode(8);

		slider = new Slider();
		slider.setMaxValue(1000);
		slider.setEnabled(false);
		slider.setLocationAnchor(Anchor.BotCenter);
		slider.setLocationRefAnchor(Anchor.BotCenter);
		// Maps the slider position to an animation time. Calling asyncModel.get() here relies on
		// the slider staying disabled until renderTutorial sees a non-null model.
		slider.addChangeListener(e -> {
			Model model = asyncModel.get();
			AnimationContext context = model.getAnimationContext();
			Animation animation = context.getAnimation();
			float percent = slider.getPercent();
			context.setAnimationTime(animation.getTime(percent));
		});

		opti = new CheckBox(new Label("Use mem optimizer"));
		opti.setEnabled(false);
		opti.setSelected(true);
		opti.setLocation(5, 0);
		opti.setLocationRefAnchor(Anchor.BotRight);
		// Placed 5 units from the slider's bottom-right corner, not from the panel.
		opti.setLocationRef2(slider);
		opti.setAutoPack(true);

		botLeft = new Label();
		botLeft.setLocation(5, 5);
		botLeft.setLocationAnchor(Anchor.BotLeft);
		botLeft.setLocationRefAnchor(Anchor.BotLeft);
		botLeft.setAutoPack(true);

		topLeft = new Label();
		topLeft.setLocation(5, -5);
		topLeft.setLocationAnchor(Anchor.TopLeft);
		topLeft.setLocationRefAnchor(Anchor.TopLeft);
		topLeft.setAutoPack(true);

		topRight = new Label();
		topRight.setLocation(-5, -5);
		topRight.setLocationAnchor(Anchor.TopRight);
		topRight.setLocationRefAnchor(Anchor.TopRight);
		topRight.setAutoPack(true);

		animList = new ComboBox<>();
		animList.setLocation(0, 2);
		animList.setLocationAnchor(Anchor.BotCenter);
		animList.setLocationRefAnchor(Anchor.TopCenter);
		// Sits just above the slider: its bottom centre is anchored 2 units over the slider's top
		// centre.
		animList.setLocationRef2(slider);
		animList.addChangeListener(e -> {
			Animation animation = animList.getSelectedElement();
			Model model = asyncModel.get();
			model.getAnimationContext().setAnimation(animation);
		});

		// Holds all widgets; renderUi sizes it to the viewport and installs it as the UI contents
		// every frame.
		uiPanel = new Panel();
		uiPanel.add(slider);
		uiPanel.add(opti);
		uiPanel.add(botLeft);
		uiPanel.add(topLeft);
		uiPanel.add(topRight);
		uiPanel.add(animList);

		this.renderSkeleton = true;
		syncRenderSkeleton();
	}

	@Override
	protected AsyncModel getAsyncModel() {
		String modelPath = null;
		// modelId is 0, so neither case below matches, modelPath stays null and the bundled
		// resource path is used.
		int modelId = 0;
		switch (modelId) {
		case 1: modelPath = "../../Assets/library/models/free/medieval/villager_free.dae"; break;
		case 2: modelPath = "../../Assets/library/models/characters/hammer_warrior1027/berserkerlow.fbx"; break;
		default: break;
		}
		// Falls back to the bundled resource whenever the chosen file is not on disk.
		if (modelPath == null || !Files.exists(Paths.get(modelPath))) {
			modelPath = "/mixamo/FREE__jazz_dancing_1_low.dae";
		}

		ModelReaderSettings settingsModel = new ModelReaderSettings();
		settingsModel.lighting = LightingMode.Default;
		settingsModel.animated = true;
		settingsModel.stream = new Stream(modelPath);

		// The task body runs the whole load-and-retarget sequence and returns the retargeted model
		// as its result, updating builderStep before each stage.
		AsyncModel asyncModel = new AsyncModel(assets, settingsModel.stream.getName(), new Task(task -> {
			builderStep = "Loading " + settingsModel.stream.getName();

			// Creates the shared internal worker on first use only, so later loads reuse the same
			// dispatcher.
			if (IxleDex.get().getInternalWorker() == null) {
				IxleDex.get().setInternalWorker(new WorkerDispatcher(4));
			}

			ModelReaderSettings settingsMotion = new ModelReaderSettings();
			// On the first load lastMotion is null and any pick is accepted. Later loads redraw
			// until the stream differs from the last one.
			do {
				settingsMotion.stream = AnimationRetargetTutorial.chooseAMotion();
			} while (lastMotion != null && settingsMotion.stream.equals(lastMotion));
			lastMotion = settingsMotion.stream;

			builderStep = "Load motion: " + lastMotion.getName();
			// The motion file is loaded as a model of its own; only its skeleton motion and
			// animation are used, via getMotion in doRetarget.
			Model motion = assets.loadModelSync(settingsMotion);

			builderStep = "Load model: " + settingsModel.stream.getName();
			Model model = IxleDex.get().read(assets, settingsModel);

			// Each pass removes motion 0. The loop ends only because removeAnimations takes that
			// motion out of the skeleton, so the count drops every time.
			while (model.skeleton.getNumMotions() > 0) {
				Utils.removeAnimations(model, model.skeleton.getMotion(0));
			}

			builderStep = "Retarget " + settingsMotion.stream.getName() + " for mia skeleton";
			// Timing covers the retarget step alone, not the file loads above.
			long start = scene.getTimer().getTimeMillis();
			switch (modelId) {
			case 1: doRetarget(model, motion, RetargetMapping.getVillagerToCmu(), RetargetMapping.getVillagerKeepBindPose()); break;
			case 2: doRetarget(model, motion, RetargetMapping.getBerserkerToCmu(), RetargetMapping.getBerserkerKeepBindPose()); break;
			default: doRetarget(model, motion, RetargetMapping.getMiaToCmu(), RetargetMapping.getMiaKeepBindPose()); break;
			}
			long end = scene.getTimer().getTimeMillis();
			Log.println("Motion loaded in " + (end - start) + " ms");

			// Selects the animation at the last index; with 3 animations, index 2 becomes current.
			model.getAnimationContext().setAnimation(model.getAnimation(model.getNumAnimations() - 1));
			builderStep = null;
			return model;
		}));

		// use() is paired with asyncModel.release() in processInput, which is called before a new
		// model is built.
		asyncModel.use();
		assets.models.add(settingsModel, asyncModel);
		return asyncModel;
	}

	/**
	 * Logs both skeletons as name#parent lists so the mapping can be checked against the real
	 * joint names. It then retargets motion 0 of the motion model onto the model's skeleton, with
	 * the first frame ignored and the last joint not reoriented.
	 */
	private static final void doRetarget(Model model, Model motion, HashMap<String, String> modelToMotionName, HashSet<String> keepJointBindPose) {
		Log.print("Model joints: ");
		for (Joint joint : model.skeleton.getBindPose().joints) {
			Log.print(joint.getName() + "#" + joint.getParent() + ", ");
		}
		Log.println("");

		Log.print("Motion joints: ");
		for (Joint joint : motion.skeleton.getBindPose().joints) {
			Log.print(joint.getName() + "#" + joint.getParent() + ", ");
		}
		Log.println("");

		boolean ignoreFirstFrame = true;
		boolean reorientLastJoint = false;
		model.skeleton.retarget(model, getMotion(motion, 0), motion.skeleton.getBindPose(), modelToMotionName, keepJointBindPose, ignoreFirstFrame, reorientLastJoint, true, null);
	}

	/**
	 * Pairs the joint motion at index with the first animation Utils finds for it; the motion
	 * model must have at least one such animation.
	 */
	private static final Motion getMotion(Model model, int index) {
		JointMotion jointMotion = model.skeleton.getMotion(index);
		Array<Animation> animations = Utils.getAnimations(model, jointMotion);
		return new Motion(animations.get(0), jointMotion);
	}

	/**
	 * Starts from a fallback in MOTIONS, e.g. with 4 entries and random 0.6: 0.6*4 = 2.4, cast to
	 * 2, giving the third path.
	 */
	private static Stream chooseAMotion() {
		int numAnims = MOTIONS.size();
		// random*n spans 0..n-1, so each entry comes up equally often.
		String motionPath = MOTIONS.get((int) (Math.random() * numAnims) % numAnims);

		// Pick a random CMU motion instead when the library is present
		String rootDir = "../../Assets/library/motions/mocap.cs.cmu.edu/mb/";
		if (Files.exists(Paths.get(rootDir))) {
			// Picks twice: first a random subdirectory, then a random file inside it, each chosen
			// uniformly.
			File[] dirs = new File(rootDir).listFiles(pathname -> pathname.isDirectory());
			File motionDir = dirs[(int) (Math.random() * dirs.length) % dirs.length];

			File[] motions = motionDir.listFiles(pathname -> pathname.isFile());
			File motion = motions[(int) (Math.random() * motions.length) % motions.length];

			motionPath = motion.getAbsolutePath();
		}

		return new Stream(motionPath);
	}

	@Override
	protected void renderTutorial(IGLApi glApi, View view, Frustum frustum) {
		super.renderTutorial(glApi, view, frustum);

		// UI is drawn after the base render so it lies over the scene.
		renderUi(glApi, scene.getSceneView());

		Model model = asyncModel.get();
		if (model != null) {
			AnimationContext context = model.getAnimationContext();
			float contextTime = (float) context.getAnimationContextTime();
			Animation animation = context.getAnimation();

			// Update the UI
			slider.setEnabled(true);
			// Drives the slider from the animation's progression at the current context time.
			slider.setPercent(animation.getProgression(contextTime));
			// The enabled flag marks the list as filled. The else branch disables and clears it
			// while no model is loaded, so the next model refills it once.
			if (!animList.isEnabled()) {
				animList.setElements(Utils.getAnimations(model));
				animList.setEnabled(true);
			}

			animList.setSelectedElement(animation);
		} else {
			slider.setEnabled(false);
			animList.setEnabled(false);
			animList.setElements((Animation[]) null);
		}

		// The memory optimizer option can be used only when no load is running.
		opti.setEnabled(!asyncModel.isLoading());
	}

	/**
	 * Rebuilds all three label texts every frame; the top-right label shows builderStep only while
	 * a load is running.
	 */
	protected void renderUi(IGLApi glApi, SceneView sceneView) {
		UI ui = scene.getUi();
		Viewport viewport = sceneView.getViewport();
		Runtime runtime = Runtime.getRuntime();
		BatchProfile profile = BatchProfile.get();

		// Stats
		String botLeft = ""
				+ "FPS=" + TutorialSelector.percent(scene.getTimer().getFPS())
				+ "\nVmMem=" + TutorialSelector.mo(runtime.totalMemory() - runtime.freeMemory()) + "/" + TutorialSelector.mo(runtime.totalMemory()) + "/" + TutorialSelector.mo(runtime.maxMemory())
				+ "\nModelMem=" + TutorialSelector.percent(memUsage) + "ko"
				+ "\nGeometry=" + profile.getPrevNumBatches() + "/" + profile.getPrevNumIndices() + "/" + profile.getPrevNumVertices()
				+ "\n"
				;
		this.botLeft.setText(botLeft);

		String topLeft = ""
				+ "F11: Fullscreen"
				+ "\nM: Render mode"
				+ "\nS: Show skeleton" + TutorialSelector.b(renderSkeleton)
				+ "\nB: Volume" + TutorialSelector.b(renderOptions.isDrawBoundingVolume())
				+ "\nT: Volume type (" + TutorialSelector.bv(renderOptions) + ")"
				+ "\nN: > Retarget random animation <"
				+ "\n"
				;
		this.topLeft.setText(topLeft);

		String topRight;
		if (asyncModel.isLoading()) {
			topRight = "Please wait for:\n" + builderStep;
		} else {
			topRight = "Motions are property of:"
					+ "\nCarnegie Mellon University"
					+ "\nmocap.cs.cmu.edu"
					+ "\nModel is property of:"
					+ "\nwww.mixamo.com"
					;
		}
		this.topRight.setText(topRight);

		// Slider width follows half the viewport width, e.g. 640 for a 1280-wide viewport.
		slider.setSize((int) (viewport.width * 0.5f), -1);
		// Forcing the panel to the viewport size makes the widget anchors resolve against the
		// window edges.
		uiPanel.forceSize(viewport.width, viewport.height);
		ui.setContents(uiPanel);
		ui.update(glApi.getSceneTarget(), viewport, 0);
		ui.render(glApi, viewport);
	}

	@Override
	protected void processInput(IGLApi glApi, IInput input) {
		// Clicks and keys over the UI widgets are not passed on to the camera or to the shortcuts below.
		// The camera reads the mouse itself in its update, so it is inactive while a widget is under the pointer or held.
		((VolumeManipulator) getCameraController()).setActive(!(slider.isMouseOverOrDown() || animList.isMouseOverOrDown() || opti.isMouseOverOrDown()));
		// Uses isMouseOver rather than isMouseOverOrDown, so a drag that leaves a widget still
		// reaches the shortcuts while the camera stays off.
		if (slider.isMouseOver() || animList.isMouseOver() || opti.isMouseOver()) {
			return;
		}

		super.processInput(glApi, input);

		// R: restart animations
		if (input.isKeyClicked(82) > 0) {
			Model model = asyncModel.get();
			if (model != null) {
				model.restartAnimations();
			}
		}
		// N: retarget another motion
		if (input.isKeyClicked(78) > 0) {
			// Starting a new load while one is running is ignored. Otherwise the old model is
			// released and unloaded before getAsyncModel starts the next one.
			if (!asyncModel.isLoading()) {
				asyncModel.release();
				unload(glApi);
				asyncModel = getAsyncModel();
			}
		}

		// S: toggle skeleton
		if (input.isKeyClicked(83) > 0) {
			renderSkeleton = !renderSkeleton;
			syncRenderSkeleton();
		}
		// M: switch render mode
		if (input.isKeyClicked(77) > 0) {
			int curRenderMode = renderOptions.getRenderMode();
			int renderMode;
			// Toggles the mode: if all SolidOutlined bits are set, it switches to Transparent,
			// otherwise to SolidOutlined. The new mode drops every other bit, including the
			// skeleton flags, so syncRenderSkeleton restores them.
			if ((curRenderMode & RenderMode.SolidOutlined.mode) == RenderMode.SolidOutlined.mode) {
				renderMode = RenderMode.Transparent.mode;
			} else {
				renderMode = RenderMode.SolidOutlined.mode;
			}
			renderOptions.setRenderMode(renderMode);
			syncRenderSkeleton();
		}
	}

	/**
	 * ORs in or clears only the skeleton flag mask and leaves the other mode bits alone; it also
	 * turns the world axis on at each call.
	 */
	private final void syncRenderSkeleton() {
		renderOptions.setDrawWorldAxis(true);
		// Skeleton render flags
		int boneOpts = 40960;
		if (renderSkeleton) {
			renderOptions.setRenderMode(renderOptions.getRenderMode() | boneOpts);
		} else {
			renderOptions.setRenderMode(renderOptions.getRenderMode() & (~boneOpts));
		}
	}
}
