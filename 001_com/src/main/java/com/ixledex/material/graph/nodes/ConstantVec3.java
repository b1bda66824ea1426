/*
 * Emits a vec3 constructor built from three literals formatted by ConstantFloat.glsl; the node has
 * no inputs.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.math.Vec3;
import com.ixledex.shader.ShaderType;

/**
 * A constant vec3.
 */
public class ConstantVec3 extends CodeNode {

	/**
	 * The node owns this vector and getValue returns this same instance, so callers change the
	 * constant by mutating it. The copy constructor copies the components and does not keep the
	 * caller's vector.
	 */
	private final Vec3 value = new Vec3();

	public ConstantVec3() {
		super("value");
	}

	public ConstantVec3(Vec3 value) {
		this();
		this.value.set(value.x, value.y, value.z);
	}

	public final Vec3 getValue() {
		return value;
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return ShaderType.vec3;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		// Example: the value (1, 0.5, 0) gives vec3(1.0, 0.5, 0.0).
		return "vec3(" + ConstantFloat.glsl(value.x) + ", " + ConstantFloat.glsl(value.y) + ", " + ConstantFloat.glsl(value.z) + ")";
	}
}
