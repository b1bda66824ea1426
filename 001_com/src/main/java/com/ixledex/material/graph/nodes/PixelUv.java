/*
 * Fragment-only node that exposes one of the compiler's coordinate variables, either uv or uv3,
 * chosen by numComponents. prepare and expression both go through source, so the declared
 * dependency and the variable that is read always match.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.shader.ShaderType;

/**
 * The texture coordinates of the pixel: 2 components, or 3 for a cube map.
 */
public class PixelUv extends CodeNode {

	/**
	 * Only 2 and 3 are valid; any other count makes source throw when the node compiles.
	 */
	private int numComponents = 2;

	public PixelUv() {
		super("uv");
	}

	public final int getNumComponents() {
		return numComponents;
	}

	public final void setNumComponents(int numComponents) {
		this.numComponents = numComponents;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	private Block source(Compiler c) {
		switch (numComponents) {
		case 2:
			return c.uv;
		case 3:
			return c.uv3;
		default:
			// For a count other than 2 or 3, this throw happens in expression before getCode
			// reaches type, even though vector(1) and vector(4) would give a type.
			throw new WrongFieldValueException(this, "numComponents");
		}
	}

	@Override
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
		code.dependsOn(c, source(c));
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		// vector(2) gives vec2 and vector(3) gives vec3.
		return vector(numComponents);
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		return c.getVariable(source(c)).name;
	}
}
