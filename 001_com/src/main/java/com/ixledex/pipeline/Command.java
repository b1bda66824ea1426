package com.ixledex.pipeline;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * One pipeline step: a Type and its Params (see PipelinePluginApi.execute).
 */
public final class Command {

	public enum Type {
		/** Binds Framebuffer by name, or the default framebuffer without it. */
		Framebuffer,
		/** Sets the matrices of the View viewable. */
		View,
		/** Draws the Geometry renderable. */
		Draw,
		/** Clears color and depth of the bound framebuffer. */
		Clear,
		/** Sets the Targets attachments drawn to by the Framebuffer (or the bound one). */
		Targets,
		/** Binds the Attachment texture of Framebuffer to the Sampler uniform name. */
		Sampler,
		/** Draws a full-screen quad with the PostProcessShader. */
		PostProcess,
		/** Runs the Plugin command plugin. */
		Plugin
	}

	public enum Param {
		Framebuffer,
		Geometry,
		PostProcessShader,
		Attachment,
		Targets,
		Sampler,
		View,
		Plugin
	}

	private final Type type;

	private final EnumMap<Param, Object> params = new EnumMap<>(Param.class);

	private Command(Type type) {
		this.type = type;
	}

	/**
	 * The params are copied.
	 */
	public static Command internal(Type type, Map<Param, Object> params) {
		final Command command = new Command(type);
		command.params.putAll(params);
		return command;
	}

	public static Command framebuffer(String name) {
		return new Command(Type.Framebuffer).with(Param.Framebuffer, name);
	}

	public static Command view(String name) {
		return new Command(Type.View).with(Param.View, name);
	}

	public static Command draw(String name) {
		return new Command(Type.Draw).with(Param.Geometry, name);
	}

	private Command with(Param param, Object value) {
		if (value != null) {
			params.put(param, value);
		}
		return this;
	}

	public Type getType() {
		return type;
	}

	public Set<Map.Entry<Param, Object>> getParams() {
		return params.entrySet();
	}

	public Object getParam(Param param) {
		return params.get(param);
	}
}
