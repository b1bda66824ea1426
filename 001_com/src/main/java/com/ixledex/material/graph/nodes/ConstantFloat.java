/*
 * Emits a float literal as the node's expression; the node has no inputs. Other nodes also use
 * glsl to format their numeric fields.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderType;

/**
 * A constant float.
 */
public class ConstantFloat extends CodeNode {

	private float value;

	public ConstantFloat() {
		this(0);
	}

	public ConstantFloat(float value) {
		super("value");
		this.value = value;
	}

	public final float getValue() {
		return value;
	}

	public final void setValue(float value) {
		this.value = value;
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return ShaderType.Float;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		return glsl(value);
	}

	/** GLSL literal of a float (always with a decimal point). */
	static String glsl(float v) {
		// Float.toString gives "0.04" for 0.04f and "1.0E-5" for 1e-5f. The check keeps text that
		// has a point or an exponent and lowers 'E' to 'e', so the second example becomes
		// "1.0e-5".
		String s = Float.toString(v);
		return s.contains(".") || s.contains("E") ? s.replace("E", "e") : s + ".0";
	}
}
