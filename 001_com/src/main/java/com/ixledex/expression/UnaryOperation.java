/*
 * Applies a sign to a single operand of an expression tree. simplify drops "+" entirely and folds
 * "-" of a constant into a constant.
 */
package com.ixledex.expression;

import app.engine.ConstantOperation;

/** Sign operation: "+" or "-". */
public final class UnaryOperation implements Operation {
	public final String op;
	public final Operation operand;

	public UnaryOperation(String op, Operation operand) {
		this.op = op;
		this.operand = operand;
	}

	@Override public final float eval(float... vars) {
		float value = operand.eval(vars);
		switch (op) {
			case "+": return value;
			case "-": return -value;
			default: throw new IllegalStateException(op);
		}
	}

	@Override public final Operation simplify() {
		Operation o = operand.simplify();
		// A "+" node vanishes, so +(@0) simplifies to @0 itself.
		if ("+".equals(op)) return o;
		Operation s = new UnaryOperation(op, o);
		return (o instanceof ConstantOperation) ? new ConstantOperation(s.eval()) : s;
	}

	@Override public final String toString() {
		return op + "(" + operand + ")";
	}
}
