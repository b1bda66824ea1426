package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

/**
 * Coverage of a shape given by a signed distance texture (input 0, 0.5 on the edge): smooth over
 * about one pixel (from the screen derivatives of the distance), or over a fixed width when
 * simplified. Input 1, the texture coordinates, is optional and only ties the node to the lookup.
 */
public class SignedDistance extends CodeNode {

	private boolean simplified;

	public SignedDistance() {
		super("coverage", "distance", "(uv)");
	}

	public final boolean isSimplified() {
		return simplified;
	}

	public final void setSimplified(boolean simplified) {
		this.simplified = simplified;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	@Override
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
		if (!simplified)
			code.extensions.add("GL_OES_standard_derivatives");
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return ShaderType.Float;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		if (in[0].type != ShaderType.Float)
			throw new WrongInputTypeException(this, 0);
		String d = in[0].name;
		String width;
		if (simplified)
			width = "0.1";
		else
			width = "0.7 * fwidth(" + d + ")";
		return "smoothstep(0.5 - " + width + ", 0.5 + " + width + ", " + d + ")";
	}
}
