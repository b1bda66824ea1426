/*
 * Loads a benchmark world described by /PerfMetrics.world.xml, gives each independently loaded
 * instance a random animation once its model has loaded, and draws the world each frame along with
 * performance statistics. loadWorld first loads every model library the world entry names, then
 * builds the world from that entry. loadTutorial shares this tutorial's renderOptions with every
 * instance and registers the load callbacks. renderUi shows VM memory, model memory, geometry
 * counts and FPS, plus key hints. unload destroys the world before the base class unloads.
 */
package com.ixledex.tutorial.model;

import com.ixledex.camera.View;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.io.Stream;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.scene.IComponent;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.tutorial.Tutorial;
import com.ixledex.tutorial.TutorialSelector;
import com.ixledex.tutorial.TutorialWithCamera;
import com.ixledex.tutorial.util.io.World;
import com.ixledex.tutorial.util.io.WorldIO;
import com.ixledex.tutorial.util.io.WorldLibraryIO;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;

import java.io.IOException;
import java.util.Map;

/**
 * Tutorial used to benchmark the engine.
 * 
 */
@Tutorial("Model - Performance metrics")
public class PerfMetricsTutorial extends TutorialWithCamera
{
	private World world;
	
	public PerfMetricsTutorial( TutorialSelector scene) throws IOException
	{
		super(scene);
	}
	
	@Override
	protected void loadTutorial() throws IOException
	{
		this.world = loadWorld( assets);
		for (ModelInstance inst : world.instancesIterator())
		{
			// Render options are assigned before the continue, so instances created from another
			// instance also share them.
			inst.renderOptions = this.renderOptions;
			// Instances created from another instance get no onLoad callback, so no random
			// animation is chosen for them here.
			if (inst.isCreatedFromInstance())
				continue;
			inst.onLoad( (model) -> {
				ModelInstance mdlInst = (ModelInstance)model;
				// The callback casts the loaded object back to ModelInstance and applies the
				// animation to the first child model.
				Model primary = mdlInst.getModel().getChilds().get(0);
				int numAnims = primary.getNumAnimations();
				// A model without animations is left as it is.
				if (numAnims == 0)	return;
				// The index lies in [0, numAnims). For example, with 5 animations
				// Math.random()*5 truncates to 0..4, and with 1 animation it is always 0.
				int selectedAnimation = (int)(Math.random()*numAnims);
				primary.getAnimationContext().setAnimation(primary.getAnimation(selectedAnimation));
			});
		}
	}

	private World loadWorld( AssetManager assets) throws IOException
	{
		WorldIO entry = WorldLibraryIO.read( new Stream("/PerfMetrics.world.xml")).find("world");
		// Each library name maps to a resource path, for example "tutorial" to
		// "/tutorial.model.xml". All libraries are loaded into the asset manager before entry.load
		// builds the world from them.
		for (String libName : entry.getModelLibraries())
		{
			ModelLibraryIO ml = ModelLibraryIO.read( new Stream("/"+libName+".model.xml"));
			ml.load(assets);
		}
		return entry.load( assets);
	}

	@Override
	protected IBoundable getCameraVolume()
	{
		return world;
	}

	@Override
	protected void renderTutorial( IGLApi glApi, View view, Frustum frustum)
	{
		world.update( pause?0:scene.getTimer().getTimePassedMillis(), frustumCulling?frustum:null);
		// null is passed as the render options here; each instance already carries the tutorial's
		// renderOptions from loadTutorial.
		world.render( glApi, null);
		
		if (printUi)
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
			Vec3 pos = new Vec3();
			{
				String s = "";
				// Model memory is summed again only after more than 5000 accumulated milliseconds.
				// Models not yet loaded are skipped, and the sum is divided by 1024.0f to give the
				// kilo units shown as "ko".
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
				s += "A: Animation"+TutorialSelector.b(pause)+"\n";
				s += "F: Culling"+TutorialSelector.b(frustumCulling)+"\n";
				// The non-short-circuit & on two booleans is true only when both culling and
				// frustum freezing are on.
				s += "U: Culling Update"+TutorialSelector.b(frustumCulling & freezeFrustum)+"\n";
				s += "B: Volume"+TutorialSelector.b(renderOptions.isDrawBoundingVolume())+"\n";
				s += "T: Volume type ("+TutorialSelector.bv(renderOptions)+")\n";
				FontPacket pk = new FontPacket( s, Anchor.TopLeft, TextAlign.OnLine, pos.set( 10, h-10, 0));
				font.render( glApi, pk, false);
			}
		}
		ViewHelper.endOrtho( glApi);
	}

	@Override
	public final void unload( IGLApi glApi)
	{
		// The world is destroyed before super.unload, while the GL API passed in is still
		// available.
		world.destroy(glApi);
		super.unload( glApi);
	}
}
