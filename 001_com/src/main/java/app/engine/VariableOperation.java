/*
 * An expression leaf that returns the argument at its index. An index outside the array throws.
 * toString prints the index as @ followed by the number.
 */
package app.engine;

import com.ixledex.expression.Operation;

/** Variabele-operatie. */
public final class VariableOperation implements Operation {
	/** Variable index. */  public final int index;
	
	public VariableOperation(int index) {
		this.index = index;
	}
	
	@Override public final float eval(float... vars) {
		return vars[index];
	}

	@Override public final Operation simplify() {
		return this;
	}

	@Override public final String toString() {
		return Character.toString('@') + Integer.toString(index);
	}
}
