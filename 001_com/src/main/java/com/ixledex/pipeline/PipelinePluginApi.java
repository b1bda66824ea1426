/*
 * Carries one pipeline's per-frame state in a RenderTarget2 and interprets each Command type
 * against it. begin fills in the GL api, scene view and renderable; execute reads the params of
 * each command and acts on that state; end resets it and forgets the bound framebuffer. Sampler
 * commands gather textures in state.samplers, which bindRenderer hands to the renderer, so a
 * Sampler command must come before the Draw or PostProcess that reads it within the same frame.
 */
package com.ixledex.pipeline;

import app.engine.RenderTarget2;
import com.ixledex.camera.Viewport;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.scene.SceneView;

/**
 * The state of a pipeline while it renders a frame, handed to command plugins: the GL, the scene
 * view, the bound framebuffer and the renderer, and execute to run commands.
 */
public final class PipelinePluginApi {

	private final Pipeline pipeline;

	/**
	 * Holds the api, scene view, renderable, samplers and renderer across all commands of one
	 * frame; its pipeline is set once in the constructor.
	 */
	private final RenderTarget2 state = new RenderTarget2();

	/**
	 * The framebuffer bound by the last Framebuffer command, or null for the default one; Targets
	 * without a name acts on it.
	 */
	private Framebuffer framebuffer;

	PipelinePluginApi(Pipeline pipeline) {
		this.pipeline = pipeline;
		state.pipeline = pipeline;
	}

	void begin(IGLApi api, SceneView view) {
		state.api = api;
		state.sceneView = view;
		state.renderable = pipeline.getRenderable();
		state.active = true;
	}

	/**
	 * Unbinds the framebuffer, samplers and renderer.
	 */
	void end() {
		// The active flag makes a second end, or an end with no begin, do nothing.
		if (state.active) {
			state.reset();
			framebuffer = null;
			state.active = false;
		}
	}

	public IGLApi getGLApi() {
		return state.api;
	}

	public IGL getGL() {
		return state.api.getGL();
	}

	public SceneView getSceneView() {
		return state.sceneView;
	}

	public Framebuffer getFramebuffer(String name) {
		return pipeline.getFramebuffer(name);
	}

	/**
	 * Starts the renderer if needed, with the samplers bound by Sampler commands.
	 */
	public Renderer bindRenderer() {
		final Renderer renderer = state.getRenderer();
		// Samplers are rebound on every call, so Sampler commands run since the last draw reach
		// the next one.
		renderer.getSamplerState().bindSamplers(state.samplers);
		return renderer;
	}

	public void unbindRenderer() {
		state.endRenderer();
	}

	public void execute(Command command) {
		final IGL gl = getGL();
		switch (command.getType()) {
			case Framebuffer: {
				final String name = (String) command.getParam(Command.Param.Framebuffer);
				// Both a missing name and a name the pipeline does not know give null, which binds
				// the default framebuffer.
				framebuffer = name != null ? pipeline.getFramebuffer(name) : null;
				state.bindFramebuffer(framebuffer);
				if (framebuffer == null) {
					final Viewport viewport = state.sceneView.getViewport();
					// The default framebuffer is drawn in the scene view's own viewport, offset
					// included.
					gl.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
				}
				break;
			}
			case View: {
				final GLc glc = gl.getGLc();
				// The viewable receives the matrices at the top of GLc's projection and modelview
				// stacks; a false return for an unknown name is ignored.
				state.renderable.view((String) command.getParam(Command.Param.View), state.sceneView,
						glc.getProjection().peek(), glc.getModelview().peek());
				break;
			}
			case Draw:
				// The false return for an unknown name is ignored, so such a Draw command draws
				// nothing.
				state.renderable.render((String) command.getParam(Command.Param.Geometry), this);
				break;
			case Clear:
				gl.glClear(0x4100); // GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT
				break;
			case Targets: {
				final String name = (String) command.getParam(Command.Param.Framebuffer);
				// A named framebuffer wins; without a name the targets apply to the one the last
				// Framebuffer command bound.
				final Framebuffer target = name != null ? pipeline.getFramebuffer(name) : framebuffer;
				target.setMRTAttachments((GLEnums.Attachment[]) command.getParam(Command.Param.Targets));
				break;
			}
			case Sampler: {
				final String name = (String) command.getParam(Command.Param.Framebuffer);
				// The Framebuffer param here names the source of the texture, not the bound
				// target; for example, Framebuffer "gbuffer" with one Attachment binds that
				// attachment's texture under the Sampler name.
				final RenderTarget source = pipeline.getFramebuffer(name)
						.getRenderTarget((GLEnums.Attachment) command.getParam(Command.Param.Attachment));
				state.samplers.bindSampler((String) command.getParam(Command.Param.Sampler), source.getTexture());
				break;
			}
			case PostProcess:
				// bindRenderer runs before the pass so the full-screen quad sees the samplers
				// bound so far.
				pipeline.getPostProcessShader((String) command.getParam(Command.Param.PostProcessShader))
						.render(state.api, bindRenderer());
				break;
			case Plugin:
				// The plugin gets this same API, so it can run further commands and read the
				// frame's state.
				pipeline.getCommandPlugin((String) command.getParam(Command.Param.Plugin)).execute(this);
				break;
		}
	}

	void destroy(IGLApi api) {
		// Called last by Pipeline.destroy, after plugins, framebuffers and shaders are freed.
		state.destroy(api);
	}
}
