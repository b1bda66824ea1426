/*
 * Deferred rendering pipeline component. It loads its bundled pipeline description and registers a
 * light-accumulation renderable. It shares the depth target of the "deferred" framebuffer with the
 * "composition" framebuffer. It provides switches for the light and overlay debug stages, which
 * start disabled.
 */
package com.ixledex.gamekit.component;

import com.ixledex.io.Stream;
import com.ixledex.light.ILightModel;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.deferred.AccumPass;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.scene.SceneView;

public final class DeferredPipelineComponent extends PipelineComponent
{
	private AccumLightsRenderable accumLights;
	
	public DeferredPipelineComponent()
	{
		super("mrt");
	}

	@Override
	public final ILightModel getLightModel()
	{
		// No light model is returned; lights are drawn by the AccumPass in accumLights, using the
		// scene lights from the pipeline delegate.
		return null;
	}
	
	@Override
	protected final Pipeline loadPipeline(AssetManager assetManager, DelegatePipelineRenderable renderable)
	{
		Stream stream = new Stream("/com/ixledex/gamekit/component/deferred.pipeline.json");
		Pipeline pipeline = parse(assetManager, stream);
		pipeline.setRenderable(renderable);
		
		accumLights = new AccumLightsRenderable();
		renderable.addRenderable("accumLights", accumLights);
		
		// The composition framebuffer reuses the deferred pass's depth attachment instead of
		// having its own.
		RenderTarget depth = pipeline.getFramebuffer("deferred").getRenderTarget(GLEnums.Attachment.Depth);
		pipeline.getFramebuffer("composition").addRenderTarget(depth, GLEnums.Attachment.Depth);
		
		//disabled debug view by default
		pipeline.getStage("showOverlay").setEnabled(false);
		pipeline.getStage("showLights").setEnabled(false);
		
		return pipeline;
	}
	
	/**
	 * Valid only after loadPipeline has run, because it casts the loaded pipeline's renderable to
	 * DelegatePipelineRenderable.
	 */
	public final void setLightDebug(DelegatePipelineRenderable.GeometryRenderable renderable)
	{
		DelegatePipelineRenderable delegate = (DelegatePipelineRenderable)getPipeline().getRenderable();
		delegate.addRenderable("lights", renderable);
	}
	
	public final void setDebugShowLights(boolean show)
	{
		getPipeline().getStage("showLights").setEnabled(show);
	}
	
	public final void setOverlay(DelegatePipelineRenderable.GeometryExtRenderable renderable)
	{
		DelegatePipelineRenderable delegate = (DelegatePipelineRenderable)getPipeline().getRenderable();
		delegate.addRenderable("overlay", renderable);
	}
	
	public final void setDebugShowOverlay(boolean show)
	{
		getPipeline().getStage("showOverlay").setEnabled(show);
	}
	
	/**
	 * Light accumulation draw that holds its own AccumPass, created on first render from the
	 * renderer's current GL context.
	 */
	final class AccumLightsRenderable implements IDestroyable, DelegatePipelineRenderable.GeometryRenderable
	{
		private DeferredPipelineComponent owner = DeferredPipelineComponent.this;
		private AccumPass accumPass;
		
		@Override
		public final void render(Renderer renderer, SceneView sceneView)
		{
			if(accumPass == null)
			{
				IGLApi glapi = renderer.getCurrentContext();
				accumPass = new AccumPass(glapi);
			}
			
			// Nothing is drawn until the AccumPass reports itself initialized.
			if(accumPass.isInitialized() == false)
				return;
			
			accumPass.render(sceneView.getView(), renderer, owner.pipelineDelegate.getSceneLights());
		}

		@Override
		public final void destroy(IGLApi api)
		{
			if(accumPass != null)
			{
				accumPass.destroy(api);
				// The field is cleared so that a later render would create a fresh AccumPass.
				accumPass = null;
			}
		}
		
	}
}
