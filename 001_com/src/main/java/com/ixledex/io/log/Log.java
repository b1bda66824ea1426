/*
 * Static helpers that send messages to System.out and stack traces to System.err through
 * printStackTrace. The overload that takes a message writes that message to stderr just before the
 * trace.
 */
package com.ixledex.io.log;

/**
 * Engine log: messages go to stdout, stack traces to stderr.
 */
public final class Log
{
	private Log()
	{}

	public static void print(final String message)
	{System.out.print(message);}

	public static void println(final String message)
	{System.out.println(message);}

	public static void printf(final String format, final Object... args)
	{System.out.printf(format, args);}

	public static void printStack(final Throwable t)
	{t.printStackTrace();}

	public static void printStack(final Throwable t, final String message)
	{
		System.err.println(message);
		t.printStackTrace();
	}
}
