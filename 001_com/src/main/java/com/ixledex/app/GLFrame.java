/*
 * A Swing window that places a scene target's AWT canvas inside a shared panel, drives the scene's
 * render loop, and switches between windowed and fullscreen display. Call init before run: init
 * stores the scene target and closing callback, installs the panel and canvas, and records the
 * fullscreen mode, and run then shows the window, applies any fullscreen request held back until
 * start, and starts the render loop. Fullscreen moves the panel into a separate undecorated frame
 * and later moves it back, and windowArea holds the requested location and size so they can be
 * reapplied when fullscreen ends. Iconify events pause and resume the loop, and closing goes
 * through ExitTask, which leaves fullscreen and stops the loop before exiting or disposing.
 */
package com.ixledex.app;

import com.ixledex.awt.display.AwtDisplay;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.opengl.GLApiName;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.util.Reflection;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class GLFrame extends JFrame implements IApplication, MouseListener, WindowListener
{
	private static final long		serialVersionUID	= 1;
	
	private ISceneTarget			sceneTarget;
	private Consumer<IApplication>	closingFunction;
	
	private final JPanel			glPanel				= new JPanel();
	/**
	 * Set by run; until it is true, setFullscreenMode only stores the mode and marks it pending.
	 */
	private boolean					started;
	private boolean					locationSet;
	private boolean					sizeSet;
	private boolean					fullscreenPending;
	
	private FullscreenMode			fullscreenMode		= new FullscreenMode();
	
	/**
	 * Location -1,-1 and size 0x0 mean there is nothing to restore; updateFullscreen resets the
	 * area to these values after reapplying it.
	 */
	private Area					windowArea			= new Area(-1, -1, 0, 0);
	/**
	 * Holds glPanel while fullscreen is on; it is null while windowed.
	 */
	private JFrame					fullscreenFrame;
	
	
	@Override
	public final void run()
	{
		// Must be true before the pending fullscreen is applied, or setFullscreenMode would just
		// mark it pending again.
		started = true;
		setVisible(true);
		
		if (fullscreenPending)
		{
			setFullscreenMode(fullscreenMode);
		}
		if (sceneTarget != null)
		{
			sceneTarget.getRenderLoop().start();
		}
	}
	
	@Override
	public final void destroy()
	{
		close(false);
	}
	
	@Override
	public final void exit()
	{
		close(true);
	}
	
	private final void close(boolean exit)
	{
		ExitTask exitTask = new ExitTask(exit);
		
		// Exits at once when there is no scene target, or when the API is not JOGAMP and the
		// render loop reports isCurrent; otherwise the exit is queued on the Swing event queue.
		if (sceneTarget == null || (sceneTarget.getGLApiName() != GLApiName.JOGAMP && sceneTarget.getRenderLoop().isCurrent()))
		{
			exitTask.run();
		}
		else
		{
			SwingUtilities.invokeLater(exitTask);
		}
	}
	
	@Override
	public final void setTitle(String title)
	{
		SwingUtilities.invokeLater(() -> super.setTitle(title));
	}
	
	@Override
	public final void setAppLocation(Point point)
	{
		locationSet = true;
		// Recorded even while windowed, so a later exit from fullscreen puts the frame back here.
		windowArea.setLocation(point.x, point.y);
		
		if (!fullscreenMode.isFullscreen())
		{
			setLocation(point.x, point.y);
		}
	}
	
	@Override
	public final Point getAppLocation()
	{
		return new Point(getX(), getY());
	}
	
	@Override
	public final void setAppSize(Size size)
	{
		sizeSet = true;
		windowArea.setSize(size.width, size.height);
		
		if (!fullscreenMode.isFullscreen())
		{
			setSize(size.width, size.height);
		}
	}
	
	@Override
	public final Size getAppSize()
	{
		return new Size(getWidth(), getHeight());
	}
	
	@Override
	public final void setFullscreenMode(FullscreenMode fullscreenMode)
	{
		// Cleared first so that a call after start drops any leftover pending flag.
		fullscreenPending = false;
		this.fullscreenMode = fullscreenMode;
		if (!started)
		{
			fullscreenPending = true;
			
			return;
		}
		
		try
		{
			ISceneTarget target;
			Method method;
			// If the scene target's class declares its own setFullscreenMode(FullscreenMode), that
			// method does the switch and the Swing path is skipped; any failure, including a null
			// target, falls through to updateFullscreen.
			if ((method = Reflection.getMethod((target = getSceneTarget()).getClass(), "setFullscreenMode", FullscreenMode.class)) != null)
			{
				Reflection.invoke(target, method, fullscreenMode);
				
				return;
			}
		}
		catch (Throwable e)
		{
			
		}
		
		SwingUtilities.invokeLater(this::updateFullscreen);
	}
	
	private final void updateFullscreen()
	{
		if (fullscreenMode.isFullscreen())
		{
			// Created once and reused on each later fullscreen entry until leaving fullscreen
			// disposes it.
			if (fullscreenFrame == null)
			{
				fullscreenFrame = new JFrame();
				fullscreenFrame.setUndecorated(true);
				fullscreenFrame.setContentPane(glPanel);
				fullscreenFrame.setResizable(false);
			}
			AwtDisplay.enterFullscreen(fullscreenFrame, fullscreenMode);
			fullscreenFrame.setVisible(true);
			fullscreenFrame.validate();
		}
		else
		{
			AwtDisplay.exitFullscreen();
			
			if (fullscreenFrame != null)
			{
				// The frame is hidden while the panel moves back, then restored to its earlier
				// visibility.
				boolean visible = isVisible();
				setVisible(false);
				setContentPane(glPanel);
				validate();
				
				fullscreenFrame.dispose();
				fullscreenFrame = null;
				
				// Example: windowArea (100, 50, 800, 600) moves the frame to 100,50, packs the
				// returned panel, sizes it to 800x600, then resets to (-1, -1, 0, 0).
				if (windowArea.x != -1 && windowArea.y != -1)
				{
					setLocation(windowArea.x, windowArea.y);
					windowArea.setLocation(-1, -1);
				}
				if (windowArea.width != 0 && windowArea.height != 0)
				{
					pack();
					setSize(windowArea.width, windowArea.height);
					windowArea.setSize(0, 0);
				}
				
				setVisible(visible);
			}
		}
		// Focus goes back to the panel after either switch.
		glPanel.requestFocus();
	}
	
	/**
	 * Sets up the content panel, window listeners and scene canvas.
	 * @param sceneTarget The scene target
	 * @param settings The application settings
	 */
	@Override
	public final void init(ISceneTarget sceneTarget, ApplicationSettings settings)
	{
		this.sceneTarget = sceneTarget;
		closingFunction = settings.getClosingFunction();
		Color4 backgroundColor = settings.getBackgroundColor();
		// Color4 components are scaled from the 0 to 1 range by toColorComponent.
		glPanel.setBackground(new Color(toColorComponent(backgroundColor.r), toColorComponent(backgroundColor.g), toColorComponent(backgroundColor.b), toColorComponent(backgroundColor.a)));
		glPanel.setLayout(new BorderLayout());
		setContentPane(glPanel);
		
		addWindowListener(this);
		// Closing is left to windowClosing, which runs the closing function or exit.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		IComponent component;
		if ((component = sceneTarget.getComponent()) != null)
		{
			Canvas canvas;
			if ((canvas = (Canvas)component.getAwtCanvas()) != null)
			{
				glPanel.setMinimumSize(new Dimension(0, 0));
				glPanel.add(canvas, BorderLayout.CENTER);
			}
			// Packing and centering happen only when setAppSize or setAppLocation was not called
			// before init.
			if (!sizeSet)
			{
				pack();
			}
			if (!locationSet)
			{
				setLocationRelativeTo(null);
			}
			
			component.requestFocus();
			component.addMouseListener(this);
		}
		
		// Before run this only stores the mode as pending.
		setFullscreenMode(settings.getFullscreenMode());
		// The scene size is applied only when starting windowed.
		if (!settings.getFullscreenMode().isFullscreen() && component != null)
		{
			Size sceneSize = settings.getSceneSize();
			sceneTarget.getComponent().setSize(sceneSize.width, sceneSize.height);
		}
	}
	
	protected final JPanel getGLPanel()
	{
		return glPanel;
	}
	
	@Override
	public final ISceneTarget getSceneTarget()
	{
		return sceneTarget;
	}
	
	private final void focusScene()
	{
		ISceneTarget target;
		IComponent component;
		if ((target = sceneTarget) != null && (component = target.getComponent()) != null)
		{
			component.requestFocus();
		}
	}
	
	@Override
	public final void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if (visible)
		{
			focusScene();
		}
	}
	
	@Override
	public final void mouseEntered(MouseEvent event)
	{
		// Refocuses only when this frame is the active window.
		if (isActive())
		{
			focusScene();
		}
	}
	
	@Override
	public final boolean mouseClicked(MouseEvent event)
	{
		return false;
	}
	
	@Override
	public final boolean mousePressed(MouseEvent event)
	{
		return false;
	}
	
	@Override
	public final boolean mouseReleased(MouseEvent event)
	{
		return false;
	}
	
	@Override
	public final void mouseExited(MouseEvent event)
	{
	
	}
	
	@Override
	public final void windowOpened(WindowEvent event)
	{
	
	}
	
	@Override
	public final void windowClosed(WindowEvent event)
	{
	
	}
	
	@Override
	public final void windowIconified(WindowEvent event)
	{
		ISceneTarget target;
		if ((target = sceneTarget) != null)
		{
			// The render loop is paused while minimized and resumed by windowDeiconified.
			target.getRenderLoop().pause();
		}
	}
	
	@Override
	public final void windowDeiconified(WindowEvent event)
	{
		ISceneTarget target;
		if ((target = sceneTarget) != null)
		{
			target.getRenderLoop().resume();
		}
	}
	
	@Override
	public final void windowActivated(WindowEvent event)
	{
		focusScene();
	}
	
	@Override
	public final void windowDeactivated(WindowEvent event)
	{
	
	}
	
	@Override
	public final void windowClosing(WindowEvent event)
	{
		// A closing function replaces the default exit entirely.
		if (closingFunction != null)
		{
			closingFunction.accept(this);
		}
		else
		{
			exit();
		}
	}
	
	/**
	 * Shutdown sequence shared by destroy and exit; exitProcess chooses between ending the JVM and
	 * disposing only this frame.
	 */
	final class ExitTask implements Runnable
	{
		private final boolean	exitProcess;
		private GLFrame			frame;
		
		
		public ExitTask(boolean exit)
		{
			frame = GLFrame.this;
			this.exitProcess = exit;
		}
		
		@Override
		public final void run()
		{
			// Leaving fullscreen first restores the display mode and brings the panel back; since
			// started is true, this goes through the reflective call or a queued updateFullscreen.
			if (frame.fullscreenMode.isFullscreen())
			{
				frame.fullscreenMode.setFullscreen(false);
				frame.setFullscreenMode(frame.fullscreenMode);
			}
			
			if (frame.sceneTarget != null)
			{
				frame.sceneTarget.getRenderLoop().stop();
			}
			if (this.exitProcess)
			{
				// Queued on the event queue, so it runs after any updateFullscreen queued just
				// above.
				SwingUtilities.invokeLater(() -> System.exit(0));
			}
			else
			{
				frame.dispose();
			}
		}
	}
	
	/**
	 * Example: 1.0f gives 255, and 0.5f gives 127 because the cast truncates 127.5.
	 */
	static int toColorComponent(float component)
	{
		return (int)(component * 255f);
	}
	
	@Override
	public final FullscreenMode getFullscreenMode()
	{
		return fullscreenMode;
	}
}
