package com.ixledex.memory;

import com.ixledex.math.Vec3;

/**
 * Scratch vectors per thread, separate from those in LocalMemory.
 */
public final class MathMemory {

	private static final ThreadLocal<MathMemory> instances =
			ThreadLocal.withInitial(MathMemory::new);

	public static MathMemory get() {
		return instances.get();
	}

	public final Vec3 vec_1;
	public final Vec3 vec_2;

	private MathMemory() {
		this.vec_1 = new Vec3();
		this.vec_2 = new Vec3();
	}
}
