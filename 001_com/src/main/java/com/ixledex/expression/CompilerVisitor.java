package com.ixledex.expression;

import app.engine.ConstantOperation;
import app.engine.VariableOperation;

import com.ixledex.expression.compiler.CompilerContext;

/**
 * Walks an operation tree and emits it through the compiler context, operands first, so each
 * operand slot is written before the slot of its result.
 */
public final class CompilerVisitor {
	private final CompilerContext context;

	public CompilerVisitor(CompilerContext context) {
		this.context = context;
	}

	/** Emits op and returns the slot id that holds its value. */
	public int visit(Operation op) {
		if (op instanceof ConstantOperation) {
			return context.loadFloat(((ConstantOperation) op).value);
		}
		if (op instanceof VariableOperation) {
			return context.loadParam(((VariableOperation) op).index);
		}
		if (op instanceof UnaryOperation) {
			UnaryOperation u = (UnaryOperation) op;
			return context.unaryOperator(u.op, visit(u.operand));
		}
		if (op instanceof BinaryOperation) {
			BinaryOperation b = (BinaryOperation) op;
			int left = visit(b.left);
			return context.binaryOperation(b.op, left, visit(b.right));
		}
		if (op instanceof FunctionOperation) {
			FunctionOperation f = (FunctionOperation) op;
			int[] params = new int[f.params.length];
			for (int i = 0; i < params.length; i++) params[i] = visit(f.params[i]);
			return context.functionOperation(f.function, params.length, params);
		}
		throw new IllegalArgumentException("Unknown operation: " + op);
	}
}
