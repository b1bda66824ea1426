/*
 * A demo scene that builds a showcase of UI widgets and draws it every frame. The constructor
 * makes sure a worker queue exists, then creates the UI assets, an empty Theme, and a UI whose
 * contents is the inner UiPanel. init hooks the UI's input listeners onto the scene target's
 * component, sets the GL clear and depth state, and registers the scene as its own renderable.
 * render loads textures, clears the screen, forces the panel to the viewport size, and updates and
 * renders the UI. UiPanel creates each widget lazily in a getter that caches it in a field, so
 * event handlers can call any getter and get back the same instance.
 */
package com.ixledex.tutorial.ui;

import com.ixledex.IxleDex;
import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.IApplication;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.Stream;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.DisplayCapabilities;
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
import com.ixledex.ui.anim.Cycler;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.TimerSystem;

/**
 * Acts as both the Scene and the renderable of its SceneView (see init), and owns the UI and its
 * assets for as long as the scene lives.
 */
public class UiWidgetTutorial extends Scene implements ISceneViewRenderable {

	// global data
	private final AssetManager assets;
	/**
	 * Kept so render can resize the root panel to the current viewport on each frame.
	 */
	private final UiPanel uiPanel;
	/**
	 * Shared with UiPanel's theme listener, which reaches it through UiWidgetTutorial.this and
	 * reads theme XML into ui.getTheme().
	 */
	private final UI ui;

	/**
	 * Entry point. It requests four samples in the display capabilities and passes the scene as a
	 * class, not as an instance, before running the application.
	 */
	public static void main(String[] args) {
		DisplayCapabilities caps = new DisplayCapabilities();
		caps.setNumSamples(4);
		ApplicationSettings settings = new ApplicationSettings(GLApiName.LWJGL3, caps, null);
		settings.setScene(UiWidgetTutorial.class);
		settings.createApp().run();
	}

	public UiWidgetTutorial() {
		// Installs a WorkerQueue only when none is set, so a worker that already exists is kept.
		if (IxleDex.get().getWorker() == null)
			IxleDex.get().setWorker(new WorkerQueue());

		// Order matters here. assets and ui must be assigned before UiPanel is built, because the
		// panel's constructor selects a theme button and its listener reads both fields through
		// UiWidgetTutorial.this.
		assets = UI.createAssets();

		// Starts as an empty Theme, which the radio group listener in UiPanel fills from an XML
		// file.
		Theme theme = new Theme();
		ui = new UI(theme, assets);

		uiPanel = new UiPanel();
		ui.setContents(uiPanel);
	}

	@Override
	public void reshape(IGLApi glApi, Viewport newViewport) {
		super.reshape(glApi, newViewport);
		SceneView sceneView = getSceneView();
		// Casting to float avoids integer division. For example, a 800x600 viewport gives a ratio
		// of 1.333 rather than 1.
		float ratio = ((float) sceneView.getViewport().width) / sceneView.getViewport().height;
		sceneView.getProjection().getPerspective().setRatio(ratio);
	}

	@Override
	public void init(IGLApi glApi) {
		super.init(glApi);

		IGL gl = glApi.getGL();
		ISceneTarget sceneTarget = glApi.getSceneTarget();

		// Connects the UI to the component's input events so the widgets receive mouse and key
		// input. It is done here because the scene target is only available from the GL API.
		ui.registerListeners(sceneTarget.getComponent());

		// Clears to an opaque mid-dark grey, and clears depth to the far value 1.0.
		gl.glClearColor(0.25f, 0.25f, 0.25f, 1.0f);
		gl.glClearDepth(1.0);
		// GL_LEQUAL
		gl.glDepthFunc(515);
		// GL_DEPTH_TEST
		gl.glEnable(2929);

		// Makes this scene the view's renderable, so render(glApi, sceneView) below becomes the
		// per-frame drawing entry point.
		getSceneView().setRenderable(this);
	}

	@Override
	public void render(IGLApi glApi, SceneView sceneView) {
		IGL gl = glApi.getGL();
		TimerSystem timer = getTimer();
		MatrixStack modelviewStack = gl.getGLc().getModelview();
		View view = sceneView.getView();

		// Runs each frame before the UI draws, so textures are handed to GL before any widget
		// needs them.
		assets.textures.load(glApi);

		view.setViewportAndProjection(gl);

		// GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT
		gl.glClear(16640);

		// Resets the top modelview matrix, so the UI draws without any transform left from earlier
		// drawing.
		modelviewStack.peek().setIdentity();

		// force size
		uiPanel.forceSize(view.viewport.width, view.viewport.height);

		// ui
		ui.update(glApi.getSceneTarget(), view.viewport, timer.getTimePassedMillis());
		// Update comes before render, so the layout, the animators (such as the font-size Cycler)
		// and the input state use the milliseconds elapsed since the last frame before anything is
		// drawn.
		ui.render(glApi, sceneView.getViewport());
	}

	/**
	 * Root panel of the demo. Its fields hold the lazily built widgets, and the change listeners
	 * tie them together: the checkboxes enable or hide the other widgets, and the tab panel and
	 * sliders report into the main label.
	 */
	class UiPanel extends Panel {

		@Override
		protected boolean onKeyPressed(UI ui, KeyEvent e) {
			// The base handling runs first and its result is returned unchanged. Escape only adds
			// the side effect of exiting the application.
			boolean res = super.onKeyPressed(ui, e);

			switch (e.getKeyCode()) {
				// escape
				case 27:
					// Reaches the outer scene's target to get the running application and ask it
					// to exit.
					IApplication application = UiWidgetTutorial.this.getSceneTarget().getApplication();
					application.exit();
					break;
			}

			return res;
		}

		public UiPanel() {

			// Each getter builds its widget on first call, so these adds create the widgets in
			// this order. Later calls from listeners reuse the same instances.
			add(getNiftyThemeLicense());
			add(getLabel());
			add(getDynamicSizeLabel());
			add(getTextField());
			add(getTextField2());
			add(getList());
			add(getComboBox());
			add(getCheckBoxPanel());
			add(getTabPanel());
			add(getSliderH());
			add(getSliderV());
			add(getSlider());
			add(getScrollPane());
			add(getMenu());

			// Two plain checkboxes placed at (10,10) and (10,20). They are added after the menu,
			// so they are the last children of the panel.
			CheckBox cb1 = new CheckBox(new Label());
			cb1.setText("Under");
			cb1.setLocation(10, 10);

			CheckBox cb2 = new CheckBox(new Label());
			cb2.setText("Above");
			cb2.setLocation(10, 20);

			add(cb1);
			add(cb2);

			// Comparing with == works because getThemeDefault and getThemeNifty always return the
			// cached buttons. Read errors are logged rather than thrown out of the event callback.
			radioGroup.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					RadioButton selected = radioGroup.getSelected();
					if (selected == getThemeDefault()) {
						getNiftyThemeLicense().setVisible(false);
						try {
							ThemeIO.read(new Stream("/theme/be/be.theme.xml"), UiWidgetTutorial.this.assets, UiWidgetTutorial.this.ui.getTheme());
						} catch (Throwable t) {
							Log.printStack(t);
						}
					} else if (selected == getThemeNifty()) {
						getNiftyThemeLicense().setVisible(true);
						try {
							ThemeIO.read(new Stream("/theme/niftygui/nifty.theme.xml"), UiWidgetTutorial.this.assets, UiWidgetTutorial.this.ui.getTheme());
						} catch (Throwable t) {
							Log.printStack(t);
						}
					}
				}
			});
			// The listener is registered before this call, so a change notification raised by
			// selecting the nifty button reaches it.
			getThemeNifty().setSelected(true);
		}

		/**
		 * Initialised inline. Java runs field initialisers before the constructor body, so the
		 * group already exists when the theme button getters add to it.
		 */
		private final RadioGroup radioGroup = new RadioGroup();
		private Label niftyThemeLicense;
		private Label label;
		private Label dynamicSizeLabel;
		private TextField textField;
		private TextField textField2;

		private List<String> list;
		private ComboBox<String> comboBox;
		private Label labelButton;
		private CheckBox checkBox1, checkBox2, checkBox3;
		private Panel checkBoxPanel;
		private TabPanel tabPanel;
		private Panel tabContents1;
		private Slider sliderH;
		private Slider sliderV;
		private RadioButton themeDefault, themeNifty;
		private ScrollPane sp;
		private Menu menu;
		private Slider2 slider;

		/**
		 * Builds four tabs. Tab index 3, "Off", has null contents and is disabled. On a tab
		 * change, the listener writes the selected tab's title into the main label, for example
		 * "New tab selected ! Fill".
		 */
		public TabPanel getTabPanel() {
			if (tabPanel == null) {
				Label contents2 = new Label("Tab contents 2");
				contents2.setStyle("labelWithButton-default");
				contents2.setColor(Color4.WHITE);
				contents2.setColorOver(Color4.RED);
				Label contents3 = new Label("Tab contents 3");
				contents3.setColor(Color4.GREEN);
				tabPanel = new TabPanel();
				tabPanel.addTab(getTabContents1(), "Radio Button");
				tabPanel.addTab(contents2, "Fill");
				tabPanel.addTab(contents3, "Simple");
				tabPanel.addTab(null, "Off");
				tabPanel.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						getLabel().setText("New tab selected ! " + tabPanel.getTabTitle(tabPanel.getTabSelectedIndex()));
					}
				});
				tabPanel.setLocation(300, 0);
				tabPanel.setSize(200, 100);

				tabPanel.setTabEnabled(3, false);
			}
			return tabPanel;
		}

		/**
		 * Contents of tab 0: the two theme radio buttons stacked top to bottom.
		 */
		public Panel getTabContents1() {
			if (tabContents1 == null) {
				tabContents1 = new Panel();
				tabContents1.add(getThemeDefault());
				tabContents1.add(getThemeNifty());
				tabContents1.setLayout(new LinearLayout(Orientation.verticalDown));
			}
			return tabContents1;
		}

		/**
		 * The button joins radioGroup only once, when it is first created, so the group keeps the
		 * default and nifty buttons mutually exclusive.
		 */
		public RadioButton getThemeDefault() {
			if (themeDefault == null) {
				themeDefault = new RadioButton();
				themeDefault.setAdditionalWidget(new Label("Default theme"));
				radioGroup.add(themeDefault);
			}
			return themeDefault;
		}

		public RadioButton getThemeNifty() {
			if (themeNifty == null) {
				themeNifty = new RadioButton();
				themeNifty.setAdditionalWidget(new Label("nifty-gui theme"));
				radioGroup.add(themeNifty);
			}
			return themeNifty;
		}

		/**
		 * Range 0 to 100. The label is updated only while isValueAdjusting() is true. "%%" prints
		 * a literal percent, so a value of 42.5 shows "Progession 42.50 %".
		 */
		public Slider getSliderH() {
			if (sliderH == null) {
				sliderH = new Slider();
				sliderH.setMaxValue(100);
				sliderH.setOrientation(Orientation.horizontal);
				sliderH.addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						if (sliderH.isValueAdjusting()) {
							float value = sliderH.getValue();
							getLabel().setText(String.format("Progession %.2f %%", value));
						}
					}
				});
				sliderH.setSize(200, 20);
				sliderH.setLocation(300, 180);
			}
			return sliderH;
		}

		/**
		 * Vertical twin of sliderH, at 20x200 and placed at (500,180). It writes the same message
		 * into the same label.
		 */
		public Slider getSliderV() {
			if (sliderV == null) {
				sliderV = new Slider();
				sliderV.setMaxValue(100);
				sliderV.setOrientation(Orientation.vertical);
				sliderV.addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						if (sliderV.isValueAdjusting()) {
							float value = sliderV.getValue();
							getLabel().setText(String.format("Progession %.2f %%", value));
						}
					}
				});
				sliderV.setSize(20, 200);
				sliderV.setLocation(500, 180);
			}
			return sliderV;
		}

		/**
		 * A Slider2 limited to the range 10 to 20. Each change prints the current value to
		 * standard output.
		 */
		private Slider2 getSlider() {
			if (slider == null) {
				slider = new Slider2();
				slider.setMinValue(10);
				slider.setMaxValue(20);
				slider.addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						System.out.println(getSlider().getValue());
					}
				});
				slider.setSize(200, 0);
				slider.setLocation(50, 180);
			}
			return slider;
		}

		/**
		 * Anchored top-right to its parent's top-right corner, and starts hidden. Only the theme
		 * listener shows or hides it: it is visible for the nifty theme and hidden for the default
		 * one.
		 */
		private Label getNiftyThemeLicense() {
			if (niftyThemeLicense == null) {
				niftyThemeLicense = new Label("nifty theme is a third party theme\nfrom nifty-gui library (bsd license):\nnifty-gui.lessvoid.com");
				niftyThemeLicense.setLocationAnchor(Anchor.TopRight);
				niftyThemeLicense.setLocationRefAnchor(Anchor.TopRight);
				niftyThemeLicense.setStyle(null);
				niftyThemeLicense.setColor(Color4.GREEN);
				niftyThemeLicense.setVisible(false);
			}
			return niftyThemeLicense;
		}

		/**
		 * The main label, which also serves as the status line for the tab panel and both sliders.
		 * Its own mouse and key listeners replace its text with the last event seen.
		 */
		private Label getLabel() {
			if (label == null) {
				label = new Label("Exemple of a Label");
				label.setLocationAnchor(Anchor.Center);
				label.setLocation(400, 360);
				label.setColor(new Color4(0, 0.5f, 1, 1));
				label.setColorOver(Color4.GREEN);
				label.setColorPress(Color4.RED);
				label.setAutoPack(true);
				label.addMouseListener(new MouseListener() {
					public void mouseEntered(MouseEvent e) {
						label.setText("Mouse entered");
					}

					public void mouseExited(MouseEvent e) {
						label.setText("Mouse exited");
					}

					public boolean mousePressed(MouseEvent e) {
						label.setText("Mouse pressed");
						return false;
					}

					public boolean mouseReleased(MouseEvent e) {
						label.setText("Mouse released");
						return false;
					}

					public boolean mouseClicked(MouseEvent e) {
						label.setText("Mouse clicked");
						return false;
					}
				});

				label.addKeyListener(new KeyListener() {

					public boolean keyReleased(KeyEvent e) {
						label.setText("Key released");
						return false;
					}

					public boolean keyPressed(KeyEvent e) {
						label.setText("Key pressed");
						return false;
					}
				});
			}
			return label;
		}

		/**
		 * The Cycler animator calls onChange with an int size that becomes the font size, so the
		 * text keeps resizing. Auto-pack is turned on for this label.
		 */
		public Label getDynamicSizeLabel() {
			if (dynamicSizeLabel == null) {
				dynamicSizeLabel = new Label("Dynamic text with Scalable Font");
				dynamicSizeLabel.setLocationAnchor(Anchor.Center);
				dynamicSizeLabel.setLocation(360, 140);
				dynamicSizeLabel.setAutoPack(true);
				dynamicSizeLabel.addAnimator(new Cycler<Label>(12, 350, 1500f) {
					public void onChange(Label w, int size) {
						w.setFontSize(size);
					}
				});
			}
			return dynamicSizeLabel;
		}

		private TextField getTextField() {
			if (textField == null) {
				textField = new TextField();
				textField.setText("This is a text field. Try scrolling the text.");
				textField.setSize(200, 22);
				textField.setLocation(30, 80);
			}
			return textField;
		}

		/**
		 * Starts with ten digits while the maximum length is set to six characters.
		 */
		private TextField getTextField2() {
			if (textField2 == null) {
				textField2 = new TextField();
				textField2.setText("0123456789");
				textField2.setMaxLength(6);
				textField2.setLocation(30, 40);
				textField2.setAutoPack(true);
			}
			return textField2;
		}

		private List<String> getList() {
			if (list == null) {
				list = new List<>();
				list.setElements(new String[]{"Banana", "Apple", "Strawberry", "Kiwi", "And more"});
				list.setLocation(305, 220);
			}
			return list;
		}

		/**
		 * Holds ten entries, the same five strings twice. Only five are shown at once in the
		 * popup, so the list has more entries than fit.
		 */
		private ComboBox<String> getComboBox() {
			if (comboBox == null) {
				comboBox = new ComboBox<String>();
				comboBox.setElements(new String[]{"Banana", "Apple", "Strawberry", "Kiwi", "And more", "Banana", "Apple", "Strawberry", "Kiwi", "And more"});
				comboBox.setLocation(90, 130);
				comboBox.setSize(100, -1);
				comboBox.setNumVisiblePopupElements(5);
			}
			return comboBox;
		}

		/**
		 * The scroll pane's contents. It is 200 wide, which is wider than the pane's 102.
		 */
		private Label getLabelButton() {
			if (labelButton == null) {
				labelButton = new Label();
				labelButton.setStyle("labelWithButton-default");
				labelButton.setSize(200, 46);
				labelButton.setText("Label with button style");
			}
			return labelButton;
		}

		/**
		 * Stacks checkBox3, checkBox2 and checkBox1 in that order, and attaches a MenuPopup of
		 * three options. Option1 holds two items, a separator and a nested submenu.
		 */
		private Panel getCheckBoxPanel() {
			if (checkBoxPanel == null) {
				checkBoxPanel = new Panel();
				checkBoxPanel.setStyle("panelWithBackground-default");
				checkBoxPanel.add(getCheckBox3());
				checkBoxPanel.add(getCheckBox2());
				checkBoxPanel.add(getCheckBox1());
				checkBoxPanel.setLayout(new LinearLayout(Orientation.vertical));
				checkBoxPanel.setLocation(40, 250);

				Menu option1 = new Menu("Option1");
				option1.add(new Menu("SubOption1"));
				option1.add(new Menu("SubOption2"));
				option1.addSeparator();
				Menu subOption1 = new Menu("SubOption3");
				subOption1.add(new Menu("SubOption3"));
				subOption1.add(new Menu("SubOption4"));
				option1.add(subOption1);

				Menu option2 = new Menu("Option2");
				option2.add(new Menu("SubOption1"));
				option2.add(new Menu("SubOption2"));
				option2.add(new Menu("SubOption3"));
				Menu option3 = new Menu("Option3");
				option3.add(new Menu("SubOption1"));
				option3.add(new Menu("SubOption2"));

				MenuPopup menuPopup = new MenuPopup();
				menuPopup.add(option1);
				menuPopup.add(option2);
				menuPopup.add(option3);
				checkBoxPanel.setMenuPopup(menuPopup);
			}
			return checkBoxPanel;
		}

		/**
		 * Starts selected and gets its listener only afterwards. The listener enables or disables
		 * ten widgets together. It leaves itself, checkBox2, the Slider2, the menu and the license
		 * label untouched.
		 */
		private CheckBox getCheckBox1() {
			if (checkBox1 == null) {
				Label comp = new Label();
				comp.setText("Enable/Disable widgets");
				comp.setColor(Color4.WHITE);
				comp.setColorPress(new Color4(0.75f, 0.75f, 0.75f, 1));
				checkBox1 = new CheckBox();
				checkBox1.setAdditionalWidget(comp);
				checkBox1.setSelected(true);
				checkBox1.getConstraint().anchor = Anchor.Center;
				checkBox1.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						boolean enabled = checkBox1.isSelected();
						getLabel().setEnabled(enabled);
						getTextField().setEnabled(enabled);
						getTextField2().setEnabled(enabled);
						getList().setEnabled(enabled);
						getComboBox().setEnabled(enabled);
						getSliderH().setEnabled(enabled);
						getSliderV().setEnabled(enabled);
						getTabPanel().setEnabled(enabled);
						getCheckBox3().setEnabled(enabled);
						getScrollPane().setEnabled(enabled);
					}
				});
			}
			return checkBox1;
		}

		/**
		 * Same pattern as checkBox1, but it toggles visibility for the same ten widgets instead of
		 * enabled state.
		 */
		private CheckBox getCheckBox2() {
			if (checkBox2 == null) {
				Label comp = new Label();
				comp.setText("Show/Hide widgets");
				comp.setColor(Color4.WHITE);
				comp.setColorPress(new Color4(0.75f, 0.75f, 0.75f, 1));
				checkBox2 = new CheckBox();
				checkBox2.setAdditionalWidget(comp);
				checkBox2.setSelected(true);
				checkBox2.getConstraint().anchor = Anchor.Center;
				checkBox2.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						boolean visible = getCheckBox2().isSelected();
						getLabel().setVisible(visible);
						getTextField().setVisible(visible);
						getTextField2().setVisible(visible);
						getList().setVisible(visible);
						getComboBox().setVisible(visible);
						getSliderH().setVisible(visible);
						getSliderV().setVisible(visible);
						getTabPanel().setVisible(visible);
						getCheckBox3().setVisible(visible);
						getScrollPane().setVisible(visible);
					}
				});
			}
			return checkBox2;
		}

		/**
		 * Has no listener of its own. It is only switched by the other two checkboxes.
		 */
		private CheckBox getCheckBox3() {
			if (checkBox3 == null) {
				Label comp = new Label();
				comp.setText("Other");
				comp.setColor(Color4.WHITE);
				comp.setColorPress(new Color4(0.75f, 0.75f, 0.75f, 1));
				checkBox3 = new CheckBox();
				checkBox3.setAdditionalWidget(comp);
				checkBox3.getConstraint().anchor = Anchor.Center;
			}
			return checkBox3;
		}

		/**
		 * Setting the maximum size equal to the size keeps the pane at 102x80, whatever size its
		 * contents have.
		 */
		private ScrollPane getScrollPane() {
			if (sp == null) {
				sp = new ScrollPane();
				sp.setContents(getLabelButton());
				sp.setSize(102, 80);
				sp.setMaxSize(102, 80);
				sp.setLocation(50, 380);
			}
			return sp;
		}

		/**
		 * Builds a "Menu" button with File, Options and Help submenus. Options mixes plain menus
		 * with a check item and two radio items.
		 */
		private Menu getMenu() {
			if (menu == null) {
				Menu file = new Menu("File");
				file.add(new Menu("Open"));
				file.add(new Menu("New"));
				file.addSeparator();
				file.add(new Menu("Save"));
				file.add(new Menu("Close"));
				file.addSeparator();
				file.add(new Menu("Exit"));

				Menu options = new Menu("Options");
				Menu subOptions = new Menu("Sub-options");
				subOptions.add(new Menu("Soon"));
				options.add(subOptions);
				CheckBox cb = new CheckBox(new Label("Ok"));
				cb.setCheckStyle("menuCheckButton-default");
				options.add(cb);
				RadioButton rb = new RadioButton(new Label("Option 1"));
				rb.setCheckStyle("menuRadioButton-default");
				options.add(rb);
				RadioButton rb2 = new RadioButton(new Label("Option 2"));
				rb2.setCheckStyle("menuRadioButton-default");
				options.add(rb2);
				// This local group makes the two radio items in the menu exclusive, separately
				// from the theme radioGroup.
				RadioGroup rg = new RadioGroup();
				rg.add(rb);
				rg.add(rb2);

				Menu help = new Menu("Help");
				help.add(new Menu("Update"));
				help.add(new Menu("About"));

				menu = new Menu("Menu");
				menu.setStyle("labelWithButton-default");
				menu.setLocation(5, -5);
				menu.setLocationAnchor(Anchor.TopLeft);
				menu.setLocationRefAnchor(Anchor.TopLeft);
				menu.setSize(60, 20);
				menu.add(file);
				menu.add(options);
				menu.add(help);
			}
			return menu;
		}
	}

}
