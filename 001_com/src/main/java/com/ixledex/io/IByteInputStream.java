package com.ixledex.io;

import app.engine.BufferedChannelInput;
import app.engine.ByteArrayInput;
import app.engine.StreamSeekableInput;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads primitives in a fixed byte order. Bytes are read unsigned by readByte.
 */
public interface IByteInputStream extends Closeable
{
	public static final int DEFAULT_BUFFER_SIZE = 8192;

	/**
	 * Adds random access: seek to and tell an absolute position.
	 */
	public static interface Seekable extends IByteInputStream
	{
		public void seek(long position) throws IOException;

		public long tell() throws IOException;
	}

	/** Reads through a buffer refilled from the stream. */
	public static IByteInputStream of(final InputStream is, final ByteOrder order)
	{return of(is, order, DEFAULT_BUFFER_SIZE);}

	/** Reads through a buffer of bufferSize bytes: the stream is never read further ahead. */
	public static IByteInputStream of(final InputStream is, final ByteOrder order, final int bufferSize)
	{return new BufferedChannelInput(Channels.newChannel(is), order, bufferSize);}

	/** Loads the whole stream in memory first. */
	public static IByteInputStream ofBuffered(final InputStream is, final ByteOrder order)
	{return new ByteArrayInput(is, order);}

	public static Seekable ofSeekable(final Stream stream, final ByteOrder order) throws IOException
	{return new StreamSeekableInput(stream, order);}

	public ByteOrder getOrder();

	/** The count of bytes that can be read without blocking. */
	public int available() throws IOException;

	/** One byte, 0 to 255. */
	public int readByte() throws IOException;

	public void readBytes(byte[] buffer, int offset, int len) throws IOException;

	public char readChar() throws IOException;

	public void readChars(char[] buffer, int offset, int len) throws IOException;

	public short readShort() throws IOException;

	public void readShorts(short[] buffer, int offset, int len) throws IOException;

	public int readInt() throws IOException;

	public void readInts(int[] buffer, int offset, int len) throws IOException;

	public float readFloat() throws IOException;

	public void readFloats(float[] buffer, int offset, int len) throws IOException;

	public long readLong() throws IOException;

	public void readLongs(long[] buffer, int offset, int len) throws IOException;

	public double readDouble() throws IOException;

	public void readDoubles(double[] buffer, int offset, int len) throws IOException;

	/** All bytes left. */
	public byte[] readFully() throws IOException;

	public void skip(long len) throws IOException;

	/** length bytes as ISO-8859-1 characters, zeros included. */
	public default String readString(final int length) throws IOException
	{
		final byte[] bytes = new byte[length];
		readBytes(bytes, 0, length);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	/** Reads length bytes and keeps the characters before the first zero. */
	public default String readStringNullTerminatedFixedLength(final int length) throws IOException
	{
		final byte[] bytes = new byte[length];
		readBytes(bytes, 0, length);
		int end = 0;
		while(end < length && bytes[end] != 0)
		{end++;}
		return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
	}

	/** Reads up to and including a zero byte, at most maxLength bytes. */
	public default String readStringNullTerminatedVarLength(final int maxLength, final Charset charset) throws IOException
	{
		final byte[] bytes = new byte[maxLength];
		int count = 0;
		int b;
		while(count < maxLength && (b = readByte()) != 0)
		{bytes[count++] = (byte) b;}
		return new String(bytes, 0, count, charset);
	}
}
