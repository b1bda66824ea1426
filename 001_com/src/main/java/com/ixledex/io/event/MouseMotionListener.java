/*
 * Pointer drag and move handlers; each default ignores the event and returns false.
 */
package com.ixledex.io.event;

public interface MouseMotionListener
{
	public default boolean mouseDragged(final MouseEvent event)
	{return false;}

	public default boolean mouseMoved(final MouseEvent event)
	{return false;}
}
