/*
 * Loads a world and attaches a spline animator to one of its model instances, so that updating the
 * world moves that model along a spline while the spline itself is drawn. loadTutorial builds the
 * ground, the spline helper and the world, then wires the animator to the instance. Each frame,
 * renderTutorial advances and draws the world, ground and spline, and can draw a text overlay.
 * Input goes to the base class first and then to the spline helper.
 */
package com.ixledex.tutorial.spline;

import com.ixledex.camera.View;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.scene.IComponent;
import com.ixledex.spline.SplineAnimator;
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

@Tutorial("Spline - Move a model along a spline")
public class SplineMoveInstanceTutorial extends TutorialWithCamera
{
	private World             world;
	private WorldGround       worldGround;
	private SplineAndAnimator splineAndAnimator;

	public SplineMoveInstanceTutorial (TutorialSelector scene) throws IOException
	{
		super(scene);
	}

	@Override
	protected void loadTutorial () throws IOException
	{
		worldGround = new WorldGround(assets);
		splineAndAnimator = new SplineAndAnimator();
		world = WorldLoader.loadWorld(assets);

		// The name must match an instance in the loaded world; the animator from SplineAndAnimator
		// is attached, so the weight, speed and interpolation it exposes apply to this instance.
		ModelInstance instance = world.getInstance("Lara(4)");
		instance.setAnimator(splineAndAnimator.getSplineAnimator());
	}

	@Override
	protected IBoundable getCameraVolume ()
	{
		return world;
	}

	/**
	 * Builds a separate animator from the static createSplineAnimation and attaches it to the same
	 * instance, replacing the animator set in loadTutorial.
	 */
	protected SplineAnimator moveInstanceAlongSpline ()
	{
		SplineAnimator splineAnimator = SplineAndAnimator.createSplineAnimation();
		ModelInstance instance = world.getInstance("Lara(4)");
		instance.setAnimator(splineAnimator);

		return splineAnimator;
	}

	@Override
	protected void renderTutorial (IGLApi glApi, View view, Frustum frustum)
	{
		// Pausing passes zero elapsed time, so the instance stops on the spline; with culling off
		// a null frustum is passed.
		world.update(pause ? 0 : scene.getTimer().getTimePassedMillis(), frustumCulling ? frustum : null);
		worldGround.render(glApi);
		world.render(glApi, renderOptions);

		splineAndAnimator.render(glApi);

		if (printUi)
			renderUi(glApi, view);
	}

	private void renderUi (IGLApi glApi, View view)
	{
		IFont font = scene.getFont();
		if (font == null)
			return;

		IComponent c = glApi.getSceneTarget().getComponent();
		int height = c.getSize().height;

		ViewHelper.beginOrtho(glApi, view.viewport);
		{
			// Model memory is summed again only after more than 5000 ms of accumulated timer time,
			// skipping models not yet loaded.
			sinceMemUsage += scene.getTimer().getTimePassedMillis();
			if (sinceMemUsage > 5000)
			{
				sinceMemUsage = 0;
				memUsage = 0;

				for (Map.Entry<ModelReaderSettings, AsyncModel> entry : assets.models)
				{
					Model model = (Model)entry.getValue().getIfLoaded();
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
			topLeft += "I: Spline interpolation (" + splineAndAnimator.getSplineType() + ")\n";
			topLeft += "Ctrl +/-: Spline weight (" + splineAndAnimator.getSplineWeight() + ")\n";
			topLeft += "Shift +/-: Spline speed (" + splineAndAnimator.getSplineSpeed() + ")\n";

			// Placed 10 units below the top by using the component height, while the bottom block
			// sits at 10,10.
			font.render(glApi, new FontPacket(topLeft, Anchor.TopLeft, TextAlign.OnLine, pos.set(10, height - 10, 0)), false);
		}
		ViewHelper.endOrtho(glApi);
	}

	@Override
	public void unload (IGLApi glApi)
	{
		// The ground is released before the base class unload runs.
		worldGround.destroy(glApi);
		super.unload(glApi);
	}

	@Override
	protected void processInput (IGLApi glApi, IInput input)
	{
		// Base keys are handled before the spline helper sees the same input.
		super.processInput(glApi, input);
		splineAndAnimator.processInput(glApi, input);
	}
}
