package app.engine;

import com.ixledex.util.SoftHashMap$4;

import java.util.Iterator;
import java.util.Map;

final class SoftHashMapValueIterator implements Iterator {
	private Iterator iterator;
	private SoftHashMap$4 map;

	SoftHashMapValueIterator(SoftHashMap$4 owner) {
		this.map = owner;
		this.iterator = this.map.this$0.iterator();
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
