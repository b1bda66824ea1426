package com.ixledex.app;

import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.util.Array;

import java.lang.reflect.Constructor;
import java.util.function.Consumer;

import internal.SettingsDialog;

/**
 * Application settings.
 * <p>
 * Namely a scene and renderer should be set.
 * <p>
 * Instantiate a scene using Class
 */
public final class ApplicationSettings {

	/**
	 * Open GL api.
	 */
	private GLApiName openGLApi;
	/**
	 * Whether the open GL api is read only.
	 */
	private boolean glApiReadOnly;
	/**
	 * Scene, may be null (no scene)
	 */
	private Class<? extends IScene> scene;
	/**
	 * Default size of scene, or null
	 * May be used for frames which are not shown in fullscreen mode,
	 * or by offscreen-scenes.
	 */
	private Size sceneSize;
	/**
	 * Background color. Default = Color4.black
	 */
	private Color4 backgroundColor = Color4.black;
	/**
	 * Closing function, may be null.
	 */
	private Consumer<IApplication> closingFunction = null;
	/**
	 * Display settings, may be null.
	 */
	private DisplaySettings displaySettings;
	/**
	 * Display capabilities, may be null.
	 */
	private final DisplayCapabilities displayCapabilities;
	/**
	 * Shared OpenGL context (optional).
	 */
	private final IGLApi glContextShared;
	/**
	 * Use multiple contexts.
	 */
	private boolean useMultipleContext;

	// disable DirectDraw usage of Java2D
	static {
		try {
			// Runs once when the class loads, before any frame is made, so Java2D reads the
			// property in time. A failure is only logged, so loading this class never fails
			// because of it.
			System.setProperty("sun.java2d.noddraw", "true");
		} catch (Throwable t) {
			Log.printStack(t);
		}
	}
	
	/**
	 * Constructor, with no display capabilities.<br>
	 * And no context sharing.
	 */
	public ApplicationSettings(GLApiName openGLApi) {
		this(openGLApi, null, null);
	}
	
	public ApplicationSettings(GLApiName openGLApi, DisplayCapabilities displayCapabilities, IGLApi glContextShared) {
		this.openGLApi = openGLApi;
		this.displayCapabilities = displayCapabilities;
		this.glContextShared = glContextShared;
	}

	/**
	 * Returns open GL api.
	 */
	public final GLApiName getOpenGLApi() {
		return openGLApi;
	}

	/**
	 * Sets a new open GL api.
	 * @throws RuntimeException if api is read only or not supported
	 */
	public final void setOpenGLApi(GLApiName openGLApi) {
		// The api is stored before the support check, so after the exception getOpenGLApi still
		// returns the rejected value until checkGLApi replaces it.
		if (!glApiReadOnly) {
			this.openGLApi = openGLApi;
			if (!GLApiName.isSupported(openGLApi))
				throw unsupportedApiError();
		} else {
			throw new RuntimeException("Renderer is read only");
		}
	}

	/**
	 * Sets the closing function,
	 * May be null
	 */
	public final void setClosingFunction(Consumer<IApplication> app) {
		closingFunction = app;
	}

	/**
	 * Returns closing function, may be null.
	 */
	public final Consumer<IApplication> getClosingFunction() {
		return closingFunction;
	}

	/**
	 * Returns background color.
	 */
	public final Color4 getBackgroundColor() {
		return backgroundColor;
	}

	public final void setBackgroundColor(Color4 backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Sets read-only flag for open GL api.
	 */
	public final ApplicationSettings setGLApiReadOnly(boolean glApiReadOnly) {
		this.glApiReadOnly = glApiReadOnly;
		return this;
	}

	/**
	 * Returns if open GL api should not be changed.
	 */
	public final boolean isGLApiReadOnly() {
		return glApiReadOnly;
	}

	/**
	 * Sets a scene.
	 * <p>
	 * By default no scene will be set (null).
	 */
	public final ApplicationSettings setScene(Class<? extends IScene> scene) {
		this.scene = scene;
		return this;
	}

	/**
	 * Returns scene, or null.
	 */
	public final Class<? extends IScene> getScene() {
		return scene;
	}

	/**
	 * Sets size of scene, or null.
	 */
	public final ApplicationSettings setSceneSize(Size sceneSize) {
		this.sceneSize = sceneSize;
		return this;
	}

	/**
	 * Returns optional size of scene, or null.
	 * Used for frames, which are not set into fullscreen mode.
	 */
	public final Size getSceneSize() {
		return sceneSize;
	}
	
	/**
	 * Sets use multiple context
	 */
	public final ApplicationSettings setUseMultipleContext(boolean useMultipleContext) {
		this.useMultipleContext = useMultipleContext;
		return this;
	}
	
	/**
	 * Returns if multiple context will be used.
	 */
	public final boolean isUseMultipleContext() {
		return useMultipleContext;
	}
	
	/**
	 * Sets DisplaySettings
	 * May be null
	 */
	public final ApplicationSettings setDisplaySettings(DisplaySettings displaySettings) {
		this.displaySettings = displaySettings;
		return this;
	}
	
	/**
	 * Returns DisplaySettings
	 * May be null
	 */
	public final DisplaySettings getDisplaySettings() {
		return displaySettings;
	}

	/**
	 * Returns display capabilities, or null.
	 */
	public final DisplayCapabilities getDisplayCapabilities() {
		return displayCapabilities;
	}
	
	public final IGLApi getGLContextShared() {
		return glContextShared;
	}
	
	/**
	 * Shows this ApplicationSettings in a dialog.
	 */
	public final void showDialog() {
		SettingsDialog.show(this);
	}

	/**
	 * Creates a new application using a new GLFrame.
	 * @return application, or null on failure
	 */
	public final IApplication createApp() {
		return initApp(null);
	}

	/**
	 * Inits applicationSettings.
	 * <p>
	 * Uses a new frame (GLFrame) if newFrame is null.<br>
	 * Otherwise newFrame (as IApplication) will be returned <b>after</b> initation,
	 * unless the created scene target is an IApplication itself.
	 * @param newFrame optional frame (IApplication), or null to instantiate a new GLFrame
	 * @return the initialized application, or null on failure
	 */
	public final IApplication initApp(IApplication newFrame) {
		// Unlike the other failures below, an unusable api is thrown to the caller rather than
		// turned into a null result.
		checkGLApi();

		// A caller-supplied frame means the scene target is embedded as a canvas; a new GLFrame
		// gets a windowed target.
		boolean canvas = newFrame != null;

		if (newFrame == null) {
			try {
				// create
				newFrame = new GLFrame();
			} catch (Throwable t) {
				Log.printStack(t);
				return null;
			}
		} 

		ISceneTarget sceneTarget;
		try {
			sceneTarget = createSceneTarget(newFrame, canvas);
		} catch (Throwable t) {
			Log.printStack(t);
			return null;
		}

		// When the target is itself an application, it replaces the frame: it is the one
		// initialised and returned.
		if (sceneTarget instanceof IApplication) {
			newFrame = (IApplication)sceneTarget;
		}

		// init frame
		newFrame.init(sceneTarget, this);
		// apply display settings
		DisplaySettings ds;
		// Applied after init, so a fullscreen mode reaches a frame that already holds its scene
		// target.
		if ((ds = getDisplaySettings()) != null) {
			ds.apply(newFrame);
		}
		return newFrame;
	}

	/**
	 * Creates an offscreen application for the scene.
	 * @return application, or null
	 * @throws IllegalArgumentException if scene or scene size is missing
	 */
	public final IApplication createAppOffscreen() {
		// Missing arguments throw, but failures while building the offscreen app are logged and
		// give null.
		final Class<? extends IScene> sc = getScene();
		if (sc != null) {
			if (getSceneSize() != null) {
				// check/set api
				checkGLApi();
				try {
					IApplication offscreenApp = instantiateOffscreenApp();
					ISceneTarget sceneTarget = offscreenApp.getSceneTarget();
					final IScene scene = instantiateScene(sc, sceneTarget);

					// The scene is constructed with the target first and only then handed to it,
					// so scene constructors must not rely on an initialised target.
					sceneTarget.init(scene, getDisplayCapabilities(), getGLContextShared());

					return offscreenApp;
				} catch (Throwable t) {
					Log.printStack(t);
				}
			} else {
				throw new IllegalArgumentException("Offscreen requires scene size"); 
			}
		} else {
			throw new IllegalArgumentException("Scene missing"); 
		}
		return null;
	}

	/**
	 * Initiates a new ISceneTarget (by currently set open GL api).
	 * @param frame container frame
	 * @param embedded true if a canvas is required, false if app is visible/windowed
	 * @return scene target corresponding to frame
	 * @throws Exception if scene target could not be initiated
	 */
	public final ISceneTarget createSceneTarget(final IApplication frame, final boolean embedded) throws Exception {
		// scene target
		final ISceneTarget sceneTarget;
		try {
			sceneTarget = instantiateSceneTarget(frame, embedded);
		} catch (Exception e) {
			Log.printStack(e);
			throw e;
		}

		// instantiate scene				
		final IScene scene = getScene() != null ? instantiateScene(getScene(), sceneTarget) : null;
		// set
		try {
			// init scene target				
			sceneTarget.init(scene, getDisplayCapabilities(), getGLContextShared());

			// init frame size
			Size s = null;
			DisplaySettings ds;
			// use scene size unless fullscreen
			if ((ds = getDisplaySettings()) == null || !ds.isFullscreen()) {
				s = getSceneSize();
			}

			if (s == null && !embedded)
				s = new Size(640, 480);

			if (s != null) {
				sceneTarget.getComponent().setSize(s.width, s.height);
			}
			return sceneTarget;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Checks open GL api.
	 * <p>
	 * If the open GL api is not set or not supported, the first available api is selected.
	 * @throws RuntimeException if api is not supported and can not be changed (read only)
	 */
	private final void checkGLApi() {
		// init OpenGLAPI
		boolean ok = getOpenGLApi() != null && GLApiName.isSupported(getOpenGLApi());
		// Falls back to the first available api only when not read only. With none available, ok
		// stays false and the error below is thrown.
		if (!ok) {
			if (!isGLApiReadOnly()) {
				// auto select
				final Array<GLApiName> available = GLApiName.getApiAvailables();
				if (!available.isEmpty()) {
					setOpenGLApi(available.get(0));
					ok = true;					
				}
			}
		}
		if (ok) {
			// For example, a GL ES version 2 capability logs "OpenGL Es 2 api: ..."; a version of
			// 0 or less is left out.
			String glEs = "";
			String version = "";
			if (displayCapabilities != null) {
				if (displayCapabilities.isGLEsApi())
					glEs = " Es";			
				if (displayCapabilities.getGLApiVersion() > 0)
					version = " " + displayCapabilities.getGLApiVersion();
			}

			Log.printf("OpenGL%s%s api: %s\n", glEs, version, getOpenGLApi());
		} else {
			throw unsupportedApiError();
		}
	}

	private static RuntimeException unsupportedApiError() {
		return new RuntimeException("OpenGL api not supported");
	}

	/**
	 * Instantiates sceneTarget using current OpenGL api.
	 * @param container app
	 * @param embedded embedded/canvas or framed/windowed component
	 * @return the instantiated scene target
	 */
	private ISceneTarget instantiateSceneTarget(IApplication container, final boolean embedded) throws Exception {
		// class
		Class<?> clazz;
		// Each api maps to a target class loaded by name. JOGAMP picks a window or a canvas by
		// embedded; LWJGL picks by the multiple-context flag.
		switch (getOpenGLApi()) {
		case JSR231:
			clazz = Class.forName("com.ixledex.scene.target.jsr231.GLCanvas_jsr231");
			break;
		case JOGL1:
			clazz = Class.forName("com.ixledex.scene.target.jogl.GLCanvas_jogl");
			break;
		case JOGAMP:
			if (!embedded)
				clazz = Class.forName("com.ixledex.scene.target.jogamp.NativeWindow_jogamp");
			else 
				clazz = Class.forName("com.ixledex.scene.target.jogamp.NativeCanvas_jogamp");
			break;
		case ANDROID:
			clazz = Class.forName("com.ixledex.scene.target.android.SceneTarget_android");
			break;
		case GL4JAVA:
			clazz = Class.forName("com.ixledex.scene.target.gl4java.GLCanvas_gl4java");
			break;
		case LWJGL:
			if (isUseMultipleContext())
				clazz = Class.forName("com.ixledex.scene.target.lwjgl.GLCanvas_lwjgl");
			else 
				clazz = Class.forName("com.ixledex.scene.target.lwjgl.GLCanvasDisplay_lwjgl");
			break;
		default:
			throw unsupportedApiError();
		}

		// instantiate
		ISceneTarget sceneTarget = null;

		{
			// Takes the first public one-argument constructor that accepts the container's class.
			// If it throws, this is logged and the next match is tried. If none succeeds, the
			// public no-argument constructor is used, and its failure propagates.
			Constructor<?>[] ctors = clazz.getConstructors();
			for (Constructor<?> ctor : ctors) {
				if (ctor.getParameterTypes().length == 1 &&
						ctor.getParameterTypes()[0].isAssignableFrom(container.getClass())) {
					try {					
						sceneTarget = (ISceneTarget)makeAccessible(ctor).newInstance(container);
					} catch (Throwable t) {
						Log.printStack(t);						

					}
					if (sceneTarget != null)
						break;
				}
			}
		}

		if (sceneTarget == null) {
			sceneTarget = (ISceneTarget)clazz.newInstance();
		}		

		return sceneTarget;
	}

	/**
	 * @param scene scene clazz
	 * @param sceneTarget optional 
	 * @return instantiate scene, using a constructor with sceneTarget as param
	 */
	private static IScene instantiateScene(Class<? extends IScene> scene, final ISceneTarget sceneTarget) throws Exception {
		IScene s = null;

		// instantiate using constructor with parameter
		if (sceneTarget != null) {
			// Same constructor search as for scene targets. A null target skips it and goes
			// straight to the no-argument constructor.
			Constructor<?>[] ctors = scene.getConstructors();
			for (Constructor<?> ctor : ctors) {
				if (ctor.getParameterTypes().length == 1 &&
						ctor.getParameterTypes()[0].isAssignableFrom(sceneTarget.getClass())) {
					try {					
						s = (IScene)makeAccessible(ctor).newInstance(sceneTarget);
					} catch (Throwable t) {
						Log.printStack(t);
					}
					if (s != null)
						break;
				}
			}
		}

		if (s == null) {
			s = scene.newInstance();
		}
		return s;
	}

	/**
	 * @return offscreen app
	 */
	private IApplication instantiateOffscreenApp() throws Exception {
		Class<?> clazz;
		// Only JOGAMP and LWJGL have offscreen apps; any other api throws, which
		// createAppOffscreen logs before returning null.
		switch (getOpenGLApi()) {
		case JOGAMP:
			clazz = Class.forName("com.ixledex.scene.target.jogamp.Offscreen_jogamp");
			break;
		case LWJGL:
			clazz = Class.forName("com.ixledex.scene.target.lwjgl.Offscreen_lwjgl");
			break;

		default:
			throw unsupportedApiError();
		}

		IApplication offscreenApp = null;
		{
			Constructor<?>[] ctors = clazz.getConstructors();
			for (Constructor<?> ctor : ctors) {
				if (ctor.getParameterTypes().length == 1 &&
						ctor.getParameterTypes()[0].isAssignableFrom(Size.class)) {
					try {					
						offscreenApp = (IApplication)makeAccessible(ctor).newInstance(getSceneSize());
					} catch (Throwable t) {
						Log.printStack(t);
					}
					if (offscreenApp != null)
						break;
				}
			}
		}

		if (offscreenApp == null) {
			offscreenApp = (IApplication)clazz.newInstance();
		}
		return offscreenApp;
	}

	/**
	 * Forces accessibility for a constructor.
	 */
	private static <T> Constructor<T> makeAccessible(final Constructor<T> constr) {
		try {
			// If access is refused, the constructor is used as it is; for a public constructor
			// this is enough.
			constr.setAccessible(true);
		} catch (SecurityException e) {
			// ignore
		}
		return constr;
	}
}
