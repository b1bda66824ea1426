/*
 * Mouse callbacks with empty defaults; the click, press and release defaults return false, so an
 * implementer overrides only the events it handles.
 */
package com.ixledex.io.event;

public interface MouseListener
{
	public default void mouseEntered(final MouseEvent event)
	{}

	public default void mouseExited(final MouseEvent event)
	{}

	public default boolean mouseClicked(final MouseEvent event)
	{return false;}

	public default boolean mousePressed(final MouseEvent event)
	{return false;}

	public default boolean mouseReleased(final MouseEvent event)
	{return false;}
}
