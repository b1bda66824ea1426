package com.ixledex.util;

import com.ixledex.io.IStreamAccessListener;
import com.ixledex.io.Stream;

/**
 * Settings of a reader: the stream to read, the decryption key, and the listeners told of each
 * stream the reader opens.
 */
public class ReaderSettings
{
	public Stream stream;
	public byte[] key;

	private final Array<IStreamAccessListener> streamAccessListeners = new Array<IStreamAccessListener>(0);

	public ReaderSettings()
	{}

	public ReaderSettings(final Stream stream)
	{this.stream = stream;}

	/** The location of the stream, or null without stream. */
	public String getId()
	{return (stream == null) ? null : stream.getLocation();}

	public final void addStreamListener(final IStreamAccessListener l)
	{streamAccessListeners.add(l);}

	/** Takes the listeners of from in place of its own. */
	public void setStreamListeners(final ReaderSettings from)
	{streamAccessListeners.set(from.streamAccessListeners);}

	public final void fireStreamAccess_(final Stream s)
	{
		for(final IStreamAccessListener l : streamAccessListeners)
		{l.onStreamAccess(s);}
	}
}
