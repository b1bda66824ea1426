package com.ixledex.tutorial.ui;

import com.ixledex.IxleDex;
import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.IApplication;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.io.Stream;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;
import com.ixledex.serialize.ThemeIO;
import com.ixledex.serialize.UiIO;
import com.ixledex.threading.WorkerQueue;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.util.TimerSystem;

import javax.swing.JOptionPane;

public class UiLayoutXmlTutorial extends Scene implements ISceneViewRenderable {
	private final AssetManager assets;
	private final UI ui;
	/**
	 * This field is not final because it is assigned inside the try block.
	 */
	private UiContents uiContents;
	
	public static void main(String[] args) {
		// Read application settings
		ApplicationSettings settings = new ApplicationSettings(GLApiName.LWJGL3);
        // Set scene
        settings.setScene(UiLayoutXmlTutorial.class);
        // Create the application
        IApplication app = settings.createApp();
        // Run application
        app.run();
	}
	
	public UiLayoutXmlTutorial() {
		// An existing worker queue is kept; a new one is created only when none is set.
		if(IxleDex.get().getWorker() == null) {// if no worker queue already set
			// Set the worker queue that will be used to asynchronously
			// load data (image, sound, etc)
			IxleDex.get().setWorker(new WorkerQueue());
		}
		
		// Create the UI assets
		this.assets = UI.createAssets();
		
		// Create theme
		final Theme theme = new Theme();
		// Read theme from XML file
		try {
			// A theme failure is only logged, unlike a failure of the layout file, which ends the
			// program.
			ThemeIO.read(new Stream("/theme/be/be.theme.xml"), this.assets, theme);
		} catch (Throwable t) {
			Log.printStack(t);
		}
		
		// Read the UI contents from XML file
    	try {
    		// If reading the layout fails, an error dialog is shown and System.exit(1) ends the
    		// JVM. The code below therefore never runs with a null uiContents.
    		this.uiContents = new UiContents(UiIO.read(new Stream("/example/tutorials/ui/UiLayoutTutorial.ui.xml"), this.assets));
		} catch (Throwable t) {
			Log.printStack(t);
			JOptionPane.showMessageDialog(null, t.getMessage());
			System.exit(1);
		}
		
		// Create bonzai-ui
		this.ui = new UI(theme, this.assets);
		this.ui.setContents(this.uiContents.contents);
	}
	
	/**
	 * @param glApi
	 * @param newViewport
	 * @see com.ixledex.scene.Scene#reshape(com.ixledex.opengl.IGLApi, com.ixledex.camera.Viewport)
	 */
	@Override
	public void reshape(IGLApi glApi, Viewport newViewport) {
		super.reshape(glApi, newViewport);
		
		SceneView sceneView = this.getSceneView();
		
		// Update projection aspect ratio
		final float ratio = (float) sceneView.getViewport().width / (float) sceneView.getViewport().height;
		// The ratio uses float division, so 640x480 gives 1.333. A zero height gives Infinity, or
		// NaN if the width is also zero, and nothing throws.
		sceneView.getProjection().getPerspective().setRatio(ratio);
	}
	
	@Override
	public void init(IGLApi glApi) {
		super.init(glApi);
		
		IGL gl = glApi.getGL();
		ISceneTarget sceneTarget = glApi.getSceneTarget();
		
		this.ui.registerListeners(sceneTarget.getComponent());
		
		gl.glClearColor(0.25f, 0.25f, 0.25f, 1.0f);
		gl.glClearDepth(1.0);// enables clearing of depth buffer
		gl.glDepthFunc(515);// type of depth test (GL_LEQUAL)
		gl.glEnable(2929);// enables depth testing (GL_DEPTH_TEST)
		
		final SceneView sceneView = this.getSceneView();
		sceneView.setRenderable(this);
	}
	
	/**
	 * Use this method to draw something new on the screen
	 * @param glApi the adapter that give access to OpenGL API
	 * @param sceneView the scene view to render
	 * @see com.ixledex.scene.ISceneViewRenderable#render(com.ixledex.opengl.IGLApi, com.ixledex.scene.SceneView)
	 */
	@Override
	public void render(IGLApi glApi, SceneView sceneView) {
		IGL gl = glApi.getGL();
		final TimerSystem timer = this.getTimer();
		final MatrixStack modelviewStack = gl.getGLc().getModelview();
		final View view = sceneView.getView();
		
		// Load textures
		this.assets.textures.load(glApi);
		
		this.processInput(glApi, this.getInput());
		
		// Applies current OpenGL settings (viewport and projection)
		view.setViewportAndProjection(gl);
		
		// Clears screen (GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)
		gl.glClear(16640);
		
		// The top modelview matrix is reset so UI drawing starts from identity rather than from
		// the previous frame's transform.
		modelviewStack.peek().setIdentity();
		
		// The root widget read from XML is resized to the viewport every frame, so it follows
		// window resizes.
		this.uiContents.contents.forceSize(view.viewport.width, view.viewport.height);
		
		// UI
		this.ui.update(glApi.getSceneTarget(), view.viewport, timer.getTimePassedMillis());
		this.ui.render(glApi, view.viewport);
	}
	
	/**
	 * Called at each rendering pass before drawing.
	 * Use this method to process user input and update the state of the application.
	 * Do not developed time and memory consuming methods in this function.
	 * @param glApi
	 * @param input
	 */
	public void processInput(IGLApi glApi, IInput input) {
		// Any value above zero from isKeyClicked triggers the exit, so a single press is enough.
		if(input.isKeyClicked(27) > 0) {// escape key
			final IApplication application = glApi.getSceneTarget().getApplication();
			application.exit();// exit application
		}
	}
	
	class UiContents {
		final Widget contents;
		
		// Fields bound by name to the widgets of the XML layout
		@BindToName(value = "label")
		Label label;
		@BindToName("logLabel")
		Label logLabel;
		@BindToName("textField")
		TextField textField;
		@BindToName("bottom")
		Panel bottom;
		
		public UiContents(final Widget contents) {
			this.contents = contents;
			// bindTo fills the @BindToName fields and must run before label is used below. If
			// binding leaves label null, addActionListener throws NullPointerException.
			contents.bindTo(this);
			
			this.label.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// textField and bottom are the bound fields, read at click time. Each click
					// appends a new label, including empty or repeated text.
					Label l = new Label(textField.getText());
					l.setColorOver(Color4.GREEN);
					Constraint c = l.getConstraint();
					c.fillWidth = true;
					c.fillHeight = true;
					c.weightX = 1f;
					bottom.add(l);
				}
			});
		}
	}
}
