/*
 * Callbacks for gaining and losing keyboard focus.
 */
package com.ixledex.io.event;

public interface FocusListener
{
	public void focusGained(final FocusEvent event);

	public void focusLost(final FocusEvent event);
}
