package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Uniform;
import com.ixledex.shader.ShaderUniform.BuiltIn;

/**
 * The value of a uniform that the block declares itself (a material or colour uniform), with the
 * name, type and precision of a built-in.
 */
public class CustomUniform extends BuiltInUniform {

	public CustomUniform() {
		this(null);
	}

	public CustomUniform(BuiltIn builtIn) {
		super(builtIn);
	}

	@Override
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
		super.prepare(c, block, code, scope);
		block.userUniforms.add(new Uniform(getBuiltIn()));
	}
}
