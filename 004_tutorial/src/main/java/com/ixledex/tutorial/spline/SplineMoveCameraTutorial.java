/*
 * Sets up a tutorial scene where the camera can travel along a spline or be steered around the
 * loaded world, switching between the two with a key. loadTutorial builds the ground, the spline
 * with its animator, and the world, then creates both camera controllers. Each frame,
 * renderTutorial updates and draws the world, ground and spline, and can draw a text overlay.
 * processInput passes keys to the base class and the spline helper, then handles the camera
 * switch.
 */
package com.ixledex.tutorial.spline;

import com.ixledex.camera.ICamera;
import com.ixledex.camera.View;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.scene.IComponent;
import com.ixledex.spline.CameraSplineFollower;
import com.ixledex.tutorial.Tutorial;
import com.ixledex.tutorial.TutorialSelector;
import com.ixledex.tutorial.TutorialWithCamera;
import com.ixledex.tutorial.util.SplineAndAnimator;
import com.ixledex.tutorial.util.WorldGround;
import com.ixledex.tutorial.util.WorldLoader;
import com.ixledex.tutorial.util.io.World;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;

import java.io.IOException;
import java.util.Map;

@Tutorial("Spline - Move a camera along a spline")
public class SplineMoveCameraTutorial extends TutorialWithCamera
{
	private World             world;
	private WorldGround       worldGround;
	private SplineAndAnimator splineAndAnimator;
	/**
	 * Index 0 is the spline follower and index 1 the volume manipulator; renderTutorial casts
	 * index 1, so this order must be kept.
	 */
	private ICamera[]         cameras;
	/**
	 * Index of the active controller in cameras, kept in range by the modulo in processInput.
	 */
	private int               camera = 0;

	public SplineMoveCameraTutorial (TutorialSelector scene) throws IOException
	{
		super(scene);
	}

	@Override
	protected void loadTutorial () throws IOException
	{
		renderOptions.setDrawBoundingVolume(true);
		renderOptions.setDrawWorldAxis(true);

		worldGround = new WorldGround(assets);
		splineAndAnimator = new SplineAndAnimator();
		world = WorldLoader.loadWorld(assets);

		// The follower is driven by the same animator that SplineAndAnimator draws and adjusts, so
		// the camera moves along the drawn spline.
		CameraSplineFollower splineFollower = new CameraSplineFollower(splineAndAnimator.getSplineAnimator());
		VolumeManipulator manipulator = new VolumeManipulator();
		manipulator.registerGesture(scene.getInput());
		manipulator.setSceneView(scene.getSceneView());
		// Fitting and projection are called only after the view and volume are set, and are
		// repeated in renderTutorial whenever an async model finishes loading.
		manipulator.setVolume(world);
		manipulator.fitToFrustum();
		manipulator.adjustProjection();

		cameras = new ICamera[] {splineFollower, manipulator};
	}

	@Override
	public ICamera getCameraController ()
	{
		return cameras[camera];
	}

	@Override
	protected IBoundable getCameraVolume ()
	{
		return world;
	}

	@Override
	protected void renderTutorial (IGLApi glApi, View view, Frustum frustum)
	{
		// When an asynchronously loaded model has arrived, the manipulator is refitted to the
		// world as it now stands.
		if (assets.hasAsyncModelLoaded())
		{
			VolumeManipulator manipulator = (VolumeManipulator)cameras[1];
			manipulator.fitToFrustum();
			manipulator.adjustProjection();
		}

		// Pausing passes zero elapsed time, so nothing advances; with culling off a null frustum
		// is passed instead.
		world.update(pause ? 0 : scene.getTimer().getTimePassedMillis(), frustumCulling ? frustum : null);
		worldGround.render(glApi);
		world.render(glApi, renderOptions);

		splineAndAnimator.render(glApi);

		if (printUi)
			renderUi(glApi, view);
	}

	protected void renderUi (IGLApi glApi, View view)
	{
		IFont font = scene.getFont();
		if (font == null)
			return;

		IComponent c = glApi.getSceneTarget().getComponent();
		int height = c.getSize().height;

		ViewHelper.beginOrtho(glApi, view.viewport);
		{
			// Timer time accumulates until it passes 5000 ms, then model memory is summed again
			// and the counter restarts; with 16 ms frames the refresh comes on frame 313 (5008
			// ms). Models not yet loaded return null and are skipped.
			sinceMemUsage += scene.getTimer().getTimePassedMillis();
			if (sinceMemUsage > 5000)
			{
				sinceMemUsage = 0;
				memUsage = 0;

				for (Map.Entry<ModelReaderSettings, AsyncModel> entry : assets.models)
				{
					Model model = (Model)entry.getValue().getIfLoaded();
					// Bytes are divided by 1024 so the total is in kilobytes, matching the ko
					// label.
					if (model != null)
						memUsage += Utils.memoryUsage(model) / 1024f;
				}
			}

			Vec3 pos = new Vec3();

			String botLeft = "";
			Runtime rt = Runtime.getRuntime();
			BatchProfile profile = BatchProfile.get();
			botLeft += "VmMem=" + TutorialSelector.mo(rt.totalMemory() - rt.freeMemory())
					+ "/" + TutorialSelector.mo(rt.totalMemory())
					+ "/" + TutorialSelector.mo(rt.maxMemory()) + "\n";
			botLeft += "Models=" + TutorialSelector.percent(memUsage) + "ko\n";
			botLeft += "Geometry=" + profile.getPrevNumBatches()
					+ "/" + profile.getPrevNumIndices()
					+ "/" + profile.getPrevNumVertices() + "\n";
			botLeft += "FPS=" + TutorialSelector.percent(scene.getTimer().getFPS()) + "\n";
			font.render(glApi, new FontPacket(botLeft, Anchor.BotLeft, TextAlign.OnLine, pos.set(10, 10, 0)), false);

			String topLeft = "";
			topLeft += "H: Render ui\n";
			topLeft += "D: Render Mode" + TutorialSelector.rm(renderModeID) + "\n";
			topLeft += "B: Bounding Volume" + TutorialSelector.b(renderOptions.isDrawBoundingVolume()) + "\n";
			topLeft += "T: BV Type (" + TutorialSelector.bv(renderOptions) + ")\n";
			topLeft += "R: Restart animation\n";
			// Shows the class name of the active controller, so the label follows each C press.
			topLeft += "C: Change camera (" + getCameraController().getClass().getSimpleName() + ")\n";
			topLeft += "I: Spline interpolation (" + splineAndAnimator.getSplineType() + ")\n";
			topLeft += "Ctrl +/-: Spline weight (" + splineAndAnimator.getSplineWeight() + ")\n";
			topLeft += "Shift +/-: Spline speed (" + splineAndAnimator.getSplineSpeed() + ")\n";

			// The top block is placed at height - 10 from the component height, mirroring the
			// 10,10 bottom-left offset.
			font.render(glApi, new FontPacket(topLeft, Anchor.TopLeft, TextAlign.OnLine, pos.set(10, height - 10, 0)), false);
		}
		ViewHelper.endOrtho(glApi);
	}

	@Override
	public void unload (IGLApi glApi)
	{
		// The ground is released before the base class unloads the rest.
		worldGround.destroy(glApi);
		super.unload(glApi);
	}

	@Override
	protected void processInput (IGLApi glApi, IInput input)
	{
		// Base keys are handled first, then spline keys, then the camera switch; for example, with
		// two cameras and camera at 1, (1+1) % 2 brings it back to 0.
		super.processInput(glApi, input);
		splineAndAnimator.processInput(glApi, input);

		// 67: 'C' key, cycles through the cameras
		if (input.isKeyClicked(67) > 0)
			camera = (camera+1) % cameras.length;
	}
}
