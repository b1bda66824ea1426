package com.ixledex.pipeline;

import com.ixledex.math.Mat4x4;
import com.ixledex.scene.SceneView;

/**
 * What a pipeline draws, looked up by the names its Draw and View commands give.
 */
public interface IPipelineRenderable {
	/** Draws the geometry registered under name; false when there is none. */
	public boolean render(String name, PipelinePluginApi api);
	/** Fills the matrices of the view registered under name; false when there is none. */
	public boolean view(String name, SceneView view, Mat4x4 projection, Mat4x4 modelview);
}
