/*
 * Fragment-only node that emits dFdx or dFdy of input 0 and keeps the input's type. prepare
 * requests the standard-derivatives extension that these functions need in GLSL ES.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderType;

/**
 * Screen-space derivative of the input along x (axis 0) or y (axis 1).
 */
public class Derivative extends CodeNode {

	/**
	 * 0 selects dFdx; any other value, not only 1, selects dFdy.
	 */
	private int axis;

	public Derivative() {
		super("derivative", "value");
	}

	public final int getAxis() {
		return axis;
	}

	public final void setAxis(int axis) {
		this.axis = axis;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	@Override
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
		// The extension is added on every compile, whichever axis is chosen.
		code.extensions.add("GL_OES_standard_derivatives");
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		// The derivative of a vecN is a vecN, so the type is passed through unchanged.
		return in[0].type;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		return (axis == 0 ? "dFdx(" : "dFdy(") + in[0].name + ")";
	}
}
