/*
 * Switches a window on the default screen device into and out of exclusive fullscreen, picking the
 * display mode through FullscreenMode.searchClosest. The first mode search saves the device's
 * current mode in savedMode; exitFullscreen restores it once and clears it, so the next entry
 * saves afresh. Entry and exit are synchronized on the class, and their failures are logged rather
 * than thrown.
 */
package com.ixledex.awt.display;

import com.ixledex.app.FullscreenMode;
import com.ixledex.io.log.Log;
import com.ixledex.math.Size;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class AwtDisplay
{
	private static DisplayMode	savedMode;
	
	
	public static synchronized void enterFullscreen(Window window, FullscreenMode fullscreenMode)
	{
		try
		{
			GraphicsDevice graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			DisplayMode displayMode = searchClosestDisplayMode(fullscreenMode);
			// The window takes the chosen mode's size before it becomes the fullscreen window.
			window.setSize(displayMode.getWidth(), displayMode.getHeight());
			
			graphicsDevice.setFullScreenWindow(window);
			graphicsDevice.setDisplayMode(displayMode);
		}
		catch (Exception exc)
		{
			Log.printStack(exc);
		}
	}
	
	public static synchronized void exitFullscreen()
	{
		try
		{
			GraphicsDevice graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			DisplayMode displayMode;
			if ((displayMode = savedMode) != null)
			{
				graphicsDevice.setDisplayMode(displayMode);
				savedMode = null;
			}
			
			graphicsDevice.setFullScreenWindow(null);
		}
		catch (Exception exc)
		{
			Log.printStack(exc);
		}
	}
	
	public static DisplayMode searchClosestDisplayMode(FullscreenMode fullscreenMode)
	{
		GraphicsDevice graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		DisplayMode currentMode = graphicsDevice.getDisplayMode();
		// Kept across repeated entries, so the mode from before the first entry is the one
		// restored.
		if (savedMode == null)
		{
			savedMode = currentMode;
		}
		
		// Passes all device modes, the current mode, and accessors for width, height, bit depth
		// and refresh rate, then takes the first entry of the returned list.
		return fullscreenMode.searchClosest(Arrays.asList(graphicsDevice.getDisplayModes()), currentMode, DisplayMode::getWidth, DisplayMode::getHeight, DisplayMode::getBitDepth, DisplayMode::getRefreshRate).get(0);
	}
	
	public static Set<Size> getScreenResolutions()
	{
		// Ordered by width then height, so modes that differ only in depth or refresh rate
		// collapse; for example, 1920x1080 at 60 Hz and at 144 Hz become one entry.
		Set<Size> resolutions = new TreeSet<>(Comparator.comparing(Size::getWidth).thenComparing(Size::getHeight));
		for (DisplayMode displayMode : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayModes())
		{
			resolutions.add(new Size(displayMode.getWidth(), displayMode.getHeight()));
		}
		
		return resolutions;
	}
}
