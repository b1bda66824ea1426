/*
 * Joins two scalar or vector inputs in a single vector constructor. type checks the component
 * counts, and expression calls type again to get the constructor name.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

/**
 * Joins the components of two values into one vector, e.g. a vec3 and a float into a vec4.
 */
public class FieldConcatenate extends CodeNode {

	public FieldConcatenate() {
		super("vector", "first", "second");
	}

	public FieldConcatenate(GraphNode first, GraphNode second) {
		this();
		connect(0, first);
		connect(1, second);
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		// Example: vec2 with vec2 gives 2 + 2, which is a vec4. vec3 with vec2 sums to 5 and is
		// rejected on input 1. Matrices have size 0 and are rejected on the input that carries
		// them.
		int a = size(in[0].type), b = size(in[1].type);
		if (a == 0)
			throw new WrongInputTypeException(this, 0);
		if (b == 0 || a + b > 4)
			throw new WrongInputTypeException(this, 1);
		return vector(a + b);
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		// The ShaderType is concatenated directly as the GLSL constructor name, e.g. vec4(a, b).
		return type(c, in) + "(" + in[0].name + ", " + in[1].name + ")";
	}
}
