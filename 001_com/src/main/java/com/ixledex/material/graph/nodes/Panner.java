/*
 * Offsets vec2 coordinates by time multiplied by a speed vector that is written into the shader as
 * a literal.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.math.Vec2;
import com.ixledex.shader.ShaderType;

/**
 * Scrolls texture coordinates (input 0) over time (input 1): uv + time * speed.
 */
public class Panner extends CodeNode {

	/**
	 * The node owns this vector. setSpeed copies the components, and getSpeed returns this
	 * instance. The speed is baked into the generated code, so a change takes effect only at the
	 * next compile.
	 */
	private final Vec2 speed = new Vec2();

	public Panner() {
		super("uv", "uv", "time");
	}

	public final Vec2 getSpeed() {
		return speed;
	}

	public final void setSpeed(Vec2 speed) {
		this.speed.set(speed.x, speed.y);
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return ShaderType.vec2;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		// Coordinates must be a vec2 and time must be a float. Any other type throws on the input
		// that carries it.
		if (in[0].type != ShaderType.vec2)
			throw new WrongInputTypeException(this, 0);
		if (in[1].type != ShaderType.Float)
			throw new WrongInputTypeException(this, 1);
		// Example: with speed (0.5, 0) the code is uv + t * vec2(0.5, 0.0), so at t = 2 the point
		// (0.1, 0.2) becomes (1.1, 0.2).
		return in[0].name + " + " + in[1].name + " * vec2(" + ConstantFloat.glsl(speed.x) + ", " + ConstantFloat.glsl(speed.y) + ")";
	}
}
