/*
 * Maps keys to soft references of values, so the collector may reclaim values under memory
 * pressure. Each SoftValue keeps its key and is registered on the shared queue. get, put, remove,
 * size and entrySet first call expunge, which polls that queue and drops reclaimed entries. The
 * entry iterator copies live values into fixed pairs. Sizes count backing entries, so they can
 * include values cleared but not yet queued.
 */
package com.ixledex.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Map holding its values through soft references: a value the collector reclaims disappears from
 * the map. The backing map given to the constructor decides thread safety.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V>
{
	private final Map<K, SoftValue<K, V>> map;
	private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

	private static final class SoftValue<K, V> extends SoftReference<V>
	{
		/**
		 * Kept so expunge can find the entry once the value is gone.
		 */
		private final K key;

		SoftValue(final K key, final V value, final ReferenceQueue<V> queue)
		{
			super(value, queue);
			this.key = key;
		}
	}

	public SoftHashMap()
	{this(new HashMap<K, SoftValue<K, V>>());}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public SoftHashMap(final Map backingMap)
	{this.map = backingMap;}

	/** Drops the entries whose values were reclaimed. */
	@SuppressWarnings("unchecked")
	private void expunge()
	{
		SoftValue<K, V> ref;
		// The two-argument remove drops the entry only while it still maps to this reference, so a
		// newer put for the same key is kept.
		while((ref = (SoftValue<K, V>) queue.poll()) != null)
		{map.remove(ref.key, ref);}
	}

	@Override
	public V get(final Object key)
	{
		expunge();
		final SoftValue<K, V> ref = map.get(key);
		return ref == null ? null : ref.get();
	}

	@Override
	public boolean containsKey(final Object key)
	{return get(key) != null;}

	@Override
	public V put(final K key, final V value)
	{
		expunge();
		final SoftValue<K, V> old = map.put(key, new SoftValue<K, V>(key, value, queue));
		return old == null ? null : old.get();
	}

	@Override
	public V remove(final Object key)
	{
		expunge();
		final SoftValue<K, V> old = map.remove(key);
		return old == null ? null : old.get();
	}

	@Override
	public void clear()
	{
		map.clear();
		// Drains references already queued, as every entry they belonged to is gone.
		while(queue.poll() != null)
		{}
	}

	@Override
	public int size()
	{
		expunge();
		return map.size();
	}

	/** Live entries, as fixed key/value pairs. */
	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		expunge();
		return new AbstractSet<Map.Entry<K, V>>()
		{
			@Override
			public Iterator<Map.Entry<K, V>> iterator()
			{return new EntryIterator();}

			@Override
			public int size()
			{return map.size();}
		};
	}

	@Override
	public Set<K> keySet()
	{
		return new AbstractSet<K>()
		{
			@Override
			@SuppressWarnings("unchecked")
			public Iterator<K> iterator()
			{return new SoftHashMapKeyIterator(SoftHashMap.this);}

			@Override
			public int size()
			{return SoftHashMap.this.size();}
		};
	}

	@Override
	public Collection<V> values()
	{
		return new AbstractCollection<V>()
		{
			@Override
			@SuppressWarnings("unchecked")
			public Iterator<V> iterator()
			{return new SoftHashMapValueIterator(SoftHashMap.this);}

			@Override
			public int size()
			{return SoftHashMap.this.size();}
		};
	}

	/** Skips the entries whose values were reclaimed while iterating. */
	private final class EntryIterator implements Iterator<Map.Entry<K, V>>
	{
		private final Iterator<Map.Entry<K, SoftValue<K, V>>> iterator = map.entrySet().iterator();
		private Map.Entry<K, V> next;

		@Override
		@SuppressWarnings("unchecked")
		public boolean hasNext()
		{
			// Advances past reclaimed values; the local strong value keeps the pair's value alive.
			while(next == null && iterator.hasNext())
			{
				final Map.Entry<K, SoftValue<K, V>> entry = iterator.next();
				final V value = entry.getValue().get();
				if(value != null)
				{next = new KeyValuePair(entry.getKey(), value);}
			}
			return next != null;
		}

		@Override
		public Map.Entry<K, V> next()
		{
			if(!hasNext())
			{throw new NoSuchElementException();}
			final Map.Entry<K, V> entry = next;
			// Cleared so the next hasNext call fetches a fresh pair.
			next = null;
			return entry;
		}

		@Override
		public void remove()
		{iterator.remove();}
	}
}
