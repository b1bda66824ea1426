package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A node whose result is one variable assigned from an expression of its inputs. Inputs whose
 * label is in parentheses are optional.
 */
abstract class CodeNode extends GraphNode implements LazyCode {

	CodeNode(String name, String... inputLabels) {
		super(name);
		GraphInput[] inputs = new GraphInput[inputLabels.length];
		for (int i = 0; i < inputs.length; i++)
			inputs[i] = new GraphInput(inputLabels[i]);
		setInputs(inputs);
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Both;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	private boolean isOptional(int input) {
		String label = getInput(input).label;
		return label != null && label.startsWith("(");
	}

	@Override
	public Block getBlock(Compiler c, ShaderScope scope) {
		ShaderScope allowed = getResultScope();
		if (allowed != ShaderScope.Both && allowed != scope)
			throw new WrongShaderScopeException(this);
		Block block = new Block();
		CodeBlock code = new CodeBlock(this);
		for (int i = 0; i < getNumInputs(); i++) {
			String name = c.getInputVariableName(this, i, isOptional(i));
			if (name != null)
				code.variables.add(name);
		}
		code.declarations.add(c.getOutputVariableName(this));
		prepare(c, block, code, scope);
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}

	/** Adds the uniforms, attributes and dependencies of the code. */
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
	}

	/** Returns the type of the result; in[i] is the variable of input i, or null if not connected. */
	protected abstract ShaderType type(Compiler c, Variable[] in);

	/** Returns the precision of the result: the highest of the inputs by default. */
	protected ShaderPrecision precision(Variable[] in) {
		ShaderPrecision p = null;
		for (Variable v : in)
			if (v != null && v.precision != null && v.precision != ShaderPrecision.NOP)
				p = p == null ? v.precision : ShaderPrecision.max(p, v.precision);
		return p != null ? p : ShaderPrecision.MEDIUMP;
	}

	/** Returns the expression assigned to the result. */
	protected abstract String expression(Compiler c, Block block, ShaderScope scope, Variable[] in);

	/** Returns code run after the assignment, or an empty string. */
	protected String after(Compiler c, Variable out, Variable[] in) {
		return "";
	}

	@Override
	public String getCode(Compiler c, Block block, ShaderScope scope) {
		Variable[] in = new Variable[getNumInputs()];
		for (int i = 0; i < in.length; i++)
			in[i] = c.getInputVariable(this, i, isOptional(i));
		String expression = expression(c, block, scope, in);
		Variable out = c.getOrCreateOutputVariable(this, type(c, in), precision(in));
		return "\t" + out.declaration() + " = " + expression + ";\n" + after(c, out, in);
	}

	/** Number of float components of a scalar or vector type, 0 for other types. */
	static int size(ShaderType type) {
		switch (type) {
		case Float:
		case Int:
			return 1;
		case vec2:
			return 2;
		case vec3:
			return 3;
		case vec4:
			return 4;
		default:
			return 0;
		}
	}

	/** Float scalar or vector type of n components (1 to 4). */
	static ShaderType vector(int n) {
		switch (n) {
		case 1:
			return ShaderType.Float;
		case 2:
			return ShaderType.vec2;
		case 3:
			return ShaderType.vec3;
		case 4:
			return ShaderType.vec4;
		default:
			throw new IllegalArgumentException("No vector of " + n + " components");
		}
	}
}
