package com.ixledex.shader;

import com.ixledex.opengl.IGL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The uniforms of a shader by name, in the order they were added.
 */
public class ShaderState {

	private final List<ShaderUniform<?>> uniforms = new ArrayList<>();

	private final HashMap<String, ShaderUniform<?>> byName = new HashMap<>();

	/**
	 * A uniform with the same name replaces the previous one.
	 */
	public void addUniform(ShaderUniform<?> uniform) {
		final ShaderUniform<?> previous = byName.put(uniform.getName(), uniform);
		if (previous != null) {
			uniforms.remove(previous);
		}
		uniforms.add(uniform);
	}

	public ShaderUniform getUniform(String name) {
		return byName.get(name);
	}

	/**
	 * Copies the values of other's uniforms into the same-named uniforms here, adding the ones
	 * this state lacks.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void syncValues(ShaderState other) {
		for (ShaderUniform source : other.uniforms) {
			ShaderUniform target = getUniform(source.getName());
			if (target == null) {
				target = new ShaderUniform(source.getName(), source.getType(), source.getArrayLength());
				addUniform(target);
			}
			target.setValue(source.getValue());
		}
	}

	/**
	 * Looks up locations not yet known and sends the values changed since the last call.
	 */
	final void send(IGL gl, int program) {
		for (ShaderUniform<?> uniform : uniforms) {
			uniform.updateLocation(gl, program);
			if (uniform.changed) {
				uniform.send(gl);
				uniform.changed = false;
			}
		}
	}

	/** Makes every uniform look up its location and send its value again. */
	final void reset() {
		for (ShaderUniform<?> uniform : uniforms) {
			uniform.reset();
		}
	}

	/** Looks up every location in a newly linked program; the values are sent on the next send. */
	final void syncLocations(IGL gl, int program) {
		for (ShaderUniform<?> uniform : uniforms) {
			uniform.reset();
			uniform.updateLocation(gl, program);
		}
	}
}
