package com.ixledex.shader;

import com.ixledex.opengl.IGL;

/**
 * A uniform value sent as several uniforms named uniformName_member, each with its own location.
 */
public abstract class ShaderStructValue {

	/** Forgets the member locations, so they are looked up again. */
	abstract void reset();

	/** Looks up the member locations in program. */
	abstract void syncLocation(IGL gl, ShaderUniform<?> uniform, int program);

	/** Whether the program of the last syncLocation has any member. */
	abstract boolean isUsed();

	/** Sends the members that the program has. */
	abstract void send(IGL gl);
}
