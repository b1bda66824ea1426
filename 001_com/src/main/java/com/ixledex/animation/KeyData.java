package com.ixledex.animation;

import com.ixledex.util.IData;

/**
 * One key of a {@link KeyFrame}: a time and its value.
 */
public class KeyData<T extends IData<T>> implements Cloneable {
	public float time;
	public T value;

	public KeyData(float time, T value) {
		this.time = time;
		this.value = value;
	}

	/** Copies the key and clones its value. */
	@Override
	public KeyData<T> clone() {
		return new KeyData<T>(time, value == null ? null : value.clone());
	}

	@Override
	public String toString() {
		return time + ":" + value;
	}
}
