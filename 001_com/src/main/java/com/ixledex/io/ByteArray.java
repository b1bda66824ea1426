package com.ixledex.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Growable byte buffer filled on demand from an input stream. Bytes once fetched stay, so reads at
 * any earlier position are possible.
 */
public class ByteArray
{
	private static final int CHUNK = 8192;

	private final InputStream source;
	private byte[] data = new byte[CHUNK];
	private int size;
	private boolean eof;

	public ByteArray(final InputStream source)
	{this.source = source;}

	/** Appends bytes fetched elsewhere. */
	public synchronized void onFetch(final byte[] bytes)
	{append(bytes, bytes.length);}

	private void append(final byte[] bytes, final int len)
	{
		if(size + len > data.length)
		{data = Arrays.copyOf(data, Math.max(size + len, data.length * 2));}
		System.arraycopy(bytes, 0, data, size, len);
		size += len;
	}

	/** Fetches until at least count bytes are held or the source ends. */
	private void fetch(final int count) throws IOException
	{
		final byte[] chunk = new byte[CHUNK];
		while(size < count && !eof)
		{
			final int read = source.read(chunk, 0, chunk.length);
			if(read < 0)
			{eof = true;}
			else
			{append(chunk, read);}
		}
	}

	public synchronized void fetchFully() throws IOException
	{fetch(Integer.MAX_VALUE);}

	/** The byte at position, 0 to 255, or -1 past the end of the source. */
	public synchronized int readAt(final int position) throws IOException
	{
		fetch(position + 1);
		return position < size ? data[position] & 255 : -1;
	}

	/** Copies up to len bytes from position; returns the count, or -1 past the end of the source. */
	public synchronized int read(final byte[] bytes, final int off, final int position, final int len) throws IOException
	{
		if(len == 0)
		{return 0;}
		fetch(position + len);
		final int count = Math.min(len, size - position);
		if(count <= 0)
		{return -1;}
		System.arraycopy(data, position, bytes, off, count);
		return count;
	}

	/** The count of bytes fetched so far. */
	public synchronized int size()
	{return size;}

	public synchronized byte[] toArray()
	{return Arrays.copyOf(data, size);}

	public synchronized ByteBuffer toByteBuffer(final ByteOrder order)
	{return ByteBuffer.wrap(toArray()).order(order);}
}
