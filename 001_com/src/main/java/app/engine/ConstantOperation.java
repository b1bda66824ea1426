/*
 * An expression leaf that ignores its variables and always evaluates to its fixed value, which is
 * also its own simplified form.
 */
package app.engine;

import com.ixledex.expression.Operation;

/** Constante operatie. */
public final class ConstantOperation implements Operation {
	/** Constante waarde. */  public final float value;
	
	public ConstantOperation(float value) {
		this.value = value;
	}
	
	@Override public final float eval(float... vars) {
		return value;
	}

	@Override public final Operation simplify() {
		return this;
	}
	
	@Override public final String toString() {
		return Float.toString(value);
	}
}
