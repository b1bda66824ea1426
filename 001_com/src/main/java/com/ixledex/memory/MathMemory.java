/*
 * Holds two Vec3 scratch values per thread, created on the first get and reused afterwards, so
 * callers must not keep them across calls that may use them too.
 */
package com.ixledex.memory;

import com.ixledex.math.Vec3;

public final class MathMemory {

	private static final ThreadLocal<MathMemory> instances =
			ThreadLocal.withInitial(MathMemory::new);

	public static MathMemory get() {
		return instances.get();
	}

	public final Vec3 scratch1;
	public final Vec3 scratch2;

	private MathMemory() {
		this.scratch1 = new Vec3();
		this.scratch2 = new Vec3();
	}
}
