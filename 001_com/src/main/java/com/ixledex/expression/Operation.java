package com.ixledex.expression;

/**
 * A node of a parsed expression over the float variables @0, @1, ...
 */
public interface Operation {
	/** Evaluates the node; vars[i] is the value of @i. */
	public float eval(float... vars);

	/** An equivalent node with the parts that depend on no variable computed. */
	public Operation simplify();
}
