/*
 * Fragment-only node that multiplies a vec3 normal by the normal matrix built-in and normalizes
 * the product.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform.BuiltIn;

/**
 * Moves a normal read from an object-space normal map (input 0, vec3) to eye space.
 */
public class ObjectSpaceNormal extends CodeNode {

	public ObjectSpaceNormal() {
		super("normal", "normal");
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	@Override
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
		// The normal matrix is listed as a uniform of the code, so the expression can name it.
		code.uniforms.put(BuiltIn.normalMatrix.name(), null);
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return ShaderType.vec3;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		// Only a vec3 is accepted; a vec4 texture value must first be cut down with a swizzle, for
		// example through FieldGetter.
		if (in[0].type != ShaderType.vec3)
			throw new WrongInputTypeException(this, 0);
		// normalize gives a unit result whatever the length of the input or the scaling done by
		// the matrix.
		return "normalize(" + BuiltIn.normalMatrix + " * " + in[0].name + ")";
	}
}
