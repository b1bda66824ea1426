package com.ixledex.io;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Parsing and conversion helpers, and the class loader context of the loading thread.
 */
public final class ParserUtils
{
	/** The class loader that loads resources and classes for the current thread, when set. */
	private static final ThreadLocal<ClassLoader> context = new ThreadLocal<ClassLoader>();

	private ParserUtils()
	{}

	/** Sets the class loader of the current thread; null returns to the default one. */
	public static void setContext(final ClassLoader classLoader)
	{
		if(classLoader == null)
		{context.remove();}
		else
		{context.set(classLoader);}
	}

	private static ClassLoader getContext()
	{
		final ClassLoader classLoader = context.get();
		return (classLoader != null) ? classLoader : ParserUtils.class.getClassLoader();
	}

	/** A classpath resource, with or without leading slash, or null. */
	public static URL getResource(final String path)
	{
		final String name = path.startsWith("/") ? path.substring(1) : path;
		return getContext().getResource(name);
	}

	public static Class<?> forName(final String className) throws ClassNotFoundException
	{return Class.forName(className, true, getContext());}

	public static Path createTempFile(final String prefix, final String suffix) throws IOException
	{return Files.createTempFile(prefix, suffix);}

	/** Gives up the processor to other threads. */
	public static void yield()
	{Thread.yield();}

	/** Sleeps for the given milliseconds. */
	public static void yield(final int millis)
	{
		try
		{Thread.sleep(millis);}
		catch(final InterruptedException e)
		{Thread.currentThread().interrupt();}
	}

	public static IOException toIOException(final Throwable t)
	{return (t instanceof IOException) ? (IOException) t : new IOException(t);}

	public static IOException toIOException(final String message, final Throwable t)
	{return new IOException(message, t);}

	public static boolean parseBool(final String value)
	{
		final String v = value.trim();
		return "true".equalsIgnoreCase(v) || "1".equals(v);
	}

	public static int parseInt(final String value)
	{return Integer.parseInt(value.trim());}

	public static long parseLong(final String value)
	{return Long.parseLong(value.trim());}

	public static float parseFloat(final String value)
	{return Float.parseFloat(value.trim());}

	public static double parseDouble(final String value)
	{return Double.parseDouble(value.trim());}

	/** A number or its text as Float; null stays null. */
	public static Float toFloat(final Object value)
	{
		if(value == null)
		{return null;}
		if(value instanceof Number)
		{return ((Number) value).floatValue();}
		return parseFloat(value.toString());
	}

	/** A number or its text as Integer; null stays null. */
	public static Integer toInt(final Object value)
	{
		if(value == null)
		{return null;}
		if(value instanceof Number)
		{return ((Number) value).intValue();}
		return parseInt(value.toString());
	}
}
