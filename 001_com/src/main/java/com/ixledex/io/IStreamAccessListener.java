package com.ixledex.io;

/**
 * Told of each stream a reader or writer accesses.
 */
public interface IStreamAccessListener
{
	public void onStreamAccess(Stream stream);
}
