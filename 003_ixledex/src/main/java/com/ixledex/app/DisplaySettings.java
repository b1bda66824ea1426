package com.ixledex.app;

import com.ixledex.math.Size;
import com.ixledex.scene.DisplayMode;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import internal.DisplayModeMatcher;

/**
 * Display settings.
 * <p>
 * Namely the display mode.
 */
public class DisplaySettings {
	
	/**
	 * Should use fullscreen
	 */
	private boolean fullscreen;
	/**
	 * Screen resolution for fullscreen
	 */
	private Size screenResolution;

	/**
	 * Constructor.
	 * Without fullscreen-mode
	 */
	public DisplaySettings() {
		this(false, null);
	}
	
	/**
	 * @param fullscreen true if fullscreen, false if windowed
	 * @param screenResolution resolution for fullscreen, or null for the current one
	 */
	public DisplaySettings(boolean fullscreen, Size screenResolution) {
		this.fullscreen = fullscreen;
		this.screenResolution = screenResolution;
	}
	
	/**
	 * Sets fullscreen
	 */
	public DisplaySettings setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
		return this;
	}
	
	/**
	 * @return if fullscreen
	 */
	public boolean isFullscreen() {
		return fullscreen;
	}
	
	/**
	 * Sets screen resolution
	 */
	public DisplaySettings setScreenResolution(Size screenResolution) {
		this.screenResolution = screenResolution;
		return this;
	}
	
	/**
	 * @return screen resolution
	 */
	public Size getScreenResolution() {
		return screenResolution;
	}
	
	/**
	 * Applies settings onto application
	 */
	public final void apply(IApplication frame) {
		// Stays null unless fullscreen, so applying windowed settings passes null, and the frame
		// leaves any display mode.
		DisplayMode displayMode = null;
		if (isFullscreen()) {
			final GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			final java.awt.DisplayMode dm;
			Size sr = getScreenResolution();
			if (sr == null) {
				// set current 
				dm = gd.getDisplayMode();
			} else {
				final java.awt.DisplayMode[] dms = gd.getDisplayModes();
				final java.awt.DisplayMode cdm = gd.getDisplayMode();
				// Keeping the current depth and rate means only the resolution changes. For
				// example, 1024x768 on a 32-bit, 60 Hz desktop is first sought as 1024x768, 32
				// bit, 60 Hz.
				int bits = cdm.getBitDepth();
				int frequency = cdm.getRefreshRate(); 
				// find display mode (first bits/frequency, then any bits/frequency)
				java.awt.DisplayMode dm2;
				dm2 = DisplayModeMatcher.match(dms, sr.width, sr.height, bits, frequency);
				if (dm2 == null)
					dm2 = DisplayModeMatcher.match(dms, sr.width, sr.height, -1, -1);

				// With no mode of the requested size, fullscreen still happens at the desktop's
				// current mode.
				if (dm2 != null) {
					dm = dm2;
				} else {
					// fall back to current mode
					dm = cdm;
				}
			}
			displayMode = new DisplayMode(dm.getWidth(), dm.getHeight(), dm.getBitDepth(), dm.getRefreshRate());
		}
		frame.setDisplayMode(displayMode);
	}

}
