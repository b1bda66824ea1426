/*
 * Graph node whose value is a built-in uniform, read in the generated code by its name. The chosen
 * built-in supplies the node's type and precision. prepare rejects choices that cannot be used and
 * records the uniform as used by the stage's code.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform.BuiltIn;

/**
 * The value of a built-in uniform (time, global ambient...).
 */
public class BuiltInUniform extends CodeNode {

	private BuiltIn builtIn;

	/**
	 * Leaves the built-in unset, and prepare throws until one is chosen.
	 */
	public BuiltInUniform() {
		this(null);
	}

	public BuiltInUniform(BuiltIn builtIn) {
		super("value");
		this.builtIn = builtIn;
	}

	public final BuiltIn getBuiltIn() {
		return builtIn;
	}

	public final void setBuiltIn(BuiltIn builtIn) {
		this.builtIn = builtIn;
	}

	@Override
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
		// Struct and texture-unit built-ins hold no single value a variable can copy, so they are
		// rejected along with null.
		if (builtIn == null || builtIn.type.isStruct() || builtIn.type.isTextureUnit())
			throw new WrongFieldValueException(this, "builtIn");
		// A null define means the uniform depends on no define.
		code.uniforms.put(builtIn.name(), null);
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return builtIn.type;
	}

	@Override
	protected ShaderPrecision precision(Variable[] in) {
		return builtIn.precision;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		return builtIn.name();
	}
}
