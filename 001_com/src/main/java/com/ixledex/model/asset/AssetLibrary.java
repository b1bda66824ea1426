/*
 * Keeps a keyed store of assets over one map chosen at construction, with lookups by key and
 * reverse lookups by asset identity. Subclasses reach that map directly through the protected
 * field. The iterator, removeValue and assets() all work on live views of the map, so removing
 * through them changes the library itself.
 */
package com.ixledex.model.asset;

import com.ixledex.io.log.Check;
import com.ixledex.util.SoftHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public abstract class AssetLibrary<Key, Asset> implements Iterable<java.util.Map.Entry<Key, Asset>> {
	protected final Map<Key, Asset> entries;

	public AssetLibrary(boolean multiThread) {
		this(multiThread, false);
	}

	/**
	 * Both flags wrap a ConcurrentHashMap in a SoftHashMap, only multiThread gives a bare
	 * ConcurrentHashMap, only the second flag a plain SoftHashMap, and neither a HashMap.
	 */
	protected AssetLibrary(boolean multiThread, boolean softRefencence) {
		if (multiThread && softRefencence) {
			entries = new SoftHashMap<>(new ConcurrentHashMap<>());
		} else if (multiThread) {
			entries = new ConcurrentHashMap<>();
		} else if (softRefencence) {
			entries = new SoftHashMap<>();
		} else {
			entries = new HashMap<>();
		}
	}

	public void add(Key key, Asset asset) throws IllegalArgumentException {
		Check.checkArgument(!contains(key));
		// The putIfAbsent result is checked as well, so a key added by another thread after the
		// contains check still makes add throw.
		Check.checkArgument(entries.putIfAbsent(key, asset) == null);
	}

	public final Asset get(Key key) {
		return entries.get(key);
	}

	public final Asset getOrCreate(Key key, Supplier<Asset> factory) {
		return entries.computeIfAbsent(key, k -> factory.get());
	}

	/**
	 * Linear scan comparing by identity (==), not equals, so cost grows with size and an equal but
	 * distinct asset is not found.
	 */
	public final Key getKey(Asset value) {
		for (java.util.Map.Entry<Key, Asset> entry : entries.entrySet())
			if (entry.getValue() == value)
				return entry.getKey();
		return null;
	}

	public final Asset remove(Key key) {
		return entries.remove(key);
	}

	/**
	 * Same identity scan as getKey, removing the first match through the entry-set iterator.
	 */
	public final Key removeValue(Asset value) {
		for (java.util.Iterator<java.util.Map.Entry<Key, Asset>> it = iterator(); it
				.hasNext();) {
			java.util.Map.Entry<Key, Asset> n = it.next();
			if (n.getValue() == value) {
				it.remove();
				return n.getKey();
			}
		}
		return null;
	}

	public void clear() {
		entries.clear();
	}

	public final boolean contains(Key key) {
		return entries.containsKey(key);
	}

	public final int size() {
		return entries.size();
	}

	@Override
	public final java.util.Iterator<java.util.Map.Entry<Key, Asset>> iterator() {
		return entries.entrySet().iterator();
	}

	public final Iterable<Asset> assets() {
		return entries.values();
	}
}
