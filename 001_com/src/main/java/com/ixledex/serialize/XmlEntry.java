package com.ixledex.serialize;

/**
 * A named value of an {@link app.engine.XmlEntryList}. Entries sort by name.
 */
public final class XmlEntry<T> implements Comparable<XmlEntry<T>> {
	public String name;
	public T value;

	public XmlEntry(String name, T value) {
		this.name = name;
		this.value = value;
	}

	/** Null names sort first. */
	@Override
	public final int compareTo(XmlEntry<T> o) {
		if (name == null) return o.name == null ? 0 : -1;
		if (o.name == null) return 1;
		return name.compareTo(o.name);
	}

	@Override
	public final String toString() {
		return name;
	}
}
