package com.ixledex.animation;

import com.ixledex.math.Percent;

/**
 * Keys of {@link Percent} values, e.g. the weights of a morph target.
 */
public final class KeyFramePercent extends KeyFrame<Percent> {
	public KeyFramePercent() {
		this(1);
	}

	public KeyFramePercent(int capacity) {
		super(capacity);
	}
}
