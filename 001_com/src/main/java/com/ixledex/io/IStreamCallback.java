package com.ixledex.io;

/**
 * Hooks into the opening and closing of a Stream.
 */
public interface IStreamCallback
{
	public static enum StreamOpenState
	{
		/** Before opening: may return another Stream to open instead. */
		Opening,
		Opened,
		OpenFailed,
		/** The stream was not found: may return a fallback Stream. */
		NotFound
	}

	public static enum StreamCloseState
	{
		Closed,
		CloseFailed
	}

	/** Returns the stream to use, the given one when there is nothing to change. */
	public Stream open(StreamOpenState state, Stream stream);

	public void close(StreamCloseState state, Stream stream);
}
