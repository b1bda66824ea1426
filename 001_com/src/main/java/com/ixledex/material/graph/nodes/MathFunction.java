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
 * GLSL operators and functions. {@link #create(GraphNode...)} gives a node that applies the
 * function to the given nodes.
 */
public enum MathFunction {
	/** a + b */
	add(2),
	/** a * b (componentwise, or a matrix product) */
	multiply(2),
	/** normalize(a) */
	normalize(1),
	/** inversesqrt(a) */
	inversesqrt(1),
	/** reflect(incident, normal) */
	reflect(2),
	/** refract(incident, normal, 1 / index), the index being the ratio of the refraction indices */
	refract2(3);

	/** Number of arguments. */
	public final int numArgs;

	MathFunction(int numArgs) {
		this.numArgs = numArgs;
	}

	/** Returns a node applying this function to the given arguments. */
	public final GraphNode create(GraphNode... args) {
		Call node = new Call(this);
		for (int i = 0; i < args.length; i++)
			node.connect(i, args[i]);
		return node;
	}

	/** Returns the type of the result for the given argument types. */
	final ShaderType type(GraphNode node, Variable[] in) {
		switch (this) {
		case add:
		case multiply: {
			ShaderType a = in[0].type, b = in[1].type;
			if (a == ShaderType.mat3 || a == ShaderType.mat4)
				return b == ShaderType.Float ? a : b;
			if (b == ShaderType.mat3 || b == ShaderType.mat4)
				return a == ShaderType.Float ? b : a;
			int sa = CodeNode.size(a), sb = CodeNode.size(b);
			if (sa == 0)
				throw new WrongInputTypeException(node, 0);
			if (sb == 0 || (sa > 1 && sb > 1 && sa != sb))
				throw new WrongInputTypeException(node, 1);
			return CodeNode.vector(Math.max(sa, sb));
		}
		case refract2:
			if (in[2].type != ShaderType.Float)
				throw new WrongInputTypeException(node, 2);
		default:
			if (CodeNode.size(in[0].type) == 0)
				throw new WrongInputTypeException(node, 0);
			return in[0].type;
		}
	}

	/** Returns the GLSL expression over the argument names. */
	final String expression(Variable[] in) {
		switch (this) {
		case add:
			return in[0].name + " + " + in[1].name;
		case multiply:
			return in[0].name + " * " + in[1].name;
		case reflect:
			return "reflect(" + in[0].name + ", " + in[1].name + ")";
		case refract2:
			return "refract(" + in[0].name + ", " + in[1].name + ", 1.0 / " + in[2].name + ")";
		default:
			return name() + "(" + in[0].name + ")";
		}
	}

	/**
	 * A node applying a {@link MathFunction}; its name is the name of the function.
	 */
	public static class Call extends CodeNode {

		private MathFunction function;

		public Call() {
			super(null, "a", "(b)", "(c)");
		}

		public Call(MathFunction function) {
			this();
			setFunction(function);
		}

		public final MathFunction getFunction() {
			return function;
		}

		public final void setFunction(MathFunction function) {
			this.function = function;
			setName(function != null ? function.name() : null);
		}

		/** Only the first numArgs inputs are read. */
		private Variable[] args(Variable[] in) {
			if (function == null)
				throw new WrongFieldValueException(this, "function");
			Variable[] args = new Variable[function.numArgs];
			System.arraycopy(in, 0, args, 0, args.length);
			return args;
		}

		@Override
		protected ShaderType type(Compiler c, Variable[] in) {
			return function.type(this, args(in));
		}

		@Override
		protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
			Variable[] args = args(in);
			for (int i = 0; i < args.length; i++)
				if (args[i] == null)
					throw new com.ixledex.material.graph.compiler.MissingInputException(this, i);
			function.type(this, args);
			return function.expression(args);
		}
	}
}
