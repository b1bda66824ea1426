/*
 * Wraps two objects in a raw, untyped Map.Entry whose getters hand back exactly the references the
 * constructor received, with no null checks.
 */
package com.ixledex.util;

import java.util.Map;

/**
 * A fixed key/value entry. setValue always throws.
 */
final class KeyValuePair implements Map.Entry {
	
	/**
	 * Only the constructor assigns these, so each entry keeps the same pair for its whole life.
	 */
	private Object key, value;
	
	KeyValuePair(final Object key, final Object value) {
		this.key = key;
		this.value = value;
	}
	
	@Override
	public final Object getKey() {
		return key;
	}
	
	@Override
	public final Object getValue() {
		return value;
	}
	
	@Override
	public final Object setValue(final Object object) {
		throw new UnsupportedOperationException();
	}
}
