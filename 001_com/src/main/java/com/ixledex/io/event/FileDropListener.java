/*
 * Callback receiving each FileDropEvent.
 */
package com.ixledex.io.event;

public interface FileDropListener
{
	public void fileDrop(final FileDropEvent event);
}
