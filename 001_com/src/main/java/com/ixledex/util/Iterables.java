/*
 * Static helpers that build lazy Iterable views. concat chains two sources, and map transforms
 * each element. Each iterator() call on a result starts fresh iterators over its sources.
 */
package com.ixledex.util;

import java.util.Iterator;
import java.util.function.Function;

public final class Iterables
{
	private Iterables()
	{}

	/** Iterates over a, then over b. */
	public static <T> Iterable<T> concat(final Iterable<? extends T> a, final Iterable<? extends T> b)
	{
		return () -> new Iterator<T>()
		{
			private Iterator<? extends T> current = a.iterator();
			private boolean second;

			@Override
			public boolean hasNext()
			{
				// Switches to b once, when a runs out. The flag keeps b from being restarted after
				// it also ends.
				if(!second && !current.hasNext())
				{
					current = b.iterator();
					second = true;
				}
				return current.hasNext();
			}

			@Override
			public T next()
			{
				// Calling hasNext first moves on to b when a is done, so next works without a
				// prior hasNext call.
				hasNext();
				return current.next();
			}
		};
	}

	/** A lazy view of the source with each element mapped. */
	public static <T, V> Iterable<V> map(final Iterable<T> source, final Function<? super T, ? extends V> function)
	{
		return () -> new Iterator<V>()
		{
			private final Iterator<T> it = source.iterator();

			@Override
			public boolean hasNext()
			{return it.hasNext();}

			// The function runs on each read, so a new iteration applies it again.
			@Override
			public V next()
			{return function.apply(it.next());}
		};
	}
}
