/*
 * Loads a world through WorldLoader, animates and draws it each frame, and lets a left click
 * select one model instance by turning on its model's bounding-volume drawing. The constructor
 * registers the picker with the scene view. On a left click the picker's renderObjects redraws the
 * world in picking mode using the camera's look-at matrix, then processPicked or pickMissed
 * updates lastSelected. renderUi reads lastSelected to show the current selection. R restarts the
 * animations of every instance's model.
 */
package com.ixledex.tutorial.model;

import com.ixledex.camera.View;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Area;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.SceneView;
import com.ixledex.tutorial.Tutorial;
import com.ixledex.tutorial.TutorialSelector;
import com.ixledex.tutorial.TutorialWithCamera;
import com.ixledex.tutorial.util.WorldLoader;
import com.ixledex.tutorial.util.io.World;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Tutorial used to demonstrate selection/picking.
 * 
 */
@Tutorial("Model - Selection / Picking")
public class ModelSelectionTutorial extends TutorialWithCamera
{
	/**
	 * Null until loadTutorial runs; rendering, picking and input handling all read it.
	 */
	private World world;
	/**
	 * The instance whose model currently draws its bounding volume, or null when nothing is
	 * selected; the picker callbacks write it and renderUi reads it.
	 */
	private ModelInstance lastSelected = null;
	
	public ModelSelectionTutorial( TutorialSelector scene) throws IOException
	{
		super(scene);
		
		// The picking field initializer has already run by this point, because field initializers
		// run right after super(scene) returns and before the rest of the constructor body.
		scene.getSceneView().addPicker(picking);
	}
	
	@Override
	protected void loadTutorial() throws IOException
	{
		this.world = WorldLoader.loadWorld(assets);
	}

	@Override
	protected IBoundable getCameraVolume()
	{
		return world;
	}
	
	@Override
	protected void renderTutorial( IGLApi glApi, View view, Frustum frustum)
	{
		// While paused, an elapsed time of 0 freezes animation. When frustumCulling is off,
		// passing null instead of the frustum is how culling is skipped.
		world.update( pause?0:scene.getTimer().getTimePassedMillis(), frustumCulling?frustum:null);			
		world.render( glApi, renderOptions);
		
		renderUi( glApi, view);
	}

	private void renderUi( IGLApi glApi, View view)
	{
		IFont font = scene.getFont();
		if (font == null)	return;
		IComponent c = glApi.getSceneTarget().getComponent();
		int h = c.getSize().height;
		ViewHelper.beginOrtho( glApi, view.viewport);
		{
			// Elapsed milliseconds accumulate across frames, so the model memory total is
			// recomputed only after more than 5000 ms; at about 16 ms per frame that is roughly
			// every 313 frames. Models that are not loaded yet return null from getIfLoaded and
			// are skipped, and dividing by 1024.0f gives the kilo units shown as "ko".
			sinceMemUsage += scene.getTimer().getTimePassedMillis();
			if (sinceMemUsage > 5000)
			{
				sinceMemUsage = 0;
				memUsage = 0;
				for (Map.Entry<ModelReaderSettings, AsyncModel> each : world.assets.models)
				{
					Model mdl = each.getValue().getIfLoaded();
					if (mdl!=null)
						memUsage += Utils.memoryUsage(mdl)/1024.0f;
				}
			}
			Vec3 pos = new Vec3();
			{
				// Statistics block anchored at the bottom left, 10 pixels in from each edge.
				String s = "";
				Runtime rt = Runtime.getRuntime();
				BatchProfile profile = BatchProfile.get();
				s += "VmMem="+TutorialSelector.mo(rt.totalMemory()-rt.freeMemory())+"/"+TutorialSelector.mo(rt.totalMemory())+"/"+TutorialSelector.mo(rt.maxMemory())+"\n";
				s += "Models="+TutorialSelector.percent(memUsage)+"ko\n";
				s += "Geometry="+profile.getPrevNumBatches()+"/"+profile.getPrevNumIndices()+"/"+profile.getPrevNumVertices()+"\n";
				s += "FPS="+TutorialSelector.percent(scene.getTimer().getFPS())+"\n";
				FontPacket pk = new FontPacket( s, Anchor.BotLeft, TextAlign.OnLine, pos.set(10, 10, 0));
				font.render( glApi, pk, false);
			}
			{
				String s = "";
				s += "R: restart animation\n";
				if (lastSelected != null)	s += "Clic: select an instance. Selected: "+lastSelected+"\n";
				else	s += "Clic: select an instance\n";
				// The help block is anchored at the top left, at the component height minus 10,
				// because the ortho origin is at the bottom.
				FontPacket pk = new FontPacket( s, Anchor.TopLeft, TextAlign.OnLine, pos.set( 10, h-10, 0));
				font.render( glApi, pk, false);
			}
		}
		ViewHelper.endOrtho( glApi);
	}
	
	@Override
	protected void processInput( IGLApi glApi, IInput input)
	{
		super.processInput( glApi, input);

		// isKeyClicked returns a count, so any value above zero means R was clicked at least once.
		if (input.isKeyClicked('R')>0)
		{
			for (ModelInstance mi : world.instancesIterator())
				mi.getModel().restartAnimations();
		}
	}
	
	private final Picker picking = new Picker( new Pickable()
	{
		public boolean pickEvent( IGLApi glApi, PickingEvent mode, Area region)
		{
			// Only left clicks start a pick; every other picking event is ignored.
			return mode == PickingEvent.LeftClick;
		}
		
		public void renderObjects( IGLApi glApi, SceneView sceneView, Picker picker)
		{
			IGL gl = glApi.getGL();
			MatrixStack modelviewStack = gl.getGLc().getModelview();
			Mat4x4 modelView = sceneView.getModelview().getMatrix();
			// Loads the camera controller's look-at matrix into the modelview stack so the picking
			// pass draws with the same view as the visible frame.
			getCameraController().getLookAt( modelView);
			modelviewStack.set( modelView);
			
			// A fresh RenderOptions with picking enabled and bound to this picker is used, so the
			// world is drawn for identification rather than with the tutorial's display options.
			RenderOptions pickingRenderOptions = new RenderOptions();
			pickingRenderOptions.setPicking(true);
			pickingRenderOptions.setPickingPicker( picking);
			world.render( glApi, pickingRenderOptions);
		}

		public void pickMissed( IGLApi glApi, PickingEvent mode, Area region)
		{
			unselect();
		}

		public void processPicked( IGLApi glApi, PickingEvent mode, Area region, Object pickedSingle, Set<Object> selection)
		{
			// Clears the previous selection first, so an empty selection leaves nothing selected.
			// Objects that are not ModelInstance are ignored. Each select call unselects again, so
			// only the last ModelInstance in the set's iteration order stays selected.
			unselect();
			for (Object picked : selection)
			{
				if (picked instanceof ModelInstance)
					select( (ModelInstance)picked);
			}
		}
		
		private void unselect()
		{
			if (lastSelected != null)
			{
				Model mdl = lastSelected.getModel();
				// The flag lives on the Model returned by the instance, not on the instance
				// itself.
				mdl.setDrawBoundingVolume(false);
				lastSelected = null;
			}
		}
		
		private void select( ModelInstance picked)
		{
			unselect();
			Model mdl = picked.getModel();
			mdl.setDrawBoundingVolume(true);
			lastSelected = picked;
		}
	});
}
