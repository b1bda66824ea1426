/*
 * Draws five animated instances of one model with transparent surfaces and orders them by depth
 * before drawing, to show how draw order affects blending. loadTutorial sets the transparent
 * render mode and alpha, then loadInstances builds the instances, which all share this tutorial's
 * renderOptions. Each frame renderTutorial updates and culls every instance, optionally sorts, and
 * renders the array in its current order between renderer.start and renderer.end; renderUi then
 * lists the visible instances in that same order. Z toggles sorting, O flips the direction and R
 * restarts animations. unload destroys every instance before the base class unloads.
 */
package com.ixledex.tutorial.model;

import com.ixledex.camera.View;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.io.Stream;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.util.RenderMode;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.IComponent;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.tutorial.Tutorial;
import com.ixledex.tutorial.TutorialSelector;
import com.ixledex.tutorial.TutorialWithCamera;
import com.ixledex.tutorial.util.WorldLoader;
import com.ixledex.util.Array;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;

import java.io.IOException;

/**
 * Tutorial used to demonstrate the sorting by depth for transparent surfaces.
 * 
 */
@Tutorial("Model - Sort by depth")
public class ModelSortingByDepthTutorial extends TutorialWithCamera
{
	/**
	 * Null until loadTutorial fills it, which is why renderUi checks it before listing names.
	 */
	private Array<ModelInstance> instances;
	/**
	 * Sorting starts enabled and back to front, because frontToBack defaults to false.
	 */
	private boolean sort = true;
	private boolean frontToBack = false;
	
	public ModelSortingByDepthTutorial( TutorialSelector scene) throws IOException
	{
		super(scene);
	}
	
	@Override
	protected void loadTutorial() throws IOException
	{
		renderOptions.setRenderMode(RenderMode.SurfaceTransparent.mode);
		renderOptions.setTransparentAlpha(0.4f);
		visibility.setFrustumCullingMaxDepth(1);
		instances = new Array<ModelInstance>();		
		loadInstances( assets, instances);
	}
	
	private void loadInstances( AssetManager assets, Array<ModelInstance> instances) throws IOException
	{
		String modelName = "laracroft";
		// The model description named "laracroft" is looked up in the library read from
		// /tutorial.model.xml, and the asset manager hands back an AsyncModel for it.
		ModelLibraryIO modelLibrary = ModelLibraryIO.read( new Stream("/tutorial.model.xml"));
		AsyncModel asyncModel = assets.models.use( assets, modelLibrary.find(modelName));
		
		// Create 3 instances
		ModelInstance inst0 = new ModelInstance("model-0");
		inst0.instanciate( asyncModel);
		ModelInstance inst1 = new ModelInstance("model-1");
		inst1.instanciate( asyncModel);
		ModelInstance inst2 = new ModelInstance("model-2");
		inst2.instanciate( asyncModel);

		// Create 2 instances, as a clone of inst0
		ModelInstance inst3 = new ModelInstance("model-3");
		// inst3 and inst4 are instantiated from inst0 rather than from the async model.
		inst3.instanciate( inst0);
		ModelInstance inst4 = new ModelInstance("model-4");
		inst4.instanciate( inst0);

		// Release source model now that the model instances are created
		asyncModel.release();
		
		// set transform/animations		
		WorldLoader.setTransform( inst0, new Vec3(0,0,0), new Quat().setAxisAngle( Vec3.AXIS_Y, -1.5707964f));
		
		// Yaw angles are in radians about Y: inst0 uses -π/2, inst1 and inst3 use -π/4, and inst2
		// and inst4 use -3π/4. inst3 sits halfway between inst0 at the origin and inst1 at
		// (100,0,-100), and inst4 sits halfway toward inst2, so the figures overlap in depth from
		// most viewpoints.
		WorldLoader.setTransform( inst1, new Vec3(100,0,-100), new Quat().setAxisAngle( Vec3.AXIS_Y, -0.7853982f));
		WorldLoader.setTransform( inst2, new Vec3(-100,0,-100), new Quat().setAxisAngle( Vec3.AXIS_Y, -2.3561945f));
		
		WorldLoader.setTransform( inst3, new Vec3(50,0,-50), new Quat().setAxisAngle( Vec3.AXIS_Y, -0.7853982f));
		WorldLoader.setTransform( inst4, new Vec3(-50,0,-50), new Quat().setAxisAngle( Vec3.AXIS_Y, -2.3561945f));
		
		// Animations are set only on inst0, inst1 and inst2; inst3 and inst4 get no setAnimation
		// call here.
		WorldLoader.setAnimation( inst0, "lower", 7);
		WorldLoader.setAnimation( inst0, "upper", 12);

		WorldLoader.setAnimation( inst1, "lower", 2);
		WorldLoader.setAnimation( inst1, "upper", 4);

		WorldLoader.setAnimation( inst2, "lower", 8);
		WorldLoader.setAnimation( inst2, "upper", 7);
		
		instances.add(inst0);
		instances.add(inst1);
		instances.add(inst2);
		instances.add(inst3);
		instances.add(inst4);
		// All five instances share one RenderOptions object, so the transparent mode and alpha set
		// in loadTutorial apply to every instance.
		for (ModelInstance mi : instances)
			mi.renderOptions = this.renderOptions;
	}
	
	@Override
	protected IBoundable getCameraVolume()
	{
		// The camera is framed on the first instance, inst0 at the origin, and not on the whole
		// group.
		return instances.get(0);
	}

	@Override
	protected void renderTutorial( IGLApi glApi, View view, Frustum frustum)
	{
		for (ModelInstance mi : instances)
		{
			// Each instance is updated and culled before sorting, so the sort works on this
			// frame's poses and visibility.
			mi.update( pause?0:scene.getTimer().getTimePassedMillis());
			visibility.cull(mi);
		}
		
		// The same array is passed as both arguments; the draw loop below and the UI list follow
		// whatever order it holds afterward.
		if (sort)
			visibility.sort( instances, instances, frontToBack);
		
		// Render models
		Renderer renderer = Renderer.get();
		renderer.start( glApi);
		{
			for (ModelInstance mi : instances)
				mi.render( renderer);
		}
		renderer.end();
		
		if (printUi)
			renderUi( glApi, view);

	}

	private void renderUi( IGLApi glApi, View view)
	{
		IFont font = scene.getFont();
		if (font == null)	return;
		IComponent c = glApi.getSceneTarget().getComponent();
		int w = c.getSize().width;
		int h = c.getSize().height;
		
		ViewHelper.beginOrtho( glApi, view.viewport);
		{
			Vec3 pos = new Vec3();
			{
				BatchProfile profile = BatchProfile.get();
				String s = "";
				s += "Geometry="+profile.getPrevNumBatches()+"/"+profile.getPrevNumIndices()+"/"+profile.getPrevNumVertices()+"\n";
				s += "FPS="+TutorialSelector.percent(scene.getTimer().getFPS())+"\n";
				FontPacket pk = new FontPacket( s, Anchor.BotLeft, TextAlign.OnLine, pos.set(10, 10, 0));
				font.render( glApi, pk, false);
			}
			if (instances != null)
			{
				String s = "";
				s += "Draw order:\n";
				for (ModelInstance inst : instances)
				{
					// Only instances that are visible and not culled are listed, in array order,
					// which is the order they were just drawn.
					if (inst.isVisibleAndNotCulled())
						s += inst.getInstanceName()+"\n";
				}
				FontPacket pk = new FontPacket( s, Anchor.TopRight, TextAlign.OnLine, pos.set( w-10, h-10, 0));
				font.render( glApi, pk, false);
			}
			{
				String s = "";
				s += "Z: sort"+TutorialSelector.b(sort)+"\n";
				s += "O: "+(frontToBack? "front to back":"back to front")+" order\n";
				s += "R: restart animation\n";
				s += "Space: pause"+TutorialSelector.b(pause)+"\n";
				FontPacket pk = new FontPacket( s, Anchor.TopLeft, TextAlign.OnLine, pos.set( 10, h-10, 0));
				font.render( glApi, pk, false);
			}
		}
		ViewHelper.endOrtho( glApi);
	}
	
	@Override
	public final void unload( IGLApi glApi)
	{		
		// Free all instances
		for (ModelInstance instance : instances)
			instance.destroy( glApi);
		super.unload( glApi);
	}
	
	@Override
	protected void processInput( IGLApi glApi, IInput input)
	{
		super.processInput( glApi, input);

		if (input.isKeyClicked('R')>0)
		{
			for (ModelInstance mi : instances)
				mi.getModel().restartAnimations();
		}
		if (input.isKeyClicked('Z')>0)
		{
			// Turning sorting off leaves the array in its last sorted order rather than restoring
			// the load order.
			sort = !sort;
		}
		if (input.isKeyClicked('O')>0)
		{
			frontToBack = !frontToBack;
		}
	}
}
