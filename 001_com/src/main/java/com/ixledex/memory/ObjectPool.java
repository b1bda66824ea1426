/*
 * Keeps reusable objects in an array used as a stack. release pushes an object, doubling the array
 * when full, and use pops the most recently released one, falling back to the factory when none is
 * stored.
 */
package com.ixledex.memory;

import java.util.Arrays;
import java.util.function.Supplier;

@SuppressWarnings({"ForLoopReplaceableByForEach", "unchecked"})
public final class ObjectPool<E> {

	private Object[] items;
	// Slots 0 to count-1 hold the released objects.
	private int count;
	private final Supplier<E> factory;

	public ObjectPool(int initialCapacity, Supplier<E> factory) {
		this.items = new Object[initialCapacity];
		this.count = 0;
		this.factory = factory;
	}

	public final void release(E value) {
		int capacity = items.length;
		if (count == capacity) {
			// Doubles the capacity, so 8 slots become 16.
			Object[] newItems = new Object[capacity + capacity];
			System.arraycopy(items, 0, newItems, 0, count);
			items = newItems;
		}

		// Make sure value has not been freed already in debug
		assert count == 0 || Arrays.asList(items).subList(0, count).stream().noneMatch(x -> x == value);

		items[count++] = value;
	}

	public final E use() {
		if (count == 0)
			return factory.get();

		return (E) items[--count];
	}
}
