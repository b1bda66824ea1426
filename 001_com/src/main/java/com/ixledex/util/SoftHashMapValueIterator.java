/*
 * Walks the owning map's entry set and returns each entry's value, passing hasNext and remove
 * straight to the entry-set iterator.
 */
package com.ixledex.util;

import java.util.Iterator;
import java.util.Map;

final class SoftHashMapValueIterator implements Iterator {
	private Iterator iterator;
	private SoftHashMap map;

	SoftHashMapValueIterator(SoftHashMap owner) {
		this.map = owner;
		// The iterator is taken once at construction, so it follows the entry set as it was
		// returned then.
		this.iterator = this.map.entrySet().iterator();
	}

	public final boolean hasNext() {
		return this.iterator.hasNext();
	}

	public final Object next() {
		Map.Entry entry = (Map.Entry)this.iterator.next();
		return entry.getValue();
	}

	public final void remove() {
		this.iterator.remove();
	}
}
