/*
 * Callback told when a source's state changes.
 */
package com.ixledex.io.event;

public interface ChangeListener
{
	public void stateChanged(final ChangeEvent event);
}
