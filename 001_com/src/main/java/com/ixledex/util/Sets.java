package com.ixledex.util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Sets
{
	private Sets()
	{}

	/** A thread safe set. */
	public static <T> Set<T> concurrent()
	{return ConcurrentHashMap.newKeySet();}

	/** A set that does not keep its elements from being collected. */
	public static <T> Set<T> weak()
	{return Collections.newSetFromMap(new WeakHashMap<>());}
}
