/*
 * Forward rendering pipeline component. It loads a pipeline description bundled as a classpath
 * resource and exposes a light model built from the chosen attenuation function.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.io.Stream;
import com.ixledex.light.ILightModel;
import com.ixledex.light.LightAttenuationFunction;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.LightModel;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.pipeline.Pipeline;

public final class DefaultPipelineComponent extends PipelineComponent
{
	@SerializableField(value = "Light attenuation", desc = "Light attenuation function")
	public LightAttenuationFunction lightAttenuation = LightAttenuationFunction.linear;
	
	private LightModel lightModel;
	
	public DefaultPipelineComponent()
	{
		super("surface");
		// The light model starts with the field's initial value, linear.
		lightModel = new LightModel(lightAttenuation);
	}

	@Override
	public final ILightModel getLightModel()
	{
		// The light model is rebuilt only when lightAttenuation no longer matches the function the
		// current model was built with, so a field change takes effect on the next call.
		if(lightModel.attenuationFunction != lightAttenuation)
			lightModel = new LightModel(lightAttenuation);
		
		return lightModel;
	}

	@Override
	protected final Pipeline loadPipeline(AssetManager assetManager, DelegatePipelineRenderable renderable)
	{
		// The pipeline is parsed, bound to the renderable, and only then validated.
		Stream stream = new Stream("/com/ixledex/gamekit/component/default.pipeline.json");
		Pipeline pipeline = parse(assetManager, stream);
		pipeline.setRenderable(renderable);
		validatePipeline(pipeline);
		return pipeline;
	}

	@Override
	public final void destroy(IGLApi api)
	{
		//do nothing
	}
 
}
