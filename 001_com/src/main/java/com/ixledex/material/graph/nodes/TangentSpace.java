package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

/**
 * A normal read from a tangent-space normal map (input 0, vec3). Using it brings the tangent
 * space matrix into the vertex shader, which moves the lighting vectors to tangent space.
 */
public class TangentSpace extends CodeNode {

	public TangentSpace() {
		super("normal", "normal");
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	@Override
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
		// the vertex block of the matrix; its variable is read by the tangent space alternatives
		code.blocks.add(c.tbn);
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return ShaderType.vec3;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		if (in[0].type != ShaderType.vec3)
			throw new WrongInputTypeException(this, 0);
		return "normalize(" + in[0].name + ")";
	}
}
