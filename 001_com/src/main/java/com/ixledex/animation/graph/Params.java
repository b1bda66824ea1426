/*
 * Holds graph parameters by name in a sorted map, each stored as a boxed Boolean, Integer or
 * Float. Setting a name again replaces its value and may change its type. The get methods cast the
 * stored value, so an absent name or one of another type throws, so check with the is methods
 * first.
 */
package com.ixledex.animation.graph;

import java.util.Set;
import java.util.TreeMap;

/**
 * Named boolean, int and float parameters of an {@link AnimGraph}.
 */
public final class Params {
	private final TreeMap<String, Object> params = new TreeMap<String, Object>();

	public final int getNumParams() {
		return params.size();
	}

	/**
	 * The TreeMap key view lists names in sorted order and stays live.
	 */
	public final Set<String> keySet() {
		return params.keySet();
	}

	public final boolean isBool(String name) {
		return params.get(name) instanceof Boolean;
	}

	public final boolean isInt(String name) {
		return params.get(name) instanceof Integer;
	}

	public final boolean isFloat(String name) {
		return params.get(name) instanceof Float;
	}

	public final boolean getBool(String name) {
		return (Boolean) params.get(name);
	}

	public final int getInt(String name) {
		return (Integer) params.get(name);
	}

	public final float getFloat(String name) {
		return (Float) params.get(name);
	}

	public final void setBool(String name, boolean value) {
		params.put(name, value);
	}

	public final void setInt(String name, int value) {
		params.put(name, value);
	}

	public final void setFloat(String name, float value) {
		params.put(name, value);
	}

	/**
	 * Replaces every entry with the source's.
	 */
	final void set(Params source) {
		params.clear();
		params.putAll(source.params);
	}
}
