/*
 * Receives mouse wheel events through one boolean-returning callback.
 */
package com.ixledex.io.event;

public interface MouseWheelListener
{
	public boolean mouseWheelMoved(final MouseWheelEvent event);
}
