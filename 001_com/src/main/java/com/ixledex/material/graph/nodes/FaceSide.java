/*
 * Fragment-only node with no inputs that turns the compiler's faceSide variable into exactly 1.0
 * or -1.0.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderType;

/**
 * 1 for a pixel of a face that looks at the viewer, -1 for a back face.
 */
public class FaceSide extends CodeNode {

	public FaceSide() {
		super("side");
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	@Override
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
		// This declares the dependency, so the faceSide variable is produced for this block before
		// the expression reads it through getVariable.
		code.dependsOn(c, c.faceSide);
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return ShaderType.Float;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		// A value of exactly 0.0 counts as a front face: 0.3 gives 1.0, 0.0 gives 1.0 and -0.2
		// gives -1.0.
		return "(" + c.getVariable(c.faceSide).name + " >= 0.0 ? 1.0 : -1.0)";
	}
}
