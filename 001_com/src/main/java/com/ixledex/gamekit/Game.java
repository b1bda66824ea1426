/*
 * Runs a set of screens and a registry of services. Once init has stored the timer and input from
 * the scene, update forwards elapsed time to the current screen. Screen switches and exit are only
 * requested by setNextScreen and requestExit. Render applies them after skipping that frame's
 * draw: it unloads the old screen, then loads the new one or ends the program.
 */
package com.ixledex.gamekit;

import com.ixledex.io.input.IInput;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;
import com.ixledex.util.TimerSystem;

import java.util.HashMap;

public class Game {

	protected static final boolean DEBUG = false;

	private final GameScreen[] screens;

	/**
	 * Keyed by the exact runtime class from getClass, so a lookup by an interface or superclass
	 * finds nothing.
	 */
	private final HashMap<Class<?>, IService> services;

	/**
	 * A value of -1 means no screen is active, and getCurrentScreen then returns null.
	 */
	private int currentScreenIndex;

	private GameScreen nextScreen;
	private boolean exitRequested;

	private SceneView sceneView;
	private ISceneTarget sceneTarget;
	private TimerSystem timer;
	private IInput input;
	private IGameSandbox sandbox;

	public Game(GameScreen[] screens) {
		this.screens = screens;
		this.currentScreenIndex = -1;
		this.services = new HashMap<Class<?>, IService>();
	}
	
	public final void registerService(IService service) {
		Class<?> clazz = service.getClass();
		// Registering a second service of the same concrete class throws and keeps the first one.
		if (services.containsKey(clazz)) throw new IllegalArgumentException();
		services.put(clazz, service);
	}

	public final <T extends IService> T getService(Class<T> clazz) {
		@SuppressWarnings("unchecked")
		T t = (T) services.get(clazz);
		return t;
	}

	public final <T extends IService> T unregisterService(Class<T> clazz) {
		@SuppressWarnings("unchecked")
		T t = (T) services.remove(clazz);
		return t;
	}
	
	public final void init(ISceneTarget sceneTarget) {
		this.sceneTarget = sceneTarget;
		// The cast throws ClassCastException if the target's scene is not a Scene; update needs
		// the timer set here.
		Scene scene = (Scene) sceneTarget.getScene();
		this.timer = scene.getTimer();
		this.input = scene.getInput();
	}

	protected final ISceneTarget getSceneTarget() {
		return sceneTarget;
	}

	public TimerSystem getTimer() {
		return timer;
	}

	public IInput getInput() {
		return input;
	}
	
	public final void setSceneView(SceneView sceneView) {
		if (sceneView == null) throw new IllegalArgumentException();
		this.sceneView = sceneView;
	}

	public final SceneView getSceneView() {
		return sceneView;
	}
	
	public final void setSandbox(IGameSandbox sandbox) {
		this.sandbox = sandbox;
	}
	
	public final IGameSandbox getSandbox() {
		return sandbox;
	}
	
	public final boolean isSandboxUseCamera() {
		return sandbox == null || sandbox.isUseCamera();
	}
	
	public final GameScreen getScreen(String name) {
		for (GameScreen screen : screens) {
			if (screen.getName().equals(name)) return screen;
		}
		return null;
	}

	public final GameScreen getCurrentScreen() {
		if (currentScreenIndex < 0) return null;
		return screens[currentScreenIndex];
	}

	public final void setNextScreen(GameScreen nextScreen) {
		this.nextScreen = nextScreen;
	}

	public final void requestExit() {
		exitRequested = true;
	}

	public final void update(IInput input) {
		final GameScreen currentScreen = getCurrentScreen();
		// Uses the input passed in, not the one stored by init.
		if (currentScreen != null) currentScreen.update(timer.getTimePassedMillis(), input);
	}
	
	public final void render(IGLApi api) {
		// False when a switch or exit is pending, so the current screen is not drawn in that
		// frame.
		boolean firstRun = nextScreen == null && !exitRequested;
		final GameScreen currentScreen = getCurrentScreen();

		// Only render when no screen change or exit is pending
		if (firstRun && currentScreen != null) currentScreen.render(api);
		
		// next screen
		
		if (nextScreen != null && !exitRequested) {
			final GameScreen newScreen = nextScreen;
			// Cleared before load, so a setNextScreen call made during load stays pending for the
			// next frame.
			nextScreen = null;
			
			int newScreenIndex = -1;
			
			for (int i=0; i<screens.length; i++) {
				if (screens[i] == newScreen) {
					newScreenIndex = i;
					break;
				}
			}

			// Captured before the index changes so the outgoing screen can still be unloaded.
			final GameScreen currentScreen2 = getCurrentScreen();
			
			// Set even when the screen is not in the array; then the index becomes -1, no screen
			// is current, and neither unload nor load runs.
			currentScreenIndex = newScreenIndex;
			
			if (newScreenIndex >= 0) {
				
				if (currentScreen2 != null) currentScreen2.unload(api);
				newScreen.load(this);

		  }
		  
		}
		
		// exit
		
		if (exitRequested) {
			// Cleared first so the exit steps run once; a pending nextScreen is left untouched
			// when exit is requested.
			exitRequested = false;

			GameScreen currentScreen2 = getCurrentScreen();
			if (currentScreen2 != null) currentScreen2.unload(api);
			IGameSandbox sandbox;
			// A sandbox takes over exit, and the application exit is used only when none is set.
			if ((sandbox = this.sandbox) != null) {
				sandbox.exit();
			} else {
				getSceneTarget().getApplication().exit();
			}
			
		}
		
	}

}
