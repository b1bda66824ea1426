/*
 * Emits input 0 followed by a swizzle. The result has as many components as the swizzle has
 * letters.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

/**
 * Selects components of a vector by a GLSL swizzle ("xyz", "a"...).
 */
public class FieldGetter extends CodeNode {

	/**
	 * Swizzle letters. type checks only the length, which must be 1 to 4, and null or empty
	 * throws.
	 */
	private String fields;

	public FieldGetter() {
		super("fields", "vector");
	}

	public FieldGetter(GraphNode vector, String fields) {
		this();
		this.fields = fields;
		connect(0, vector);
	}

	public final String getFields() {
		return fields;
	}

	public final void setFields(String fields) {
		this.fields = fields;
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		// The checks run in type, which getCode reaches only after expression has already emitted
		// the swizzle.
		if (fields == null || fields.isEmpty() || fields.length() > 4)
			throw new WrongFieldValueException(this, "fields");
		// The input needs at least 2 components: a float has size 1 and a matrix has size 0, so
		// both are rejected.
		if (size(in[0].type) < 2)
			throw new WrongInputTypeException(this, 0);
		// Example: "xy" on a vec4 gives a vec2, and "a" gives a float.
		return vector(fields.length());
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		return in[0].name + "." + fields;
	}
}
