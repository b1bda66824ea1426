package com.ixledex.shader;

import com.ixledex.io.log.Log;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;

import java.nio.IntBuffer;
import java.util.EnumMap;

/**
 * A GLSL program built from source. load compiles and links it, finds the built-in uniforms and
 * attributes it uses, and getState holds its uniforms for sendUniforms.
 */
public class Shader {

	private static final int GL_FRAGMENT_SHADER = 0x8B30;
	private static final int GL_VERTEX_SHADER = 0x8B31;
	private static final int GL_COMPILE_STATUS = 0x8B81;
	private static final int GL_LINK_STATUS = 0x8B82;

	private final String id;

	private String vertexCode, fragmentCode;

	private int program;

	private boolean loaded;

	private final ShaderState state = new ShaderState();

	private final EnumMap<ShaderUniform.BuiltIn, ShaderUniform<?>> builtIns = new EnumMap<>(ShaderUniform.BuiltIn.class);

	private final int[] attributeLocations = new int[ShaderIn.values().length];

	public Shader(String id, String vertexCode, String fragmentCode) {
		this.id = id;
		this.vertexCode = vertexCode;
		this.fragmentCode = fragmentCode;
		java.util.Arrays.fill(attributeLocations, -1);
	}

	@Override
	public String toString() {
		return "Shader(" + id + ", " + program + ")";
	}

	public final String getId() {
		return id;
	}

	public final String getVertexCode() {
		return vertexCode;
	}

	public final void setVertexCode(String vertexCode) {
		this.vertexCode = vertexCode;
	}

	public final String getFragmentCode() {
		return fragmentCode;
	}

	public final void setFragmentCode(String fragmentCode) {
		this.fragmentCode = fragmentCode;
	}

	public final int getProgram() {
		return program;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	public final ShaderState getState() {
		return state;
	}

	/**
	 * Compiles, links and looks up the uniforms. Returns false, logging the GL messages, when a
	 * stage does not compile or the program does not link.
	 */
	public boolean load(IGLApi api) {
		if (loaded) {
			return true;
		}
		final IGL gl = api.getGL();
		final int[] stages = compileStages(gl);
		if (stages == null) {
			return false;
		}
		final int newProgram = gl.glCreateProgram();
		for (int stage : stages) {
			gl.glAttachShader(newProgram, stage);
		}
		gl.glLinkProgram(newProgram);
		// Stages stay alive while attached; deleting them now frees them with the program.
		for (int stage : stages) {
			gl.glDeleteShader(stage);
		}
		BufferPool.push();
		final IntBuffer status = BufferPool.useIntBuffer(1);
		gl.glGetProgram(newProgram, GL_LINK_STATUS, status);
		final boolean linked = status.get(0) != 0;
		BufferPool.pop();
		if (!linked) {
			Log.printf("Shader %s link error: %s\n", id, gl.glGetProgramInfoLog(newProgram));
			gl.glDeleteProgram(newProgram);
			return false;
		}
		program = newProgram;
		for (ShaderIn in : ShaderIn.values()) {
			attributeLocations[in.ordinal()] = gl.glGetAttribLocation(program, in.name());
		}
		findBuiltIns(gl);
		state.syncLocations(gl, program);
		loaded = true;
		return true;
	}

	/**
	 * Adds each built-in the program uses to the state, with its default value. A struct
	 * built-in counts as used when any of its members is.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void findBuiltIns(IGL gl) {
		builtIns.clear();
		for (ShaderUniform.BuiltIn builtIn : ShaderUniform.BuiltIn.values()) {
			final String name = builtIn.name();
			ShaderUniform uniform = state.getUniform(name);
			final boolean known = uniform != null;
			if (!known) {
				uniform = new ShaderUniform(name, builtIn.type, builtIn.arrayLength);
			}
			uniform.reset();
			uniform.updateLocation(gl, program);
			final boolean used = uniform.getValue() instanceof ShaderStructValue
					? ((ShaderStructValue) uniform.getValue()).isUsed() : uniform.location >= 0;
			if (!used) {
				continue;
			}
			if (!known) {
				if (builtIn.defaultValue != null) {
					uniform.setValue(builtIn.defaultValue);
				}
				state.addUniform(uniform);
			}
			builtIns.put(builtIn, uniform);
		}
	}

	/**
	 * Compiles the vertex and fragment stages; null if either fails.
	 */
	int[] compileStages(IGL gl) {
		final int vertex = createAndLoadShader(gl, GL_VERTEX_SHADER, vertexCode);
		if (vertex == 0) {
			return null;
		}
		final int fragment = createAndLoadShader(gl, GL_FRAGMENT_SHADER, fragmentCode);
		if (fragment == 0) {
			gl.glDeleteShader(vertex);
			return null;
		}
		return new int[] { vertex, fragment };
	}

	/**
	 * Returns the compiled stage, or 0 (logging the GL message) when there is no code or it does
	 * not compile.
	 */
	final int createAndLoadShader(IGL gl, int type, String code) {
		if (code == null) {
			return 0;
		}
		final int shader = gl.glCreateShader(type);
		gl.glShaderSource(shader, code);
		gl.glCompileShader(shader);
		BufferPool.push();
		final IntBuffer status = BufferPool.useIntBuffer(1);
		gl.glGetShader(shader, GL_COMPILE_STATUS, status);
		final boolean compiled = status.get(0) != 0;
		BufferPool.pop();
		if (!compiled) {
			Log.printf("Shader %s compile error (0x%x): %s\n", id, type, gl.glGetShaderInfoLog(shader));
			gl.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	public void unload(IGLApi api) {
		if (loaded) {
			api.getGL().glDeleteProgram(program);
		}
		onContextLost();
	}

	/**
	 * Forgets the program without deleting it, for a context whose objects are gone.
	 */
	public final void onContextLost() {
		program = 0;
		loaded = false;
		java.util.Arrays.fill(attributeLocations, -1);
		state.reset();
	}

	public final void bind(IGL gl) {
		gl.glUseProgram(program);
	}

	public final void unbind(IGL gl) {
		gl.glUseProgram(0);
	}

	/**
	 * Sends the uniforms changed since the last call; the program must be bound.
	 */
	public final void sendUniforms(IGL gl) {
		state.send(gl, program);
	}

	/**
	 * -1 when the program does not use the attribute.
	 */
	public final int getAttributeLocation(ShaderIn in) {
		return attributeLocations[in.ordinal()];
	}

	/**
	 * null when the program does not use the built-in.
	 */
	public final ShaderUniform getUniform(ShaderUniform.BuiltIn builtIn) {
		return builtIns.get(builtIn);
	}

	public final int getUniformLocation(ShaderUniform.BuiltIn builtIn) {
		final ShaderUniform<?> uniform = builtIns.get(builtIn);
		return uniform != null ? uniform.location : -1;
	}

	public final boolean isActive(ShaderCaps caps) {
		switch (caps) {
			case Skin:
				return builtIns.containsKey(ShaderUniform.BuiltIn.skinMatrices);
			case Target:
				return getAttributeLocation(ShaderIn.targetPos0) >= 0;
			case OpacityMap:
				return builtIns.containsKey(ShaderUniform.BuiltIn.opacityMap);
			default:
				return false;
		}
	}
}
