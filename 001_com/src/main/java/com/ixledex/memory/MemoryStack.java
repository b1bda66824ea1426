/*
 * Keeps per-thread pools of math objects that are taken with a use method and given back with the
 * matching free method. A use takes the most recently freed object, or builds a new one when the
 * pool is empty, and a free pushes the object back. A thread that frees everything it uses
 * therefore stops allocating after warm-up. Objects come back in whatever state they were freed
 * in, so callers must set every value they read.
 */
package com.ixledex.memory;

import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;

public final class MemoryStack {

	/**
	 * Thread-local pools never cross threads and need no locks; an object freed on another thread
	 * joins that thread's pool.
	 */
	private static final ThreadLocal<ObjectPool<Vec2>> vec2Pools;
	private static final ThreadLocal<ObjectPool<Vec3>> vec3Pools;
	private static final ThreadLocal<ObjectPool<Vec4>> vec4Pools;
	private static final ThreadLocal<ObjectPool<Quat>> quatPools;
	private static final ThreadLocal<ObjectPool<Transform>> transformPools;
	private static final ThreadLocal<ObjectPool<Mat4x4>> matPools;
	private static final ThreadLocal<ObjectPool<Color3>> color3Pools;
	private static final ThreadLocal<ObjectPool<Color4>> color4Pools;
	private static final ThreadLocal<ObjectPool<Percent>> percentPools;
	static {
		// These counts are starting slot counts, not limits, because ObjectPool grows when full.
		vec2Pools = ThreadLocal.withInitial(() -> new ObjectPool<>(8, Vec2::new));
		vec3Pools = ThreadLocal.withInitial(() -> new ObjectPool<>(16, Vec3::new));
		vec4Pools = ThreadLocal.withInitial(() -> new ObjectPool<>(8, Vec4::new));
		quatPools = ThreadLocal.withInitial(() -> new ObjectPool<>(8, Quat::new));
		transformPools = ThreadLocal.withInitial(() -> new ObjectPool<>(8, Transform::new));
		matPools = ThreadLocal.withInitial(() -> new ObjectPool<>(8, Mat4x4::new));
		color3Pools = ThreadLocal.withInitial(() -> new ObjectPool<>(8, Color3::new));
		color4Pools = ThreadLocal.withInitial(() -> new ObjectPool<>(8, Color4::new));
		percentPools = ThreadLocal.withInitial(() -> new ObjectPool<>(8, Percent::new));
	}

	public static Vec2 useVec2() {
		return vec2Pools.get().use();
	}

	/**
	 * Free each object at most once and stop using it afterwards, since the next use may hand the
	 * same instance to another caller.
	 */
	public static void freeVec2(Vec2 vec2) {
		vec2Pools.get().release(vec2);
	}

	public static Vec3 useVec3() {
		return vec3Pools.get().use();
	}

	public static void freeVec3(Vec3 vec3) {
		vec3Pools.get().release(vec3);
	}

	public static Vec4 useVec4() {
		return vec4Pools.get().use();
	}

	public static void freeVec4(Vec4 vec4) {
		vec4Pools.get().release(vec4);
	}

	public static Quat useQuat() {
		return quatPools.get().use();
	}

	public static void freeQuat(Quat quat) {
		quatPools.get().release(quat);
	}

	public static Transform useTransform() {
		return transformPools.get().use();
	}

	public static void freeTransform(Transform transform) {
		transformPools.get().release(transform);
	}

	public static Mat4x4 useMat() {
		return matPools.get().use();
	}

	public static void freeMat(Mat4x4 mat) {
		matPools.get().release(mat);
	}

	public static Color3 useColor3() {
		return color3Pools.get().use();
	}

	public static void freeColor3(Color3 color3) {
		color3Pools.get().release(color3);
	}

	public static Color4 useColor4() {
		return color4Pools.get().use();
	}

	public static void freeColor4(Color4 color4) {
		color4Pools.get().release(color4);
	}

	public static Percent usePercent() {
		return percentPools.get().use();
	}

	public static void freePercent(Percent percent) {
		percentPools.get().release(percent);
	}
}
