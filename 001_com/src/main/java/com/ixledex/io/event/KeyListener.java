/*
 * Key callbacks whose defaults return false, so an implementer overrides only what it needs.
 */
package com.ixledex.io.event;

public interface KeyListener
{
	public default boolean keyReleased(final KeyEvent event)
	{return false;}

	public default boolean keyPressed(final KeyEvent event)
	{return false;}
}
