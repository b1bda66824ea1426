package com.ixledex.pipeline;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;

/**
 * A pipeline step written in code, run by the Plugin commands that name it.
 */
public interface ICommandPlugin extends IDestroyable {
	/** Called when added to a pipeline. */
	public void register(PipelinePluginApi api);
	/** Called when the pipeline is destroyed. */
	public void unregister(PipelinePluginApi api);
	public void execute(PipelinePluginApi api);

	/** Plugins holding no GL objects have nothing to free. */
	@Override
	public default void destroy(IGLApi api) {
	}
}
