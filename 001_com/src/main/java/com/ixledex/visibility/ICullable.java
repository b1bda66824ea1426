/*
 * A bounded object with its own visibility flag and a settable culled flag.
 */
package com.ixledex.visibility;

public interface ICullable extends IBoundable {
	public boolean isVisible();
	public boolean isCulled();
	public void setCulled(boolean culled);
}
