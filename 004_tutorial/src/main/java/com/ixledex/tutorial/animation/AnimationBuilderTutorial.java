/*
 * Builds animated character files once on a background worker, then loads them one character at a
 * time for display. A single shared builder task reads four animated DAE files and renames every
 * skeleton joint to the BipedJoint names through a joint map for each character. It then names
 * each model and its animation, and writes each animation as an LZMA-compressed .jaf motion and
 * each model as a .jmf, all into the system temp directory. getAsyncModel makes a loader task for
 * the next character that depends on the builder task, so reading those files waits until they
 * have been written. While either task runs, builderStep holds a progress message that renderUi
 * shows in the top-right corner; keyboard input toggles skeleton drawing and swaps to the next
 * character.
 */
package com.ixledex.tutorial.animation;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.camera.View;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.io.Stream;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.math.Size;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.RenderMode;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.WriterSettings;
import com.ixledex.model.writer.bonzai.JafWriter;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.SceneView;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.tutorial.Tutorial;
import com.ixledex.tutorial.TutorialSelector;
import com.ixledex.visibility.Frustum;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Using Mixamo.com to collect free skeleton animations and models.
 */
@Tutorial("Anim - Skeleton animation builder")
public class AnimationBuilderTutorial extends AbstractAnimationTutorial{

	/**
	 * Static, so every instance shares it: the first getBuilder call creates and queues the task,
	 * and later loaders depend on that same task instead of starting another build.
	 */
	private static Task<Boolean> builderTask;
	/**
	 * Output directory for the written .jmf and .jaf files and also the directory getAsyncModel
	 * reads them back from; writer and reader only find the same files because both use this one
	 * value.
	 */
	private static final String buildDir = System.getProperty("java.io.tmpdir");
	/**
	 * Written by the builder and loader tasks on worker threads and read by renderUi on the render
	 * thread, hence volatile; null means no step is pending, and the UI then shows the credit text
	 * instead.
	 */
	private volatile String builderStep;
	/**
	 * Index of the next character to load, kept in 0 to 2 by the wrap in getAsyncModel.
	 */
	private int lastModel;
	/**
	 * Flipped by the S key and copied into the render mode bit by syncRenderSkeleton.
	 */
	private boolean renderSkeleton;

	public AnimationBuilderTutorial(TutorialSelector scene) throws IOException{
		super(scene);
	}

	@Override
	protected void loadTutorial() throws IOException{
		super.loadTutorial();
		// Applies the starting false value, so the skeleton bit begins cleared whatever render
		// mode the parent load left set.
		syncRenderSkeleton();
	}

	/**
	 * Loads the Mixamo models and motions, maps their skeleton joints 
	 * to standard Bonzai Biped naming and saves these to be used by the tutorial.
	 * 
	 * @return once these files are saved to disk.
	 */
	private final Task<Boolean> getBuilder(){
		// Lazy creation: only the first caller builds and queues the task, and every later call
		// returns that same instance, whether or not it has finished.
		if(builderTask==null){
			// The body runs on a worker and returns TRUE only after all four models are loaded,
			// renamed and written; an IOException or a mapping IllegalArgumentException from any
			// step stops the steps after it.
			builderTask = new Task<Boolean>(task -> {
				// Load our Mixamo from archive and map the joints to standard Bonzai Biped naming
				Log.println("Builder dir: " + buildDir);
				// Mixamo models
				Model vincentInjured = loadModelAndAnim("/mixamo/FREE__injured_walk_1_low.dae", getVincentJoints());
				// Each source file is paired with its own character's joint map; both vincent
				// files use getVincentJoints because they share one skeleton naming.
				Model vincentUppercutJab = loadModelAndAnim("/mixamo/FREE__uppercut_jab_1_low.dae", getVincentJoints());
				Model miaJazzDancing = loadModelAndAnim("/mixamo/FREE__jazz_dancing_1_low.dae", getMiaJoints());
				Model justinJoyfullJump = loadModelAndAnim("/mixamo/FREE__joyful_jump_1_low.dae", getJustinJoints());
				// Collect and assign IDs
				setID(vincentInjured, "vincent", "injured-walk");
				// setID must run before build, because build takes the .jaf names from the
				// animation names and the .jmf name from model.name; these must match the streams
				// listed in getAsyncModel, e.g. "uppercut-jab" becomes uppercut-jab.jaf in
				// buildDir.
				setID(vincentUppercutJab, "vincent", "uppercut-jab");
				setID(miaJazzDancing, "mia", "jazz-dancing");
				setID(justinJoyfullJump, "justin", "joyfull-jump");
				// Extract and save motions and models
				build(vincentInjured, buildDir);
				// Each call writes one .jmf plus one .jaf per extractable animation; both vincent
				// models are named "vincent", so their two calls target the same vincent.jmf path.
				build(vincentUppercutJab, buildDir);
				build(miaJazzDancing, buildDir);
				build(justinJoyfullJump, buildDir);
				return Boolean.TRUE;
			});
			// Queuing sits inside the null check, so the build is queued once even though
			// getAsyncModel calls getBuilder on every model switch.
			IWorker worker = IxleDex.get().requestWorker();
			worker.queue(builderTask);
		}
		return builderTask;
	}

	/**
	 * Loads the Mixamo model and motion, and maps joint naming to Bonzai Biped.
	 * 
	 * @param path of the file to read
	 * @param jointMapping from Mixamo joint name to Bonzai Biped joint naming
	 * @return Model loaded and mapped in current thread
	 * @throws IOException Error reading the file
	 */
	private Model loadModelAndAnim(String path, HashMap<String, String> jointMapping) throws IOException{
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(path);
		settings.lighting = LightingMode.Default;
		// Requests animation data along with the mesh; setID and build index into the animations
		// this produces.
		settings.animated = true;
		settings.options.setReaderDaeNormals(false);
		// Progress text for the top-right UI block, taken from the stream name.
		builderStep = "Loading " + settings.stream.getName();
		AssetManager assets = Utils.simpleAssets();
		// Loads synchronously on the calling thread, which is the builder worker, so this returns
		// only once the model is in memory.
		Model model = assets.loadModelSync(settings);
		// Map the joints to standard naming
		mapJoints(model, jointMapping);
		return model;
	}

	/**
	 * Set model and motion ID before saving them separately.
	 * 
	 * @param model to set ID
	 * @param modelName new name of model
	 * @param animName new name of animation
	 */
	private void setID(Model model, String modelName, String animName){
		model.name = modelName;
		// Only animation index 1 is renamed; it is the index whose name becomes the .jaf file name
		// that getAsyncModel expects, and the index the loader later makes active.
		model.getAnimation(1).name = animName;
	}

	/**
	 * Save the model and motions to file.
	 * 
	 * @param model to be saved as jmf file
	 * @param buildDir directory to store the built files
	 * @throws IOException Error saving the file
	 */
	private void build(Model model, String buildDir) throws IOException{
		// Shown by renderUi until the next step message replaces it.
		builderStep = "Building " + model.name;
		// Save the model as two files. The model and separate motions
		boolean separateInJmf = false;
		if(!separateInJmf){
			// Extract each animation from model as a motion
			int numAnimations = model.getNumAnimations();
			// Walks animations from the last index down to 0; each is converted independently, so
			// the order only decides which file is written first.
			for(int i=numAnimations-1; i>=0; --i){
				Animation animation = model.getAnimation(i);
				Motion motion = Utils.extractMotion(model, animation);
				// A null result is skipped, so that animation gets no .jaf file and nothing else
				// is written for it.
				if(motion!=null){
					WriterSettings settings = new WriterSettings();
					// The file name comes from the animation name set by setID, e.g.
					// "jazz-dancing" gives <tmpdir>/jazz-dancing.jaf.
					settings.stream = new Stream(new File(buildDir, motion.animation.name + ".jaf").getAbsolutePath());
					settings.lzmaCompression = true;
					new JafWriter().write(motion, settings);
				}
			}
		}
		ModelWriterSettings settings = new ModelWriterSettings();
		// Same naming rule for the model: model.name "mia" gives mia.jmf, the file getAsyncModel
		// reads back for that character.
		settings.stream = new Stream(new File(buildDir, model.name + ".jmf").getAbsolutePath());
		settings.compressed = true;
		settings.lzmaCompression = true;
		// Save the model material maps at 1024x1024
		settings.setTextureWriterOptions("tex", true, false, true,
			new Size(1024, 1024), true, true, new Map.MapType[0], null, false);
		// Include motions in the same model file, or store them separately
		settings.motionsDir = separateInJmf ? new Stream(buildDir) : null;
		// Written after the motion files, so when this returns every output of this model is on
		// disk.
		new JmfWriter().write(model, settings);
	}

	@Override
	protected AsyncModel getAsyncModel(){
		String modelName;
		// Chooses by the current index and then advances it: calls with lastModel 0, 1 and 2 load
		// vincent, mia and justin; the third call moves it to 3, which wraps to 0, so the fourth
		// call loads vincent again; any other value also falls to vincent.
		switch(lastModel){
		case 1:
			modelName = "mia";
			break;
		case 2:
			modelName = "justin";
			break;

		default:
			modelName = "vincent";
			break;
		}
		lastModel++;
		if(lastModel>2){
			lastModel = 0;
		}
		// All four motion files are attached to whichever character is chosen; these names must
		// match the animation names given by setID, since build writes the files under those
		// names.
		Stream[] motions = {new Stream(buildDir, "injured-walk.jaf"),
			new Stream(buildDir, "jazz-dancing.jaf"), new Stream(buildDir, "joyfull-jump.jaf"),
			new Stream(buildDir, "uppercut-jab.jaf")};
		// Load the built jmf with the built motions
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.lighting = LightingMode.Default;
		settings.stream = new Stream(new File(buildDir, modelName + ".jmf").getAbsolutePath());
		// Hands the separately written motions to the reader so they are loaded together with the
		// model.
		settings.animationAdditional = motions;
		// The loader body runs on a worker once its dependency is done; it reads through the
		// tutorial's asset manager and keeps the progress text current while reading.
		AsyncModel asyncModel = new AsyncModel(assets, modelName, new Task<Model>(task -> {
			builderStep = "Loading " + settings.stream.getName();
			Model model = IxleDex.get().read(assets, settings);
			// Makes animation 1 active, the same index setID named during the build.
			model.getAnimationContext().setAnimation(model.getAnimation(1));
			// Clearing the step makes renderUi switch back to the credit text.
			builderStep = null;
			return model;
		}));
		// Queue the builder as a dependency
		asyncModel.getLoaderTask().addDependency(getBuilder());
		// Paired with the release() that processInput calls when the N key replaces this model.
		asyncModel.use();
		// Track the asyncModels
		assets.models.add(settings, asyncModel);
		return asyncModel;
	}

	@Override
	protected void renderTutorial(IGLApi glApi, View view,
		Frustum frustum){
		// Scene first, then the 2D text drawn over it.
		super.renderTutorial(glApi, view, frustum);
		this.renderUi(glApi, this.scene.getSceneView());
	}

	protected void renderUi(IGLApi glApi, SceneView sceneView){
		// Get render font
		IFont font = this.scene.getFont();
		// Returning before beginOrtho keeps the begin and end ortho calls paired when no font is
		// available yet.
		if(font==null){
			return;
		}
		IComponent c = glApi.getSceneTarget().getComponent();
		int width = c.getSize().width;
		int height = c.getSize().height;
		Runtime rt = Runtime.getRuntime();
		glApi.getGL();
		// Everything up to endOrtho draws in a 2D projection over the viewport; text positions
		// below are computed from the component width and height.
		ViewHelper.beginOrtho(glApi, sceneView.getViewport());
		Vec3 pos = new Vec3();
		BatchProfile profile = BatchProfile.get();
		String botLeft = "";
		// Heap line reads used/total/max, with used taken as totalMemory minus freeMemory.
		botLeft += "VmMem=" + TutorialSelector.mo(rt.totalMemory() - rt.freeMemory()) + "/"
			+ TutorialSelector.mo(rt.totalMemory()) + "/"
			+ TutorialSelector.mo(rt.maxMemory()) + "\n";
		botLeft += "Models=" + TutorialSelector.percent(this.memUsage) + "ko\n";
		// Batch, index and vertex counts that the batch profile reports through its previous-frame
		// getters.
		botLeft += "Geometry=" + profile.getPrevNumBatches()
			+ "/" + profile.getPrevNumIndices()
			+ "/" + profile.getPrevNumVertices() + "\n";
		botLeft += "FPS=" + TutorialSelector.percent(this.scene.getTimer().getFPS()) + "\n";
		// Anchored at its bottom-left corner, 10 units in from the left and bottom edges.
		font.render(glApi, new FontPacket(botLeft, Anchor.BotLeft,
			TextAlign.OnLine, pos.set(10, 10, 0)), false);
		String topLeft = "";
		topLeft += "F11: Fullscreen\n";
		topLeft += "D: Render mode" + this.rm() + "\n";
		topLeft += "B: Volume" + TutorialSelector.b(this.renderOptions.isDrawBoundingVolume()) + "\n";
		topLeft += "T: Volume type (" + TutorialSelector.bv(this.renderOptions) + ")\n";
		topLeft += "N: > Load random model <\n";
		topLeft += "+: Next anim\n";
		topLeft += "-: Previous anim\n";
		// Placed 10 units below the top edge, at height - 10, on the left side.
		font.render(glApi, new FontPacket(topLeft, Anchor.TopLeft,
			TextAlign.OnLine, pos.set(10, height - 10, 0)), false);
		String topRight;
		// Progress text while a build or load step is running, otherwise the credit line.
		if(this.builderStep!=null){
			topRight = "Please wait for:\n" + this.builderStep;
		}else{
			topRight = "Model and motions are property of:\nwww.mixamo.com";
		}
		// Anchored top-right at width - 10, height - 10, mirroring the top-left block.
		font.render(glApi, new FontPacket(topRight, Anchor.TopRight,
			TextAlign.OnLine, pos.set(width - 10, height - 10, 0)), false);
		ViewHelper.endOrtho(glApi);
	}

	protected final String rm(){
		RenderMode[] renderModes = RenderMode.values();
		// renderModeID is treated as 1-based: ID 1 selects the first RenderMode constant, and an
		// ID of 0 or above the number of constants would index outside the array.
		RenderMode renderMode = renderModes[this.renderModeID - 1];
		return " (" + renderMode + ")";
	}

	@Override
	protected void processInput(IGLApi glApi, IInput input){
		super.processInput(glApi, input);
		// isKeyClicked returns a count, and any positive value toggles exactly once, so two clicks
		// counted in the same frame still flip the flag only once.
		if(input.isKeyClicked(KeyEvent.VK_S) > 0){
			this.renderSkeleton = !this.renderSkeleton;
			this.syncRenderSkeleton();
		}
		// Switching is refused while the current model is still loading, so an unfinished loader
		// is not replaced.
		if(input.isKeyClicked(KeyEvent.VK_N) > 0 && !this.asyncModel.isLoading()){
			// Order matters: release the current model, unload through the GL API, then ask
			// getAsyncModel for the next character in the cycle.
			this.asyncModel.release();
			this.unload(glApi);
			this.asyncModel = this.getAsyncModel();
		}
	}

	private final void syncRenderSkeleton(){
		// 0x2000 is the skeleton render mode flag
		if(this.renderSkeleton){
			this.renderOptions.setRenderMode(this.renderOptions.getRenderMode() | 0x2000);
		}else{
			this.renderOptions.setRenderMode(this.renderOptions.getRenderMode() & ~0x2000);
		}
	}

	/**
	 * Standard Bonzai Biped skeleton joint naming.
	 */
	public static enum BipedJoint{
		/**
		 * The constant names, through name(), are the joint names written into every built file;
		 * renaming a constant changes those output names, while reordering constants does not
		 * affect them.
		 */
		hips,
		spine,
		spine1,
		spine2,
		neck,
		neck1,
		head,
		headNut,
		lClavicle,
		lUpperArm,
		lForeArm,
		lHand,
		lFinger0,
		lFinger01,
		lFinger02,
		lFinger0Nub,
		lFinger1,
		lFinger11,
		lFinger12,
		lFinger1Nub,
		lFinger2,
		lFinger21,
		lFinger22,
		lFinger2Nub,
		lFinger3,
		lFinger31,
		lFinger32,
		lFinger3Nub,
		lFinger4,
		lFinger41,
		lFinger42,
		lFinger4Nub,
		rClavicle,
		rUpperArm,
		rForeArm,
		rHand,
		rFinger0,
		rFinger01,
		rFinger02,
		rFinger0Nub,
		rFinger1,
		rFinger11,
		rFinger12,
		rFinger1Nub,
		rFinger2,
		rFinger21,
		rFinger22,
		rFinger2Nub,
		rFinger3,
		rFinger31,
		rFinger32,
		rFinger3Nub,
		rFinger4,
		rFinger41,
		rFinger42,
		rFinger4Nub,
		lThigh,
		lCalf,
		lFoot,
		lToe0,
		lToe1,
		rThigh,
		rCalf,
		rFoot,
		rToe0,
		rToe1
	}

	/**
	 * @return mapping of Mixamo joint naming to Bonzai Biped joint naming of Vincent.
	 */
	private static HashMap<String, String> getVincentJoints(){
		// Keys must equal the joint names exactly as stored in the source file, since mapJoints
		// looks them up by exact string; this map has no entries for fingers 1, 3 or 4 or finger
		// 02, so those BipedJoint names are never produced for this character.
		HashMap<String, String> names = new HashMap<String, String>();
		names.put("Vincent_Head", BipedJoint.head.name());
		names.put("Vincent_Neck1", BipedJoint.neck1.name());
		names.put("Vincent_Neck", BipedJoint.neck.name());
		names.put("Vincent_Righ61a7", BipedJoint.rToe0.name());
		names.put("Vincent_RightLeg", BipedJoint.rCalf.name());
		names.put("Vincent_Righ6ad9", BipedJoint.rFoot.name());
		names.put("Vincent_Spine", BipedJoint.spine.name());
		names.put("Vincent_Spine1", BipedJoint.spine1.name());
		names.put("Vincent_Hips", BipedJoint.hips.name());
		names.put("Vincent_Spine2", BipedJoint.spine2.name());
		names.put("Vincent_Righf858", BipedJoint.rClavicle.name());
		names.put("Vincent_RightArm", BipedJoint.rUpperArm.name());
		names.put("Vincent_Righ7bd1", BipedJoint.rThigh.name());
		names.put("Vincent_Left6883", BipedJoint.lThigh.name());
		names.put("Vincent_Righ94bb", BipedJoint.rHand.name());
		names.put("Vincent_Righ1841", BipedJoint.rFinger2.name());
		names.put("Vincent_Righ9fcf", BipedJoint.rForeArm.name());
		names.put("Vincent_Righ39b4", BipedJoint.rFinger0.name());
		names.put("Vincent_Righc4af", BipedJoint.rFinger01.name());
		names.put("Vincent_Righf12", BipedJoint.rFinger21.name());
		names.put("Vincent_Left525b", BipedJoint.lClavicle.name());
		names.put("Vincent_Leftc982", BipedJoint.lToe0.name());
		names.put("Vincent_LeftLeg", BipedJoint.lCalf.name());
		names.put("Vincent_LeftFoot", BipedJoint.lFoot.name());
		names.put("Vincent_LeftArm", BipedJoint.lUpperArm.name());
		names.put("Vincent_LeftHand", BipedJoint.lHand.name());
		names.put("Vincent_Lefte621", BipedJoint.lFinger2.name());
		names.put("Vincent_Lefte5c3", BipedJoint.lForeArm.name());
		names.put("Vincent_Left73a8", BipedJoint.lFinger0.name());
		names.put("Vincent_Leftcacd", BipedJoint.lFinger01.name());
		names.put("Vincent_Left84aa", BipedJoint.lFinger21.name());
		names.put("Vincent_Head4e65", BipedJoint.headNut.name());
		names.put("Vincent_Left3275", BipedJoint.lFinger0Nub.name());
		names.put("Vincent_Left3eb4", BipedJoint.lFinger2Nub.name());
		names.put("Vincent_Righ8f03", BipedJoint.rFinger0Nub.name());
		names.put("Vincent_Righ864a", BipedJoint.rFinger2Nub.name());
		names.put("Vincent_Leftbab", BipedJoint.lToe1.name());
		names.put("Vincent_Righf336", BipedJoint.rToe1.name());
		return names;
	}

	/**
	 * @return mapping of Mixamo joint naming to Bonzai Biped joint naming of Mia.
	 */
	private static HashMap<String, String> getMiaJoints(){
		// Every value must be distinct, or mapJoints rejects the skeleton in its duplicate-name
		// check after renaming.
		HashMap<String, String> names = new HashMap<String, String>();
		names.put("Mia_Hips", BipedJoint.hips.name());
		names.put("Mia_Spine", BipedJoint.spine.name());
		names.put("Mia_Spine1", BipedJoint.spine1.name());
		names.put("Mia_Spine2", BipedJoint.spine2.name());
		names.put("Mia_Neck", BipedJoint.neck.name());
		names.put("Mia_Neck1", BipedJoint.neck1.name());
		names.put("Mia_Head", BipedJoint.head.name());
		names.put("Mia_LeftShoulder", BipedJoint.lClavicle.name());
		names.put("Mia_LeftArm", BipedJoint.lUpperArm.name());
		names.put("Mia_LeftForeArm", BipedJoint.lForeArm.name());
		names.put("Mia_LeftHand", BipedJoint.lHand.name());
		names.put("Mia_LeftHandb69a", BipedJoint.lFinger0.name());
		names.put("Mia_LeftHandd44", BipedJoint.lFinger01.name());
		names.put("Mia_LeftHand6b19", BipedJoint.lFinger02.name());
		names.put("Mia_LeftHandc26", BipedJoint.lFinger2.name());
		names.put("Mia_LeftHand6a6b", BipedJoint.lFinger21.name());
		names.put("Mia_LeftHand7bb5", BipedJoint.lFinger22.name());
		names.put("Mia_LeftHandd8b7", BipedJoint.lFinger1.name());
		names.put("Mia_LeftHand7623", BipedJoint.lFinger11.name());
		names.put("Mia_LeftHand838e", BipedJoint.lFinger12.name());
		names.put("Mia_LeftHand3129", BipedJoint.lFinger3.name());
		names.put("Mia_LeftHand7f63", BipedJoint.lFinger31.name());
		names.put("Mia_LeftHand216", BipedJoint.lFinger32.name());
		names.put("Mia_LeftHandec39", BipedJoint.lFinger4.name());
		names.put("Mia_LeftHandd080", BipedJoint.lFinger41.name());
		names.put("Mia_LeftHand7a40", BipedJoint.lFinger42.name());
		names.put("Mia_RightShoda44", BipedJoint.rClavicle.name());
		names.put("Mia_RightArm", BipedJoint.rUpperArm.name());
		names.put("Mia_RightForeArm", BipedJoint.rForeArm.name());
		names.put("Mia_RightHand", BipedJoint.rHand.name());
		names.put("Mia_RightHanbb50", BipedJoint.rFinger0.name());
		names.put("Mia_RightHanc4e1", BipedJoint.rFinger01.name());
		names.put("Mia_RightHan6ecf", BipedJoint.rFinger02.name());
		names.put("Mia_RightHan6442", BipedJoint.rFinger1.name());
		names.put("Mia_RightHanad8", BipedJoint.rFinger11.name());
		names.put("Mia_RightHan57a6", BipedJoint.rFinger12.name());
		names.put("Mia_RightHand45e", BipedJoint.rFinger2.name());
		names.put("Mia_RightHan4022", BipedJoint.rFinger21.name());
		names.put("Mia_RightHan9f30", BipedJoint.rFinger22.name());
		names.put("Mia_RightHan2f30", BipedJoint.rFinger3.name());
		names.put("Mia_RightHancd45", BipedJoint.rFinger31.name());
		names.put("Mia_RightHan8b5b", BipedJoint.rFinger32.name());
		names.put("Mia_RightHan32fb", BipedJoint.rFinger4.name());
		names.put("Mia_RightHan6292", BipedJoint.rFinger41.name());
		names.put("Mia_RightHanca5f", BipedJoint.rFinger42.name());
		names.put("Mia_LeftUpLeg", BipedJoint.lThigh.name());
		names.put("Mia_LeftLeg", BipedJoint.lCalf.name());
		names.put("Mia_LeftFoot", BipedJoint.lFoot.name());
		names.put("Mia_LeftToeBase", BipedJoint.lToe0.name());
		names.put("Mia_RightUpLeg", BipedJoint.rThigh.name());
		names.put("Mia_RightLeg", BipedJoint.rCalf.name());
		names.put("Mia_RightFoot", BipedJoint.rFoot.name());
		names.put("Mia_RightToeBase", BipedJoint.rToe0.name());
		names.put("Mia_HeadTop_End", BipedJoint.headNut.name());
		names.put("Mia_LeftHand73a", BipedJoint.lFinger0Nub.name());
		names.put("Mia_LeftHand3e6b", BipedJoint.lFinger2Nub.name());
		names.put("Mia_LeftHandf3ef", BipedJoint.lFinger1Nub.name());
		names.put("Mia_LeftHand2f1d", BipedJoint.lFinger3Nub.name());
		names.put("Mia_LeftHandc6d8", BipedJoint.lFinger4Nub.name());
		names.put("Mia_RightHan6c54", BipedJoint.rFinger0Nub.name());
		names.put("Mia_RightHaned73", BipedJoint.rFinger1Nub.name());
		names.put("Mia_RightHan5293", BipedJoint.rFinger2Nub.name());
		names.put("Mia_RightHan21fc", BipedJoint.rFinger3Nub.name());
		names.put("Mia_RightHanc62b", BipedJoint.rFinger4Nub.name());
		names.put("Mia_LeftFootf1c8", BipedJoint.lToe1.name());
		names.put("Mia_RightFood894", BipedJoint.rToe1.name());
		// These facial joints map to their own names: they keep their names but still need an
		// entry to pass the missing-joint check.
		names.put("Mia_LeftEye", "Mia_LeftEye");
		names.put("Mia_RightEye", "Mia_RightEye");
		names.put("Mia_Jaw", "Mia_Jaw");
		names.put("Mia_JawEND", "Mia_JawEND");
		names.put("Mia_LeftLipC3b6", "Mia_LeftLipC3b6");
		names.put("Mia_LeftLipLower", "Mia_LeftLipLower");
		names.put("Mia_TongueTip", "Mia_TongueTip");
		names.put("Mia_TongueBack", "Mia_TongueBack");
		names.put("Mia_RightLipf928", "Mia_RightLipf928");
		names.put("Mia_RightLip9085", "Mia_RightLip9085");
		names.put("Mia_LeftLipUpper", "Mia_LeftLipUpper");
		names.put("Mia_LeftNostril", "Mia_LeftNostril");
		names.put("Mia_LeftCheek", "Mia_LeftCheek");
		names.put("Mia_LeftEyel5ffd", "Mia_LeftEyel5ffd");
		names.put("Mia_LeftEyelcf3a", "Mia_LeftEyelcf3a");
		names.put("Mia_LeftInne85f5", "Mia_LeftInne85f5");
		names.put("Mia_LeftIOut420d", "Mia_LeftIOut420d");
		names.put("Mia_RightInn5188", "Mia_RightInn5188");
		names.put("Mia_RightIOu6a5e", "Mia_RightIOu6a5e");
		names.put("Mia_RightEye3d66", "Mia_RightEye3d66");
		names.put("Mia_RightEye8fea", "Mia_RightEye8fea");
		names.put("Mia_RightCheek", "Mia_RightCheek");
		names.put("Mia_RightNostril", "Mia_RightNostril");
		names.put("Mia_RightLip7142", "Mia_RightLip7142");
		return names;
	}

	/**
	 * @return mapping of Mixamo joint naming to Bonzai Biped joint naming for Justin.
	 */
	private static HashMap<String, String> getJustinJoints(){
		// Same layout as the map above: body joints go to BipedJoint names and the facial joints
		// near the end map to themselves.
		HashMap<String, String> names = new HashMap<String, String>();
		names.put("Justin_Hips", BipedJoint.hips.name());
		names.put("Justin_Spine", BipedJoint.spine.name());
		names.put("Justin_Spine1", BipedJoint.spine1.name());
		names.put("Justin_Spine2", BipedJoint.spine2.name());
		names.put("Justin_Neck", BipedJoint.neck.name());
		names.put("Justin_Neck1", BipedJoint.neck1.name());
		names.put("Justin_Head", BipedJoint.head.name());
		names.put("Justin_LeftS9bf8", BipedJoint.lClavicle.name());
		names.put("Justin_LeftArm", BipedJoint.lUpperArm.name());
		names.put("Justin_LeftF74b1", BipedJoint.lForeArm.name());
		names.put("Justin_LeftHand", BipedJoint.lHand.name());
		names.put("Justin_LeftH4f06", BipedJoint.lFinger0.name());
		names.put("Justin_LeftH159e", BipedJoint.lFinger01.name());
		names.put("Justin_LeftHed2e", BipedJoint.lFinger02.name());
		names.put("Justin_LeftHe983", BipedJoint.lFinger2.name());
		names.put("Justin_LeftHf895", BipedJoint.lFinger21.name());
		names.put("Justin_LeftH96d3", BipedJoint.lFinger22.name());
		names.put("Justin_LeftH95f", BipedJoint.lFinger1.name());
		names.put("Justin_LeftHd676", BipedJoint.lFinger11.name());
		names.put("Justin_LeftH2eb0", BipedJoint.lFinger12.name());
		names.put("Justin_LeftHba7b", BipedJoint.lFinger3.name());
		names.put("Justin_LeftH86bf", BipedJoint.lFinger31.name());
		names.put("Justin_LeftHdde6", BipedJoint.lFinger32.name());
		names.put("Justin_LeftH54b6", BipedJoint.lFinger4.name());
		names.put("Justin_LeftH6a05", BipedJoint.lFinger41.name());
		names.put("Justin_LeftHa8c4", BipedJoint.lFinger42.name());
		names.put("Justin_Rightf6d2", BipedJoint.rClavicle.name());
		names.put("Justin_RightArm", BipedJoint.rUpperArm.name());
		names.put("Justin_Right8c55", BipedJoint.rForeArm.name());
		names.put("Justin_RightHand", BipedJoint.rHand.name());
		names.put("Justin_Right1c1f", BipedJoint.rFinger0.name());
		names.put("Justin_Rightf244", BipedJoint.rFinger01.name());
		names.put("Justin_Rightd9e8", BipedJoint.rFinger02.name());
		names.put("Justin_Right454e", BipedJoint.rFinger1.name());
		names.put("Justin_Righte72f", BipedJoint.rFinger11.name());
		names.put("Justin_Rightd80c", BipedJoint.rFinger12.name());
		names.put("Justin_Rightd85c", BipedJoint.rFinger2.name());
		names.put("Justin_Right2e73", BipedJoint.rFinger21.name());
		names.put("Justin_Right2b0b", BipedJoint.rFinger22.name());
		names.put("Justin_Right2484", BipedJoint.rFinger3.name());
		names.put("Justin_Right6ab8", BipedJoint.rFinger31.name());
		names.put("Justin_Rightfad9", BipedJoint.rFinger32.name());
		names.put("Justin_Right642f", BipedJoint.rFinger4.name());
		names.put("Justin_Righte01d", BipedJoint.rFinger41.name());
		names.put("Justin_Right15cf", BipedJoint.rFinger42.name());
		names.put("Justin_LeftUpLeg", BipedJoint.lThigh.name());
		names.put("Justin_LeftLeg", BipedJoint.lCalf.name());
		names.put("Justin_LeftFoot", BipedJoint.lFoot.name());
		names.put("Justin_LeftT51b6", BipedJoint.lToe0.name());
		names.put("Justin_Right1b13", BipedJoint.rThigh.name());
		names.put("Justin_RightLeg", BipedJoint.rCalf.name());
		names.put("Justin_RightFoot", BipedJoint.rFoot.name());
		names.put("Justin_Right847b", BipedJoint.rToe0.name());
		names.put("Justin_HeadT48a3", BipedJoint.headNut.name());
		names.put("Justin_LeftHda16", BipedJoint.lFinger0Nub.name());
		names.put("Justin_LeftHfbd6", BipedJoint.lFinger2Nub.name());
		names.put("Justin_LeftH63bb", BipedJoint.lFinger1Nub.name());
		names.put("Justin_LeftH638c", BipedJoint.lFinger3Nub.name());
		names.put("Justin_LeftHc2fd", BipedJoint.lFinger4Nub.name());
		names.put("Justin_Righte01b", BipedJoint.rFinger0Nub.name());
		names.put("Justin_Right88ad", BipedJoint.rFinger1Nub.name());
		names.put("Justin_Right64c9", BipedJoint.rFinger2Nub.name());
		names.put("Justin_Right7d81", BipedJoint.rFinger3Nub.name());
		names.put("Justin_Rightdfcf", BipedJoint.rFinger4Nub.name());
		names.put("Justin_LeftF2de6", BipedJoint.lToe1.name());
		names.put("Justin_Right2acf", BipedJoint.rToe1.name());
		// Identity entries keep these joint names as they are, so only their presence in the map
		// matters.
		names.put("Justin_LeftEye", "Justin_LeftEye");
		names.put("Justin_RightEye", "Justin_RightEye");
		names.put("Justin_Jaw", "Justin_Jaw");
		names.put("Justin_Tongu4ca0", "Justin_Tongu4ca0");
		names.put("Justin_TongueTip", "Justin_TongueTip");
		names.put("Justin_LeftL48dc", "Justin_LeftL48dc");
		names.put("Justin_JawEND", "Justin_JawEND");
		names.put("Justin_Rightda4a", "Justin_Rightda4a");
		names.put("Justin_Right11d7", "Justin_Right11d7");
		names.put("Justin_LeftL168", "Justin_LeftL168");
		names.put("Justin_LeftLf238", "Justin_LeftLf238");
		names.put("Justin_LeftNc07a", "Justin_LeftNc07a");
		names.put("Justin_LeftCheek", "Justin_LeftCheek");
		names.put("Justin_LeftE708d", "Justin_LeftE708d");
		names.put("Justin_LeftE33a1", "Justin_LeftE33a1");
		names.put("Justin_LeftIb50a", "Justin_LeftIb50a");
		names.put("Justin_LeftI71b1", "Justin_LeftI71b1");
		names.put("Justin_Right339d", "Justin_Right339d");
		names.put("Justin_Right9c1a", "Justin_Right9c1a");
		names.put("Justin_Right2a54", "Justin_Right2a54");
		names.put("Justin_Right279d", "Justin_Right279d");
		names.put("Justin_Right4c56", "Justin_Right4c56");
		names.put("Justin_Right7ba", "Justin_Right7ba");
		names.put("Justin_Right82c5", "Justin_Right82c5");
		return names;
	}

	/**
	 * Rename a model's skeleton to Bonzai Biped naming.
	 * 
	 * @param model to rename recursively all its child models
	 * @param jointMapping of all joints
	 */
	private static final void mapJoints(Model model, HashMap<String, String> jointMapping){
		// Renames in place by joint index in the bind pose; a model without a skeleton skips
		// straight to its children.
		Skeleton skeleton = model.skeleton;
		if(skeleton!=null){
			JointMotion bindPose = skeleton.getBindPose();
			int numJoints = bindPose.getNumJoints();
			// Collect all expected joints
			HashSet<String> missings = new HashSet<>();
			for(int i=0; i<numJoints; ++i){
				Joint joint = bindPose.joints[i];
				String oldName = joint.getName();
				String newName = jointMapping.get(oldName);
				if(newName==null){
					missings.add(oldName);
				}else{
					// Renames done here are not undone if a check below throws, so a model that
					// fails is left partly renamed.
					skeleton.renameJoint(i, newName);
				}
			}
			// Fail if any joint has no mapping
			if(!missings.isEmpty()){
				// The message lists names in HashSet iteration order, e.g. "Missing joints: A, B,
				// " with a trailing separator.
				String s = "Missing joints: ";
				for(String missing : missings){
					s += missing + ", ";
				}
				throw new IllegalArgumentException(s);
			}
			// Check names are unique
			for(int i=0; i<numJoints; ++i){
				Joint joint = bindPose.joints[i];
				for(int j=i + 1; j<numJoints; ++j){
					Joint joint2 = bindPose.joints[j];
					if(joint.getName().equals(joint2.getName())){
						throw new IllegalArgumentException("Duplicated joint name mapper (" + joint.getName() + ")");
					}
				}
			}
		}
		// Map our child models too
		for(Model child : model.getChilds()){
			mapJoints(child, jointMapping);
		}
	}

}
