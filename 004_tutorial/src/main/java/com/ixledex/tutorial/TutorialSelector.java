/*
 * A scene that shows a clickable, numbered list of tutorials and runs the chosen one in the list's
 * place. Clicking a label only records the class. The next render call creates the tutorial by
 * reflection, calls its init once, then hands it every frame until an exit request makes a later
 * render unload it and bring the list back. Failures while loading or initialising are logged, and
 * their filtered stack text is shown in a red label under the list. Static helpers turn render
 * options and numbers into short strings.
 */
package com.ixledex.tutorial;

import com.ixledex.IxleDex;
import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.IApplication;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.IFont;
import com.ixledex.io.Stream;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Size;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.RenderMode;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;
import com.ixledex.serialize.ThemeIO;
import com.ixledex.threading.WorkerDispatcher;
import com.ixledex.tutorial.animation.AnimationBuilderTutorial;
import com.ixledex.tutorial.animation.AnimationRetargetTutorial;
import com.ixledex.tutorial.animation.AnimationSplitTutorial;
import com.ixledex.tutorial.material.MaterialGraphTutorial;
import com.ixledex.tutorial.material.ShaderGenerationTutorial;
import com.ixledex.tutorial.material.ShaderGlslTutorial;
import com.ixledex.tutorial.model.ModelInstanceTutorial;
import com.ixledex.tutorial.model.ModelLoadingAsyncTutorial;
import com.ixledex.tutorial.model.ModelLoadingTutorial;
import com.ixledex.tutorial.model.ModelReferenceCountTutorial;
import com.ixledex.tutorial.model.ModelSelectionTutorial;
import com.ixledex.tutorial.model.ModelSortingByDepthTutorial;
import com.ixledex.tutorial.model.PerfMetricsTutorial;
import com.ixledex.tutorial.physic.PhysicTutorial;
import com.ixledex.tutorial.spline.SplineMoveCameraTutorial;
import com.ixledex.tutorial.spline.SplineMoveInstanceTutorial;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.util.Array;
import com.ixledex.visibility.VolumeOptions;

import java.lang.reflect.Constructor;

public class TutorialSelector extends Scene implements ISceneViewRenderable {

	/**
	 * Starts the application on LWJGL3 with 4-sample multisampling, a 1024x720 scene and this
	 * class as the scene.
	 */
	public static void main(String[] args) {
		DisplayCapabilities caps = new DisplayCapabilities();
		caps.setNumSamples(4);
		ApplicationSettings settings = new ApplicationSettings(GLApiName.LWJGL3, caps, null);
		settings.setScene(TutorialSelector.class);
		settings.setSceneSize(new Size(1024, 720));
		IApplication app = settings.createApp();
		app.setTitle("Bonzai Engine Tutorials");
		app.run();
	}

	
	/**
	 * When true, the animation split tutorial is left out of the list.
	 */
	protected static boolean IS_ONLINE = false;
	
	protected final Panel uiContents;
	protected final Panel tutorialsList;
	protected final Label error;
	private AssetManager assets;
	protected final Theme theme;
	protected final UI ui;
	
	/**
	 * Null while the list page is shown; render then draws the list instead of a tutorial.
	 */
	protected ITutorial curTutorial;
	/**
	 * Selection waiting for the next render, so loading happens inside render rather than in the
	 * click event.
	 */
	private Class<? extends ITutorial> nxtTutorial;
	private boolean exitTutorial;
	/**
	 * Set by loadTutorial and cleared before init runs, so a tutorial is initialised once and a
	 * failing init is not retried.
	 */
	protected boolean requestInit = true;
	
	
	public TutorialSelector(ISceneTarget sceneTarget) {
		super(sceneTarget);
		this.assets = UI.createAssets();
		IxleDex.get().setWorker(new WorkerDispatcher(2));
		
		this.theme = new Theme();
		// A theme that fails to read is only logged, and the selector carries on with the Theme as
		// constructed.
		try {
			ThemeIO.read(new Stream("/theme/niftygui/nifty.theme.xml"), assets, theme);
		} catch (Throwable t) {
			Log.printStack(t);
		}
		
		this.uiContents = new Panel();
		this.ui = new UI(theme, assets);
		this.ui.setContents(uiContents);
		
		this.tutorialsList = new Panel();
		this.error = new Label();

		this.curTutorial = null;
		
		// Geometry up to a distance of 10000 stays inside the far plane.
		getSceneView().getProjection().getPerspective().setZFar(10000);
	}
	
	public IFont getFont() {
		return theme.getFontIfLoaded("default");
	}
	
	public UI getUi() {
		return ui;
	}
	
	@Override
	public void reshape(IGLApi glApi, Viewport newViewport) {
		super.reshape(glApi, newViewport);
		
		// handle viewport resize
		SceneView sceneView = getSceneView();
		// Keeps the projection's aspect ratio in step with the viewport; a 1024x720 viewport gives
		// about 1.42.
		float ratio = (float) sceneView.getViewport().width / (float) sceneView.getViewport().height;
		sceneView.getProjection().getPerspective().setRatio(ratio);
	}
	
	@Override
	public void init(IGLApi glApi) {
		super.init(glApi);
		IGL gl = glApi.getGL();
		ISceneTarget sceneTarget = glApi.getSceneTarget();

		ui.registerListeners(sceneTarget.getComponent());

		gl.glClearColor(.25f, .25f, .25f, 1f);
		gl.glClearDepth(1.0f);
		gl.glDepthFunc(IGL.LEQUAL);
		gl.glEnable(IGL.DEPTH_TEST);
		
		initUi();
		// The view now draws through this class's render method.
		getSceneView().setRenderable(this);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void initUi() {
		ui.registerListeners(getSceneTarget().getComponent());
		
		// List order sets the numbering, so inserting a class renumbers those after it. Each class
		// needs a Tutorial annotation for its title and a public constructor taking
		// TutorialSelector.
		final Array<Class<? extends ITutorial>> tutorials = new Array<>();
		
		tutorials.add(ModelLoadingTutorial.class);
		tutorials.add(ModelLoadingAsyncTutorial.class);
		tutorials.add(ModelInstanceTutorial.class);
		tutorials.add(ShaderGenerationTutorial.class);
		tutorials.add(ShaderGlslTutorial.class);
		tutorials.add(MaterialGraphTutorial.class);
		tutorials.add(SplineMoveInstanceTutorial.class);
		tutorials.add(SplineMoveCameraTutorial.class);
		tutorials.add(ModelSelectionTutorial.class);
		tutorials.add(ModelSortingByDepthTutorial.class);
		tutorials.add(ModelReferenceCountTutorial.class);
		tutorials.add(PerfMetricsTutorial.class);
		tutorials.add(AnimationBuilderTutorial.class);
		if (!IS_ONLINE) tutorials.add(AnimationSplitTutorial.class);
		tutorials.add(AnimationRetargetTutorial.class);
		tutorials.add(PhysicTutorial.class);
		
		Color4 textColor = Color4.WHITE;
		Color4 textOverColor = Color4.GREEN;
		// Cleared first so that calling initUi again does not duplicate labels.
		tutorialsList.removeAll();
		
		Label info = new Label();
		info.setText("Click on a tutorial to start it. Press ESC to return to this page.");
		info.setColor(textColor);
		tutorialsList.add(info);
		
		for (int i = 0; i < tutorials.size(); i++) {
			final Class<? extends ITutorial> tutorial = tutorials.get(i);
			Label label = new Label();
			label.setStyle(null);
			// The number is 1-based and padded to two places: index 0 gives "  1) title", index 9
			// gives " 10) title".
			label.setText(String.format(" %2d) %s", i+1, tutorial.getAnnotation(Tutorial.class).value()));
			label.setColor(textColor);
			label.setColorOver(textOverColor);
			// Each listener captures its own class through the final local, so a click queues only
			// that class.
			label.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					selectTutorial(tutorial);
				}
			});
			tutorialsList.add(label);
		}
		
		error.setText("");
		error.setColor(Color4.RED);
		// The error label goes last, under the entries, and starts empty.
		tutorialsList.add(error);
		
		uiContents.removeAll();
		uiContents.add(tutorialsList);
	}

	@Override
	public void render(IGLApi glApi, SceneView sceneView) {
		IGL gl = glApi.getGL();
		
		// Texture uploads are processed every frame, whether the list or a tutorial is showing.
		assets.textures.load(glApi);
		
		if (nxtTutorial != null) {
			// The field is cleared before loading so that a failing load is not retried every
			// frame.
			Class<? extends ITutorial> tut = nxtTutorial;
			nxtTutorial = null;
			loadTutorial(tut);
		}
		
		// An exit requested since the last frame is applied here, after any pending load.
		if (exitTutorial) {
			exitTutorial = false;
			unloadTutorial(glApi);
		}
		
		if (curTutorial != null) {
			if (requestInit) {
				requestInit = false;
				try {
					curTutorial.init(glApi, sceneView);
					// Removes the list UI while the tutorial runs.
					ui.setContents(null);
				} catch (Throwable t) {
					Log.printStack(t);
					// On failure the tutorial is unloaded, so this same frame falls through to the
					// list with the error shown.
					error.setText(stackToString(t));
					unloadTutorial(glApi);
				}
			}
		}
		
		if (curTutorial != null) {
			curTutorial.render(glApi, sceneView);
		} else {
			// Restores the list as UI contents, which a successful tutorial init had set to null.
			ui.setContents(tutorialsList);
			tutorialsList.setVisible(true);
			renderTutorialList(glApi, sceneView);
		}
	}
	


	private final void renderTutorialList(IGLApi glApi, SceneView sceneView) {
		View view = sceneView.getView();

		processInput(glApi, getInput());
		
		int height = glApi.getSceneTarget().getComponent().getSize().height;
		// Stacks rows downward from the top: with a height of 720, row 0 sits at y 710 and row 1
		// at 695. The cast to Label holds because initUi adds only labels.
		for (int i=0; i<tutorialsList.getNumWidgets(); ++i) {
			Label label = (Label) tutorialsList.getWidget(i);
			label.setLocation(10, height-10 - (i * 15));
			label.setLocationAnchor(Anchor.TopLeft);
		}
		
		IGL gl = glApi.getGL();
		view.setViewportAndProjection(gl);
		gl.glClear(IGL.COLOR_BUFFER_BIT | IGL.DEPTH_BUFFER_BIT);
		ui.update(glApi.getSceneTarget(), view.viewport, getTimer().getTimeMillis());
		ui.render(glApi, view.viewport);
	}
	
	
	private final void processInput(IGLApi glApi, IInput input) {
		// Escape on the list page quits the application. unloadTutorial does nothing here, because
		// no tutorial is current.
		if (input.isKeyClicked(IInput.KEY_ESCAPE) > 0) {
			unloadTutorial(glApi);
			IApplication application = glApi.getSceneTarget().getApplication();
			application.exit();
			return;
		}
	}

	/**
	 * Only records the choice, replacing any choice not yet processed; render loads it on the next
	 * frame.
	 */
	private final void selectTutorial(Class<? extends ITutorial> tutorialClass) {
		nxtTutorial = tutorialClass;
	}
	
	protected void loadTutorial(Class<? extends ITutorial> tutorialClass) {
		try {
			// Only a public constructor with a single TutorialSelector parameter is found. If that
			// constructor throws, the real error is the cause of the reflection exception, and
			// stackToString prints that cause too.
			Constructor<? extends ITutorial> c = tutorialClass.getConstructor(TutorialSelector.class);
			curTutorial = c.newInstance(this);
			requestInit = true;
			error.setText("");
		} catch (Throwable t) {
			// Any failure leaves no current tutorial, so the list stays up with the error text.
			curTutorial = null;
			t.printStackTrace();
			error.setText(stackToString(t));
		}
	}
	
	private final void unloadTutorial(IGLApi glApi) {
		// Does nothing without a current tutorial; clearing the field afterwards prevents a second
		// unload of the same instance.
		if (curTutorial == null) return;
		curTutorial.unload(glApi);
		curTutorial = null;
	}

	/**
	 * The message goes into the error label, so it appears on the list page after the unload.
	 */
	public final void exitTutorial(String message) {
		error.setText(message);
		exitTutorial();
	}
	
	/**
	 * Only raises a flag; the tutorial is unloaded during the next render call, not during this
	 * one.
	 */
	public final void exitTutorial() {
		exitTutorial = true;
	}
	
	/**
	 * Keeps only frames whose text starts with the engine prefix, with the prefix removed. For
	 * example, "com.ixledex.ui.UI.render(UI.java:10)" becomes " at ui.UI.render(UI.java:10)".
	 * Only the first cause is included.
	 */
	protected static final String stackToString(Throwable t) {
		final String filter = "com.ixledex.";
		
		String s = "";
		s += t + "\n";
		for (StackTraceElement trace : t.getStackTrace()) {
			String traceS = trace.toString();
			// Frames from other packages, such as the JDK's, are dropped.
			if (traceS.startsWith(filter)) {
				s += " at " + traceS.substring(filter.length()) + "\n";
			}
		}
		
		Throwable cause = t.getCause();
		if (cause != null) {
			s += cause + "\n";
			for (StackTraceElement trace : cause.getStackTrace()) {
				String traceS = trace.toString();
				if (traceS.startsWith(filter)) {
					s += " at " + traceS.substring(filter.length()) + "\n";
				}
			}
		}
		
		return s;
	}
	
	/**
	 * Names the volume type held in the bounding volume options; any other type gives "?".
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
	
	public static String b(boolean value) {
		return value ? " (on)" : " (off)";
	}
	
	/**
	 * renderModeID is 1-based, matching TutorialWithCamera: 1 gives the first RenderMode constant.
	 * 0, or a value above the constant count, throws ArrayIndexOutOfBoundsException.
	 */
	public static String rm(int renderModeID) {
		RenderMode renderMode = RenderMode.values()[renderModeID-1];
		return " (" + renderMode + ")";
	}
	
	public static final String percent(float value) {
		// Truncates toward zero to two decimals: 0.4567 becomes 45 hundredths and prints as
		// "0.45", and -0.456 gives "-0.45".
		return Float.toString((int)(value * 100) / 100f);
	}
	
	public static final String mo(long bytes) {
		// Divides by 1048576 (2^20): 3145728 bytes gives "3.0" and 1572864 gives "1.5".
		float megabytes = bytes / 1048576f;
		return percent(megabytes);
	}
}
