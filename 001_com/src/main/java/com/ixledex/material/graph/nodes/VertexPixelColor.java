/*
 * Reads the per-vertex colour attribute in vertex scope and outputs it as a vec4 at colour
 * precision C_P. prepare registers the attribute under the ShaderIn.color name. expression builds
 * a Variable with that attribute's own type and precision and hands it to the compiler's implicit
 * conversion to vec4.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * The colour of the vertex (rgba), read in the vertex shader and interpolated for the pixels.
 */
public class VertexPixelColor extends CodeNode {

	public VertexPixelColor() {
		super("color");
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Vertex;
	}

	@Override
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
		code.attributes.put(ShaderIn.color.name(), null);
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return ShaderType.vec4;
	}

	@Override
	protected ShaderPrecision precision(Variable[] in) {
		return Compiler.C_P;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		// The attribute's declared type, not vec4, is passed, so the conversion gets the real
		// source type.
		return c.impliciteConversion(ShaderType.vec4, new Variable(ShaderIn.color.name(), ShaderIn.color.type, ShaderIn.color.precision));
	}
}
