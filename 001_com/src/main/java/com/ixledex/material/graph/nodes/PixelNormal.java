/*
 * Fragment-only node with no inputs whose value is the compiler's nEyeFrag variable. prepare
 * declares the dependency so the variable exists before the expression names it.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderType;

/**
 * The interpolated normal of the pixel, in eye space (in tangent space when the lighting is).
 */
public class PixelNormal extends CodeNode {

	public PixelNormal() {
		super("normal");
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	@Override
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
		code.dependsOn(c, c.nEyeFrag);
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return ShaderType.vec3;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		// The variable is used as it is, with no normalize applied.
		return c.getVariable(c.nEyeFrag).name;
	}
}
