/*
 * Drives one scene through its graphics context. init records the scene target, makes the context
 * the renderer's current one when the engine uses several contexts, hooks the input collector to
 * the component and flags a reshape. Each render publishes the api in a thread-local and applies
 * any pending reshape. It then reads input, advances the timer and renders the scene view. The
 * scene target is refreshed from the api on each of these calls.
 */
package com.ixledex.scene;

import com.ixledex.IxleDex;
import com.ixledex.camera.Viewport;
import com.ixledex.io.input.GenericInput;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.TimerSystem;

public class Scene implements IScene
{
	/**
	 * Set only inside render and cleared in its finally block, so current() returns null on any
	 * thread outside a render call.
	 */
	private static final ThreadLocal<IGLApi> currentApi = new ThreadLocal<>();

	@Deprecated
	public static final IGLApi current()
	{
		return currentApi.get();
	}

	private final GenericInput input;
	private final SceneView sceneView;
	/**
	 * Null after the no-argument constructor until init, reshape or render stores one; getTimer
	 * dereferences it, so it needs one of those calls first.
	 */
	private ISceneTarget sceneTarget;

	private boolean reshapePending;

	public Scene()
	{
		this(null);
	}

	public Scene(ISceneTarget sceneTarget)
	{
		this.sceneTarget = sceneTarget;
		this.sceneView = new SceneView();

		this.input = new GenericInput();
	}

	@Override
	public void reshape(IGLApi api, Viewport viewport)
	{
		this.sceneTarget = api.getSceneTarget();

		final int x = viewport.x;
		final int y = viewport.y;
		final int w = viewport.width;
		// Height is clamped to at least 1 (a height of 0 becomes 1); width is passed through
		// unchanged.
		final int h = MathFunc.max(viewport.height, 1);

		this.sceneView.getViewport().set(x, y, w, h);

		Log.println(this.sceneView.getViewport().toString());
	}

	@Override
	public void onContextLost(IGLApi api)
	{
		Log.println("OpenGL context lost");
	}

	@Override
	public void init(IGLApi api)
	{
		final IGL gl = api.getGL();

		this.sceneTarget = api.getSceneTarget();

		final IxleDex engine = IxleDex.get();
		final Renderer renderer = Renderer.get();

		if (engine.isMultipleRenderingContext())
			if (!renderer.isRenderingContext(gl))
				renderer.setRenderingContext(gl);

		// Getting the component may throw an UnsupportedOperationException
		try
		{
			// Only key, mouse, motion and focus listeners are attached; wheel and file-drop events
			// do not reach the input collector.
			IComponent component = api.getSceneTarget().getComponent();

			// initialize listeners
			component.addKeyListener(this.input);
			component.addMouseListener(this.input);
			component.addMouseMotionListener(this.input);
			component.addFocusListener(this.input);

		}
		catch(UnsupportedOperationException exception)
		{
			// no component, no input listeners
		}

		// Makes the first render re-run reshape with the stored viewport.
		this.reshapePending = true;
	}

	@Override
	public final void render(IGLApi api)
	{
		try
		{
			currentApi.set(api);

			this.sceneTarget = api.getSceneTarget();

			if (this.reshapePending)
			{
				this.reshapePending = false;
				this.reshape(api, this.sceneView.getViewport());
			}

			this.input.readInput();

			this.getTimer().update();

			this.sceneView.render(api);
		}
		finally
		{
			// Runs even when rendering throws, so the thread-local is never left pointing at a
			// stale api.
			currentApi.set(null);
		}
	}

	public final TimerSystem getTimer()
	{
		return this.sceneTarget.getRenderLoop().getTimer();
	}

	public GenericInput getInput()
	{
		return this.input;
	}

	public ISceneTarget getSceneTarget()
	{
		return this.sceneTarget;
	}

	public SceneView getSceneView()
	{
		return this.sceneView;
	}
}
