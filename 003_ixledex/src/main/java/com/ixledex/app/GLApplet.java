package com.ixledex.app;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.RenderLoop;
import com.ixledex.scene.DisplayMode;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.util.awt.AwtInterface;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * OpenGL applet.
 * The OpenGL api and the scene are read from the applet parameters "renderer" and "glScene".
 */
public class GLApplet extends JApplet implements IApplication, MouseListener {
	
	private static final long serialVersionUID = 1L;

	/** Window is run in the browser */
	private boolean inBrowser;
	/** SceneTarget extracted here for convenience */
	private ISceneTarget sceneTarget;
	/** The glPanel where the application will be placed */
	private final JPanel panel = new JPanel();
	
	/** Applet has been started */
	private boolean starten;

	/** Display mode to be applied when applet is started. */
	private boolean displayModeChanged;
	private DisplayMode displayMode;

	/** Frame for setting fullscreen mode. */
	private JFrame fullscreenFrame;

	/**
	 * Initiates application
	 */
	public void init() {
		String renderer = getParameter("renderer");
		String glScene = getParameter("glScene");
		// Both parameters are required. Without them init does nothing, and no settings, scene or
		// target are created.
		inBrowser = renderer != null && glScene != null;

		if (!inBrowser) {
			return;
		}
		String multipleContext = getParameter("multipleContext");
		String capabilities = getParameter("capabilities");

		DisplayCapabilities displayCaps = new DisplayCapabilities();
		if (capabilities != null) {
			StringTokenizer st = new StringTokenizer(capabilities);
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				// Tokens are space separated. For example, "-fsaa=4 -vsync=on" asks for 4 samples
				// with vsync on. A non-numeric sample count is logged and skipped, and vsync
				// values other than "on" or "off" are ignored.
				if (s.startsWith("-fsaa=")) {
					String i = s.substring(6);
					try {
						displayCaps.setNumSamples(Integer.parseInt(i));
					} catch (Throwable t) {
						Log.printStack(t, "Wrong parameter");
					}
				} else if (s.startsWith("-vsync=")) {
					String v = s.substring(7);
					if (v.equals("on")) {
						displayCaps.setVSyncMode(true, true);
					} else if (v.equals("off")) {
						displayCaps.setVSyncMode(true, false);
					}
				}
			}			
		}
		try {
			// An unknown api name or scene class throws here; this is logged below, and the applet
			// stays empty.
			GLApiName apiName = GLApiName.valueOf(renderer);
			final Class<? extends IScene> scene = (Class<? extends IScene>)Class.forName(glScene);

			// set parameters to settings
			final ApplicationSettings settings;
			{
				settings = new ApplicationSettings(apiName, displayCaps, null);
				settings.setScene(scene);
				// Only "true", in any case, enables it; any other value or no value disables it.
				boolean mc = multipleContext != null && Boolean.parseBoolean(multipleContext);
				settings.setUseMultipleContext(mc);
			}
			
			// create and init app on event-dispatch-thread
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					// init app
					settings.initApp(GLApplet.this).run();
				}
			});
		} catch (Exception e) {
			Log.printStack(e);
		}
	}

	/**
	 * Nothing to do, the application is run after init.
	 */
	public void start() {
	}

	/**
	 * Called by AWT Thread
	 */
	public void run() {
		// Set before showing, so the setDisplayMode call below is applied instead of stored again.
		starten = true;
		// show
		setVisible(true);

		panel.setSize(getWidth(), getHeight());
		validate();

		// handle fullscreen
		if (displayModeChanged) {
			setDisplayMode(displayMode);
		}
	}

	/**
	 * Stops applet.
	 */
	public void stop() {
		// stop rendering
		stopRendering();
	}
	/**
	 * Destroys applet.
	 */
	public void destroy() {
		exit();
	}

	public void exit() {

		// stop rendering on the proper thread
		new ExitTask();
	}

	private final void stopRendering() {
		// Fullscreen is left before the render loop stops.
		if (displayMode != null)
			setDisplayMode(null);

		if (sceneTarget != null) {
			sceneTarget.getRenderLoop().stop();
		}
	}

	public void setAppLocation(Point p) {
		setLocation(p.x, p.y);
	}

	/**
	 * For independed access, we override it here.
	 */
	public Point getAppLocation() {
		return new Point(getX(), getY());
	}

	/**
	 * For independed access, we override it here.
	 */
	public void setAppSize(Size size) {
		setSize(size.width, size.height);
	}

	/**
	 * For independed access, we override it here.
	 */
	public Size getAppSize() {
		return new Size(getWidth(), getHeight());
	}

	public void setDisplayMode(DisplayMode displayMode) {
		// Before run() the mode is only stored and flagged, and run() replays it. The flag is
		// cleared first so that a later call is not replayed again.
		displayModeChanged = false;
		this.displayMode = displayMode;

		if (!starten) {
			displayModeChanged = true;
			return;
		}

		try {
			Method m;
			ISceneTarget sceneTarget = getSceneTarget();

			// Prefers the scene target's own public setDisplayMode. getMethod throws when it is
			// absent, and the empty catch turns that, or any invoke failure, into the reparenting
			// fallback below.
			if ((m = sceneTarget.getClass().getMethod("setDisplayMode", DisplayMode.class)) != null) {
				if (!m.isAccessible())
					m.setAccessible(true);
				m.invoke(sceneTarget, displayMode);
				return;
			}
		} catch (Throwable t) {
		}

		// reparent panel into a full screen frame
		SwingUtilities.invokeLater(new Runnable() {
			public final void run() {
				GLApplet.applyFullscreen(GLApplet.this);
			}
		});
	}

	/**
	 * Dummy function.
	 */
	public void setTitle(String title) {
		// there is no title in applet...
	}

	/**
	 * Initiates this frame <b>after</b> sceneTarget has been created.
	 */
	public void init(ISceneTarget sceneTarget, ApplicationSettings settings) {
		this.sceneTarget = sceneTarget;

		final Color4 color = settings.getBackgroundColor();
		panel.setBackground(new Color(GLFrame.toColorComponent(color.r), GLFrame.toColorComponent(color.g),
				GLFrame.toColorComponent(color.b), GLFrame.toColorComponent(color.a)));

		panel.setLayout(new BorderLayout());
		panel.setBackground(Color.black);
		panel.setSize(getWidth(), getHeight());

		// add panel to applets panel
		setContentPane(panel);

		// focuses and mouse listener
		IComponent comp;
		if ((comp = sceneTarget.getComponent()) != null) {
			Canvas canvas;
			// The canvas fills the panel's centre. A zero minimum size lets the layout shrink it
			// with the applet.
			if ((canvas = (Canvas)comp.getAwtCanvas()) != null) {
				// fill whole panel
				panel.setMinimumSize(new Dimension(0,0));
				panel.add(canvas, BorderLayout.CENTER);
			}
			comp.requestFocus();
			// Registered so that entering the canvas with the mouse brings focus back to the
			// scene.
			comp.addMouseListener(this);
		}

		validate();
	}

	/**
	 * @return glPanel, where the [GL]Canvas has to be placed, e.g.
	 * <pre>
	 * getGLPanel().add(sceneTarget.getComponent().getAwtCanvas(), BorderLayout.CENTER);
	 * </pre>
	 */
	protected final JPanel getGLPanel() {
		return panel;
	}

	public ISceneTarget getSceneTarget() {
		return sceneTarget;
	}

	private final void requestSceneFocus() {
		ISceneTarget st;
		if ((st = sceneTarget) != null) {
			IComponent comp;
			if ((comp = st.getComponent()) != null) {
				comp.requestFocus();
			}
		}
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			requestSceneFocus();
		}
	}

	public boolean mouseClicked(MouseEvent e) {return false;}
	public void mouseEntered(MouseEvent e) {
		// Only while the applet is active, so an inactive page does not take focus.
		if (isActive()) {
			requestSceneFocus();
		}
	}
	public void mouseExited(MouseEvent e) {
	}
	public boolean mousePressed(MouseEvent e) {return false;}
    public boolean mouseReleased(MouseEvent e) {return false;}

    /**
     * Displays JFrame which will show this applet as full screen,
     * or restores the original contentPane if no display mode is set.
     * @param frame applet whose display mode is applied
     */
    public static void applyFullscreen(GLApplet frame) {
    	// The fullscreen frame is built once and reused. Its size is taken from the mode in effect
    	// when it is created.
    	if (frame.displayMode != null) {
    		// set full screen frame, if needed
    		if (frame.fullscreenFrame == null) {
    			frame.fullscreenFrame = new JFrame();
    			frame.fullscreenFrame.setUndecorated(true);
    			frame.fullscreenFrame.setSize(frame.displayMode.width, frame.displayMode.height);
    			// reparent
    			frame.fullscreenFrame.setContentPane(frame.panel);
    			frame.fullscreenFrame.setResizable(false);
    		}
			AwtInterface.enterFullscreen(frame.fullscreenFrame, frame.displayMode);
			frame.fullscreenFrame.setVisible(true);
			frame.fullscreenFrame.validate();
			frame.panel.requestFocus();

    	} else {
    		// Leaving moves the panel back into the applet and disposes the frame, so the next
    		// fullscreen request builds a fresh one.
    		AwtInterface.exitFullscreen();
    		if (frame.fullscreenFrame != null) {
    			// reparent
    			frame.setContentPane(frame.panel);
    			frame.validate();
    			// dispose old frame
    			frame.fullscreenFrame.dispose();
    			frame.fullscreenFrame = null;
    		}
    	}
    }

	/**
	 * The constructor schedules or runs the work itself, so creating an instance is enough.
	 */
	final class ExitTask implements Runnable {

		private GLApplet applet;

		public ExitTask() {
			this.applet = GLApplet.this;

			// For JOGAMP, or when the current thread is not the render loop's, stopping is
			// deferred to the event thread. Otherwise it stops at once on this thread.
			if (GLApplet.this.sceneTarget != null && (GLApplet.this.sceneTarget.getGLApiName() == GLApiName.JOGAMP ||
					!RenderLoop.isCurrent())) {
				SwingUtilities.invokeLater(this);
			} else {
				run();
			}
		}

		public final void run() {
			applet.stopRendering();
		}
	}
}
