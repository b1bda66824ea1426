/*
 * Pairs an ObjectPool, which starts with 16 slots, with a separate stack. alloc and free recycle
 * instances through the pool, while push, pop, peek and set work on the stack. The two are
 * independent: pushing takes nothing from the pool and popping frees nothing, so the caller does
 * each step explicitly.
 */
package com.ixledex.memory;

import com.ixledex.util.Array;

import java.util.function.Supplier;

@SuppressWarnings("ForLoopReplaceableByForEach")
public class StackPool<T> {

	private final Array<T> stack;
	private final ObjectPool<T> pool;

	public StackPool(Supplier<T> factory) {
		this.stack = new Array<>();
		this.pool = new ObjectPool<>(16, factory);
	}

	public final T alloc() {
		return pool.use();
	}

	public final void free(T value) {
		// A null value is ignored, so callers may pass an absent value without checking it first.
		if (value == null)
			return;

		pool.release(value);
	}

	public final void push(T value) {
		stack.add(value);
	}

	public final T pop() {
		return stack.removeLast();
	}

	public final T peek() {
		// The top of the stack is entry size-1.
		return peek(size() - 1);
	}

	/**
	 * n counts from the bottom of the stack, with 0 being the oldest entry.
	 */
	public final T peek(int n) {
		return stack.get(n);
	}

	public final void set(T value) {
		// Replaces the top entry in place; the replaced object is not returned to the pool.
		stack.set(size() -1, value);
	}

	public final boolean isEmpty() {
		return stack.isEmpty();
	}

	public final int size() {
		return stack.size();
	}
}
