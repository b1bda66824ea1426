package com.ixledex.tutorial.standalone;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.FullscreenMode;
import com.ixledex.app.IApplication;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.opengl.GLApiName;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This is a standalone frame that contains the {@link IComponent}.
 *
 */
public class StandaloneUserWindow extends JFrame implements IApplication, WindowListener {
	private static final long serialVersionUID = 1L;
	
	private ISceneTarget sceneTarget;
	
	public static void main(String[] args) {
		StandaloneUserWindow userWindow = new StandaloneUserWindow();
		
		ApplicationSettings settings = new ApplicationSettings(GLApiName.JOGAMP, null, null);
		settings.setScene(StandaloneModelLoading.class);
		settings.setSceneSize(new Size(640, 480));
		
		IApplication app = settings.initApp(userWindow);
		app.run();
	}
	
	public void init(ISceneTarget sceneTarget, ApplicationSettings applicationSettings) {
		this.sceneTarget = sceneTarget;
		
		IComponent component = sceneTarget.getComponent();
		
		// The cast assumes getAwtCanvas() returns a java.awt.Canvas. Any other object throws
		// ClassCastException here.
		Canvas awtCanvas = (Canvas) component.getAwtCanvas();
		JLabel label = new JLabel("Label");
		JButton button = new JButton("Button");
		
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());
		contentPane.setMinimumSize(new Dimension(0, 0));
		awtCanvas.setPreferredSize(new Dimension(applicationSettings.getSceneSize().width, applicationSettings.getSceneSize().height));
		contentPane.add(awtCanvas, BorderLayout.CENTER);
		contentPane.add(label, BorderLayout.NORTH);
		contentPane.add(button, BorderLayout.SOUTH);
		
		setContentPane(contentPane);
		
		// Exit the application when the window is closed
		addWindowListener(this);
		// Swing neither hides nor disposes the frame on close. windowClosing calls exit() instead,
		// which stops the render loop before the JVM ends.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		
		// pack() must come first so that centering uses the packed size.
		pack();
		setLocationRelativeTo(null);
		
		component.requestFocus();
	}
	
	@Override
	public void run() {
		// Make frame visible after component initialized
		setVisible(true);
		sceneTarget.getRenderLoop().start();
	}
	
	/**
	 * Destroy the application (stop rendering loop and dispose the frame)
	 */
	public final void destroy() { new Termination(false); }
	
	/**
	 * Exit the application:
	 * <ul>
	 * <li>stop rendering loop
	 * <li>exit system
	 * </ul>
	 */
	@Override
	public final void exit() { new Termination(true); }
	
	/**
	 * Class that handle application's termination
	 *
	 */
	class Termination implements Runnable {
		
		// Flag used to indicate if system must be exited
		private final boolean exit;
		
		/**
		 * Create new Termination object.
		 * 
		 * @param exit indicate if system must be exited
		 */
		public Termination(final boolean exit) {
			this.exit = exit;
			// Creating a Termination is what performs the shutdown. If a scene target is set and
			// its render loop does not report isCurrent(), the work is queued on the Swing event
			// thread. Otherwise it runs right here, inside the constructor.
			if(StandaloneUserWindow.this.sceneTarget != null && !StandaloneUserWindow.this.getSceneTarget().getRenderLoop().isCurrent()) {
				SwingUtilities.invokeLater(this);// stop rendering loop to exit system
			}else {
				run();
			}
		}
		
		@Override
		public void run() {
			// Stop renderer thread
			if(StandaloneUserWindow.this.sceneTarget != null) {
				StandaloneUserWindow.this.sceneTarget.getRenderLoop().stop();
			}
			
			// System.exit skips dispose(). Only destroy() keeps the JVM running, and it just
			// disposes the frame.
			if(exit) { // Finish the application (and hence the JVM)
				System.exit(0);
			}else {
				StandaloneUserWindow.this.dispose();
			}
		}
	}
	
	/**
	 * Get the scene target.
	 * 
	 * @return Target
	 */
	public ISceneTarget getSceneTarget() {
		return this.sceneTarget;
	}

	/**
	 * Safely check <code>sceneTarget</code> and get the scene if available.
	 * 
	 * @return IScene
	 * @throws IllegalStateException if no {@link #sceneTarget}
	 */
	public IScene getScene() {
		// This throws until init() has stored a scene target.
		if(this.sceneTarget == null) {
			throw new IllegalStateException();
		}
		return this.sceneTarget.getScene();
	}
	
	public FullscreenMode getFullscreenMode() {
		// A new default mode is returned on every call, and setFullscreenMode ignores its
		// argument.
		return new FullscreenMode();
	}
	@Override
	public void setFullscreenMode(FullscreenMode fullscreenMode) {
		// Not supported
	}
	
	public void setAppLocation(Point location) {
		this.setLocation(location.x, location.y);
	}
	public Point getAppLocation() {
		return new Point(this.getX(), this.getY());
	}
	
	public void setAppSize(Size size) {
		this.setSize(size.width, size.height);
	}
	public Size getAppSize() {
		return new Size(this.getWidth(), this.getHeight());
	}
	
	@Override
	public void windowIconified(WindowEvent e) {
		// The field is read once so the null check and the call see the same reference.
		ISceneTarget sceneTarget = this.sceneTarget;
		if(sceneTarget != null) {
			sceneTarget.getRenderLoop().pause();
		}
	}
	@Override
	public void windowDeiconified(WindowEvent e) {
		ISceneTarget sceneTarget = this.sceneTarget;
		if(sceneTarget != null) {
			sceneTarget.getRenderLoop().resume();
		}
	}
	@Override
	public void windowOpened(WindowEvent e) {}
	@Override
	public void windowClosed(WindowEvent e) {}
	@Override
	public void windowActivated(WindowEvent e) {}
	@Override
	public void windowDeactivated(WindowEvent e) {}
	
	/**
	 * Event indicated window closing event
	 * @param e
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		// Closing the window always ends the JVM, not only this frame.
		this.exit();
	}
}
