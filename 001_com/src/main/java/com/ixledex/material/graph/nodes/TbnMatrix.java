/*
 * Exposes the compiler's tangent space matrix as a mat3 output computed in vertex scope. prepare
 * declares the shared c.tbn block as a dependency of this node's code, and expression then returns
 * the name of the variable the compiler holds for that block. The matrix is read here, not
 * computed.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderType;

/**
 * The tangent space matrix (tangent, bitangent, normal in eye space).
 */
public class TbnMatrix extends CodeNode {

	public TbnMatrix() {
		super("tbn");
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Vertex;
	}

	@Override
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
		code.dependsOn(c, c.tbn);
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return ShaderType.mat3;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		// The result is only the name of the shared matrix variable, so each node using it reads
		// the same value.
		return c.getVariable(c.tbn).name;
	}
}
