package com.ixledex.io.log;

/**
 * Preconditions: a failed argument check throws IllegalArgumentException, a failed state check
 * IllegalStateException. Messages take %s arguments.
 */
public final class Check
{
	private Check()
	{}

	public static void checkArgument(final boolean expression)
	{
		if(!expression)
		{throw new IllegalArgumentException();}
	}

	public static void checkArgument(final boolean expression, final String message, final Object... args)
	{
		if(!expression)
		{throw new IllegalArgumentException(String.format(message, args));}
	}

	public static void checkState(final boolean expression)
	{
		if(!expression)
		{throw new IllegalStateException();}
	}

	public static void checkState(final boolean expression, final String message, final Object... args)
	{
		if(!expression)
		{throw new IllegalStateException(String.format(message, args));}
	}
}
