/*
 * Owns a frame's named framebuffers, post-process shaders, ordered stages and command plugins,
 * plus one PipelinePluginApi that every command and plugin shares. Callers run init to build the
 * shader passes and initFramebuffers to size the targets; render then runs each enabled stage's
 * commands through the shared API between its begin and end calls, and destroy unregisters plugins
 * before freeing GL objects. The LinkedHashMaps keep insertion order, so sizing and freeing walk
 * items in the order they were added. A renderable must be set before a frame that holds View or
 * Draw commands, since begin reads it.
 */
package com.ixledex.pipeline;

import com.ixledex.camera.Viewport;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.scene.SceneView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A frame as named framebuffers, post-process shaders and stages of commands, drawing what its
 * renderable registers. Usually read by PipelineRW.
 */
public class Pipeline implements IDestroyable {

	private final String id;

	private final LinkedHashMap<String, Framebuffer> framebuffers = new LinkedHashMap<>();

	private final LinkedHashMap<String, PostProcessShader> postProcessShaders = new LinkedHashMap<>();

	private final List<Stage> stages = new ArrayList<>();

	private final LinkedHashMap<String, ICommandPlugin> plugins = new LinkedHashMap<>();

	/**
	 * Created once with this pipeline, so plugins given it in register and commands run in render
	 * see the same state object.
	 */
	private final PipelinePluginApi pluginApi = new PipelinePluginApi(this);

	/**
	 * Read by PipelinePluginApi.begin at the start of each render, so a new renderable takes
	 * effect on the next frame.
	 */
	private IPipelineRenderable renderable;

	public Pipeline(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Prepares the post-process passes; their programs load on the GL thread when first drawn.
	 */
	public void init(AssetManager assets) {
		for (PostProcessShader shader : postProcessShaders.values()) {
			shader.create();
		}
	}

	public IPipelineRenderable getRenderable() {
		return renderable;
	}

	public void setRenderable(IPipelineRenderable renderable) {
		this.renderable = renderable;
	}

	public void addFramebuffer(String name, Framebuffer framebuffer) {
		// A second framebuffer under the same name replaces the map entry; only framebuffers still
		// in the map are sized and destroyed.
		framebuffers.put(name, framebuffer);
	}

	public Framebuffer getFramebuffer(String name) {
		return framebuffers.get(name);
	}

	public Set<Map.Entry<String, Framebuffer>> getFramebuffers() {
		return framebuffers.entrySet();
	}

	public void addPostProcessShader(String id, String code) {
		// The pass is only wrapped here; init or its first draw builds the Compositor.
		postProcessShaders.put(id, new PostProcessShader(id, code));
	}

	PostProcessShader getPostProcessShader(String id) {
		return postProcessShaders.get(id);
	}

	public Iterable<PostProcessShader> getPostProcessShaders() {
		return postProcessShaders.values();
	}

	public void addStage(Stage stage) {
		// Ids are not checked for duplicates; getStage returns the first stage with a matching id.
		stages.add(stage);
	}

	public Stage getStage(String id) {
		for (Stage stage : stages) {
			if (stage.getId().equals(id)) {
				return stage;
			}
		}
		return null;
	}

	public List<Stage> getStages() {
		// Returns the live list, so changes made by the caller alter what render runs.
		return stages;
	}

	public void addCommandPlugin(String name, ICommandPlugin plugin) {
		plugins.put(name, plugin);
		// register gets the shared API on every add; destroy unregisters only plugins still in the
		// map.
		plugin.register(pluginApi);
	}

	ICommandPlugin getCommandPlugin(String name) {
		return plugins.get(name);
	}

	/**
	 * Sizes the framebuffers to the viewport; unchanged ones are kept.
	 */
	public void initFramebuffers(IGL gl, Viewport viewport) {
		for (Framebuffer framebuffer : framebuffers.values()) {
			// Only width and height are passed; the viewport's x and y are applied later, when a
			// Framebuffer command binds the default framebuffer.
			framebuffer.init(gl, viewport.width, viewport.height);
		}
	}

	/**
	 * Runs the commands of the enabled stages in order, then unbinds what they left bound.
	 */
	public void render(IGLApi api, SceneView view) {
		// begin copies the GL api, view and current renderable into the shared state before any
		// command reads them.
		pluginApi.begin(api, view);
		try {
			for (Stage stage : stages) {
				// A disabled stage is skipped whole, but its commands are kept for later frames.
				if (stage.isEnabled()) {
					for (Command command : stage.getCommands()) {
						pluginApi.execute(command);
					}
				}
			}
		} finally {
			// Runs even when a command throws, so no framebuffer, sampler or renderer stays bound
			// into the next frame.
			pluginApi.end();
		}
	}

	@Override
	public void destroy(IGLApi api) {
		// Plugins are unregistered first, while the framebuffers and shaders they may use still
		// exist.
		for (ICommandPlugin plugin : plugins.values()) {
			plugin.unregister(pluginApi);
		}
		for (Framebuffer framebuffer : framebuffers.values()) {
			framebuffer.destroy(api);
		}
		for (PostProcessShader shader : postProcessShaders.values()) {
			shader.destroy(api);
		}
		pluginApi.destroy(api);
	}
}
