package app.engine;

import com.ixledex.util.SoftHashMap$3;

import java.util.Iterator;
import java.util.Map;

final class SoftHashMapKeyIterator implements Iterator {
	private Iterator iterator;
	private SoftHashMap$3 map;

	SoftHashMapKeyIterator(SoftHashMap$3 owner) {
		this.map = owner;
		this.iterator = this.map.this$0.iterator();
	}

	public final boolean hasNext() {
		return this.iterator.hasNext();
	}

	public final Object next() {
		Map.Entry entry = (Map.Entry)this.iterator.next();
		return entry.getKey();
	}

	public final void remove() {
		this.iterator.remove();
	}
}
