package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

/**
 * Passes the colour (input 0) through, and discards the pixel when the alpha (input 1) is below
 * the reference.
 */
public class AlphaTest extends CodeNode {

	/** Pixels whose alpha is below this value are discarded. */
	private float reference = 0.5f;

	public AlphaTest() {
		super("color", "color", "alpha");
	}

	public final float getReference() {
		return reference;
	}

	public final void setReference(float reference) {
		this.reference = reference;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return in[0].type;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		if (in[1].type != ShaderType.Float)
			throw new WrongInputTypeException(this, 1);
		return in[0].name;
	}

	@Override
	protected String after(Compiler c, Variable out, Variable[] in) {
		return "\tif (" + in[1].name + " < " + reference + ") discard;\n";
	}
}
