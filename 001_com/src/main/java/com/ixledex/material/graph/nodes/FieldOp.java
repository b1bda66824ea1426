/*
 * Copies input 0 into the output variable, then a compound assignment in after changes only the
 * chosen components. getCode calls expression first, which checks fields and operator, then
 * creates the output, then appends after. The changed copy is therefore the node's result, and
 * input 0 is left untouched.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.shader.ShaderType;

/**
 * Applies an operator to some components of a vector only: the result is input 0 with
 * fields = fields op input 1 (a float, or a vector read through the same fields).
 */
public class FieldOp extends CodeNode {

	/** GLSL operator: "+", "-", "*" or "/". */
	private String operator;
	/**
	 * Components to change. The field must be non-empty, and its letters are not checked here.
	 */
	private String fields;

	public FieldOp() {
		super("vector", "vector", "operand");
	}

	/**
	 * fields stays null after this constructor, so setFields must be called before compiling or
	 * expression throws.
	 */
	public FieldOp(GraphNode vector, GraphNode operand, String operator) {
		this();
		this.operator = operator;
		connect(0, vector);
		connect(1, operand);
	}

	public static FieldOp multiply(GraphNode vector, GraphNode operand) {
		return new FieldOp(vector, operand, "*");
	}

	public final String getFields() {
		return fields;
	}

	public final void setFields(String fields) {
		this.fields = fields;
	}

	public final String getOperator() {
		return operator;
	}

	public final void setOperator(String operator) {
		this.operator = operator;
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		// The result keeps the type of input 0, because only some of its components change.
		return in[0].type;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		if (fields == null || fields.isEmpty())
			throw new WrongFieldValueException(this, "fields");
		// Exactly one character from + - * / is accepted, so "*" becomes "*=" in after.
		if (operator == null || operator.length() != 1 || "+-*/".indexOf(operator.charAt(0)) < 0)
			throw new WrongFieldValueException(this, "operator");
		return in[0].name;
	}

	@Override
	protected String after(Compiler c, Variable out, Variable[] in) {
		// A float operand applies to every selected component. A vector operand is read through
		// the same swizzle so the sizes match. Example: fields "xy", operator "*" and a vec3
		// operand o give out.xy *= o.xy;.
		String operand = in[1].type == ShaderType.Float ? in[1].name : in[1].name + "." + fields;
		return "\t" + out.name + "." + fields + " " + operator + "= " + operand + ";\n";
	}
}
