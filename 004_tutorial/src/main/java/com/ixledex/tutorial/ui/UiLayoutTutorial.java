package com.ixledex.tutorial.ui;

import com.ixledex.IxleDex;
import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.IApplication;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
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
import com.ixledex.threading.WorkerQueue;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.TimerSystem;

public class UiLayoutTutorial extends Scene implements ISceneViewRenderable {
	private final AssetManager assets;
	private final UI ui;
	private final UiContents uiContents;
	
	public static void main(String[] args) {
		// Read application settings
        ApplicationSettings settings = new ApplicationSettings(GLApiName.LWJGL3);
        // Set scene
        settings.setScene(UiLayoutTutorial.class);
        // Create the application
        IApplication app = settings.createApp();
        // Run application
        app.run();
	}
	
	public UiLayoutTutorial() {
		// An existing worker queue is kept; a new one is created only when none is set.
		if(IxleDex.get().getWorker() == null) {// if no worker queue already set
			// Set the worker queue that will be used to asynchronously
			// load data (image, sound, etc)
			IxleDex.get().setWorker(new WorkerQueue());
		}
		
		// Create the UI assets
		this.assets = UI.createAssets();
		
		// Create theme
		Theme theme = new Theme();
		// Read theme from XML file
		try {
			// A missing or unreadable theme file is only logged. The UI is still built with the
			// theme in whatever state the failed read left it.
			ThemeIO.read(new Stream("/theme/be/be.theme.xml"), this.assets, theme);
		} catch (Throwable t) {
			Log.printStack(t);
		}
		
		// Create the UI contents
		this.uiContents = new UiContents();
		
		// Create the bonzai-ui manager
		this.ui = new UI(theme, this.assets);
		// Set root widget
		this.ui.setContents(this.uiContents);
    }
	
	/**
	 * @param glApi
	 * @param newViewport
	 * @see com.ixledex.scene.Scene#reshape(com.ixledex.opengl.IGLApi, com.ixledex.camera.Viewport)
	 */
	@Override
	public void reshape(IGLApi glApi, Viewport newViewport) {
		super.reshape(glApi, newViewport);
		
		final SceneView sceneView = this.getSceneView();
		
		// Update projection aspect ratio
		final float ratio = (float) sceneView.getViewport().width
				/ (float) sceneView.getViewport().height;
		// The ratio uses float division, so 640x480 gives 1.333. A zero height gives Infinity, or
		// NaN if the width is also zero, and nothing throws.
		sceneView.getProjection().getPerspective().setRatio(ratio);
	}
	
	@Override
	public void init(final IGLApi glApi) {
		super.init(glApi);
		
		final IGL gl = glApi.getGL();
		final ISceneTarget sceneTarget = glApi.getSceneTarget();
		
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
	public void render(final IGLApi glApi, final SceneView sceneView) {
		final IGL gl = glApi.getGL();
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
		
		// The size is set every frame so the root panel always matches the current viewport,
		// including after a resize.
		this.uiContents.forceSize(view.viewport.width, view.viewport.height);
		
		// UI
		this.ui.update(glApi.getSceneTarget(), view.viewport, timer.getTimePassedMillis());
		// Drawing comes after update() so this frame shows the state with input and elapsed time
		// already applied.
		this.ui.render(glApi, view.viewport);
	}
	
	/**
	 * Called at each rendering pass before drawing.
	 * Use this method to process user input and update the state of the application.
	 * Do not developed time and memory consuming methods in this function.
	 * @param glApi
	 * @param input
	 */
	public void processInput(final IGLApi glApi, final IInput input) {
		// Any value above zero from isKeyClicked triggers the exit, so a single press is enough.
		if(input.isKeyClicked(27) > 0) {// escape key
			final IApplication application = glApi.getSceneTarget().getApplication();
			application.exit();// exit application
		}
	}

	/**
	 * Root panel: a text field and an 'Add' label on top, a scrollable log below.
	 *
	 */
	class UiContents extends Panel {
		private final Panel top;
		private final ScrollPane scrollPane;
		private final Panel bottom;
		private final TextField textField;
		private final Label label;
		
		/**
		 * This label is the first child of the bottom panel, so entries added by the 'Add' label
		 * appear below it.
		 */
		private final Label logLabel = new Label("Log queue:");
		
		public UiContents() {
			this.logLabel.setColorOver(Color4.GREEN);
			Constraint c = this.logLabel.getConstraint();
			c.fillWidth = true;
			c.fillHeight = true;
			c.weightX = 1f;
			
			this.bottom = new Panel();
			this.bottom.add(this.logLabel);
			this.bottom.setLayout(new LinearLayout(Orientation.verticalDown));
			Constraint c2 = this.bottom.getConstraint();
			c2.anchor = Anchor.TopLeft;
			
			this.scrollPane = new ScrollPane();
			this.scrollPane.setContents(this.bottom);
			Constraint c5 = this.scrollPane.getConstraint();
			c5.fillWidth = true;
			c5.fillHeight = true;
			c5.weightX = 1f;
			// Among the root's two children, only the scroll pane gets a weightY. In the top row,
			// only the text field gets a weightX; the 'Add' label has none.
			c5.weightY = 1f;
			c5.anchor = Anchor.TopLeft;
			
			this.textField = new TextField();
			this.textField.setText("Enter a text and press 'Add' button");
			Constraint c3 = this.textField.getConstraint();
			c3.fillWidth = true;
			c3.fillHeight = true;
			c3.weightX = 1f;
			
			this.label = new Label("Add");
			this.label.setStyle("labelWithButton-default");
			this.label.setColorOver(Color4.GREEN);
			Constraint c4 = this.label.getConstraint();
			c4.fillWidth = true;
			c4.fillHeight = true;
			this.label.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Each click appends a new label holding the text as it is at that moment.
					// Empty and repeated texts are added too, so the log panel grows by one label
					// per click.
					final Label l = new Label(UiContents.this.textField.getText());
					l.setColorOver(Color4.GREEN);
					Constraint c = l.getConstraint();
					c.fillWidth = true;
					c.fillHeight = true;
					c.weightX = 1f;
					UiContents.this.bottom.add(l);
				}
			});
			
			this.top = new Panel();
			Constraint c6 = this.top.getConstraint();
			c6.fillWidth = true;
			c6.fillHeight = true;
			c6.weightX = 1f;
			this.top.add(this.textField);
			this.top.add(this.label);
			this.top.setLayout(new LinearLayout(Orientation.horizontal));
			
			this.add(this.top);
			this.add(this.scrollPane);
			
			// Children stack downward in the order they were added: the top row first, then the
			// scroll pane.
			this.setLayout(new LinearLayout(Orientation.verticalDown));
		}
	}
}
