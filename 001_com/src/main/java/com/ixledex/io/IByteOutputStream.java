/*
 * Declares a writer of primitives in one byte order, with factories that wrap an OutputStream.
 * Each of the three of overloads fills in a default and calls the next, ending at the buffered
 * channel writer.
 */
package com.ixledex.io;

import app.engine.BufferedChannelOutput;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.channels.Channels;

/**
 * Writes primitives in a fixed byte order. Closing flushes and closes the stream written to.
 */
public interface IByteOutputStream extends Closeable
{
	/**
	 * Buffer size in bytes used when a factory call gives none.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 8192;

	/** Writes in the native byte order. */
	public static IByteOutputStream of(final OutputStream os)
	{return of(os, ByteOrder.nativeOrder());}

	/**
	 * Uses DEFAULT_BUFFER_SIZE as the buffer size.
	 */
	public static IByteOutputStream of(final OutputStream os, final ByteOrder order)
	{return of(os, order, DEFAULT_BUFFER_SIZE);}

	/**
	 * Wraps the stream with Channels.newChannel, so all writes reach os through that channel,
	 * bufferSize bytes at a time.
	 */
	public static IByteOutputStream of(final OutputStream os, final ByteOrder order, final int bufferSize)
	{return new BufferedChannelOutput(Channels.newChannel(os), order, bufferSize);}

	/**
	 * Pushes buffered bytes out to the underlying stream.
	 */
	public void flush() throws IOException;

	public void writeByte(byte value) throws IOException;

	public void writeBytes(byte[] buffer, int offset, int len) throws IOException;

	public void writeChar(char value) throws IOException;

	public void writeChars(char[] buffer, int offset, int len) throws IOException;

	public void writeShort(short value) throws IOException;

	public void writeShorts(short[] buffer, int offset, int len) throws IOException;

	public void writeInt(int value) throws IOException;

	public void writeInts(int[] buffer, int offset, int len) throws IOException;

	public void writeFloat(float value) throws IOException;

	public void writeFloats(float[] buffer, int offset, int len) throws IOException;

	/** Writes len floats from the absolute index offset; the buffer position is left alone. */
	public default void writeFloats(final FloatBuffer buffer, final int offset, final int len) throws IOException
	{
		// Reads with absolute get(i), so the buffer's position is not moved; offset 2, len 3
		// writes indices 2, 3 and 4, and an index at or past the limit throws
		// IndexOutOfBoundsException.
		for(int i = offset; i < offset + len; i++)
		{writeFloat(buffer.get(i));}
	}

	public void writeLong(long value) throws IOException;

	public void writeLongs(long[] buffer, int offset, int len) throws IOException;

	public void writeDouble(double value) throws IOException;

	public void writeDoubles(double[] buffer, int offset, int len) throws IOException;
}
