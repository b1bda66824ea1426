/*
 * Evaluates a two-operand node of an expression tree by evaluating both children with the same
 * variables and then applying op. simplify folds the node into a constant when both simplified
 * children are constants.
 */
package com.ixledex.expression;

import app.engine.ConstantOperation;

import com.ixledex.math.MathFunc;

/** Binary operation: "+", "-", "*", "/" or "^" (power). */
public final class BinaryOperation implements Operation {
	public final String op;
	public final Operation left, right;

	public BinaryOperation(String op, Operation left, Operation right) {
		this.op = op;
		this.left = left;
		this.right = right;
	}

	@Override public final float eval(float... vars) {
		float a = left.eval(vars), b = right.eval(vars);
		switch (op) {
			case "+": return a + b;
			case "-": return a - b;
			case "*": return a * b;
			// Division follows float rules: dividing by zero gives infinity or NaN, not an
			// exception.
			case "/": return a / b;
			case "^": return MathFunc.pow(a, b);
			default: throw new IllegalStateException(op);
		}
	}

	@Override public final Operation simplify() {
		Operation l = left.simplify(), r = right.simplify();
		Operation s = new BinaryOperation(op, l, r);
		// Calling eval with no variables works only because both children are constants; (2 * 3)
		// becomes 6, while (@0 * 3) stays a node.
		return (l instanceof ConstantOperation && r instanceof ConstantOperation) ? new ConstantOperation(s.eval()) : s;
	}

	@Override public final String toString() {
		return "(" + left + " " + op + " " + right + ")";
	}
}
