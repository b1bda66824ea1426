/*
 * Represents a named function call in an expression tree. The constructor resolves the name once,
 * by reflection, to a public method of MathFunc with as many float parameters as there are
 * arguments and a float return type. eval evaluates every argument with the same variables and
 * invokes that method, or, for "mult", multiplies the arguments without reflection. simplify folds
 * the call into a constant when all simplified arguments are constants.
 */
package com.ixledex.expression;

import app.engine.ConstantOperation;

import com.ixledex.math.MathFunc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Call of a float function of MathFunc, such as sin(@0) or max(@0, @1). "mult" multiplies its
 * arguments.
 */
public final class FunctionOperation implements Operation {
	public final String function;
	public final Operation[] params;
	private final Method method;

	public FunctionOperation(String function, Operation... params) {
		this.function = function;
		this.params = params;
		if ("mult".equals(function)) {
			if (params.length < 2) throw new IllegalArgumentException("mult needs 2 arguments or more");
			// A null method marks the "mult" case for eval.
			this.method = null;
		} else {
			Class<?>[] types = new Class<?>[params.length];
			Arrays.fill(types, float.class);
			try {
				// The parameter types must match exactly, so a function called with the wrong
				// number of arguments fails here rather than during evaluation.
				this.method = MathFunc.class.getMethod(function, types);
			} catch (NoSuchMethodException e) {
				throw new IllegalArgumentException("Unknown function: " + function + " with " + params.length + " arguments", e);
			}
			if (method.getReturnType() != float.class)
				throw new IllegalArgumentException("Not a float function: " + function);
		}
	}

	@Override public final float eval(float... vars) {
		if (method == null) {
			float value = 1f;
			for (Operation p : params) value *= p.eval(vars);
			return value;
		}
		Object[] args = new Object[params.length];
		for (int i = 0; i < params.length; i++) args[i] = params[i].eval(vars);
		try {
			// Arguments are boxed to Float and the result is unboxed; an exception thrown inside
			// the function arrives wrapped in IllegalStateException.
			return (Float) method.invoke(null, args);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override public final Operation simplify() {
		Operation[] simplified = new Operation[params.length];
		boolean constant = true;
		for (int i = 0; i < params.length; i++) {
			simplified[i] = params[i].simplify();
			constant &= simplified[i] instanceof ConstantOperation;
		}
		// Building the node again through the constructor repeats the reflective lookup.
		Operation s = new FunctionOperation(function, simplified);
		return constant ? new ConstantOperation(s.eval()) : s;
	}

	@Override public final String toString() {
		StringBuilder b = new StringBuilder(function).append('(');
		for (int i = 0; i < params.length; i++) b.append(i > 0 ? ", " : "").append(params[i]);
		return b.append(')').toString();
	}
}
