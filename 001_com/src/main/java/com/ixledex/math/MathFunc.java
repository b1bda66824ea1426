/*
 * Float and int math helpers with no state of their own except one shared Random. The float
 * wrappers call java.lang.Math in double precision and cast the result back to float. The int
 * helpers cover powers of two, rows of Pascal's triangle and sums, and two converters turn sorted
 * sets into ascending primitive arrays.
 */
package com.ixledex.math;

import java.util.Random;
import java.util.TreeSet;

/**
 * Static float and int math helpers.
 */
public final class MathFunc {

	public static final float PI = (float) Math.PI;

	/**
	 * One generator shared by every caller of random(), so reseeding it changes the sequence for
	 * all of them.
	 */
	private static final Random random = new Random();

	private MathFunc() {
	}

	public static Random random() {
		return random;
	}

	public static float abs(float v) {
		return v < 0 ? -v : v;
	}

	/**
	 * As with Math.abs, Integer.MIN_VALUE has no positive counterpart: its negation overflows and
	 * it comes back unchanged.
	 */
	public static int abs(int v) {
		return v < 0 ? -v : v;
	}

	public static float sqrt(float v) {
		return (float) Math.sqrt(v);
	}

	public static float sin(float v) {
		return (float) Math.sin(v);
	}

	public static float cos(float v) {
		return (float) Math.cos(v);
	}

	public static float tan(float v) {
		return (float) Math.tan(v);
	}

	/**
	 * The argument is clamped to [-1, 1] first, so rounding just past 1 does not give NaN.
	 */
	public static float acos(float v) {
		return (float) Math.acos(clamp(v, -1f, 1f));
	}

	public static float atan(float v) {
		return (float) Math.atan(v);
	}

	public static float atan2(float y, float x) {
		return (float) Math.atan2(y, x);
	}

	public static float exp(float v) {
		return (float) Math.exp(v);
	}

	public static float log(float v) {
		return (float) Math.log(v);
	}

	public static float pow(float a, float b) {
		return (float) Math.pow(a, b);
	}

	/**
	 * Math.floor rounds toward negative infinity before the cast, so -1.5 gives -2, while a plain
	 * (int) cast would give -1.
	 */
	public static int floor(float v) {
		return (int) Math.floor(v);
	}

	public static float sign(float v) {
		// NaN fails both comparisons, so sign(NaN) gives 0.
		return v > 0 ? 1f : (v < 0 ? -1f : 0f);
	}

	public static int sign(int v) {
		return v > 0 ? 1 : (v < 0 ? -1 : 0);
	}

	public static float toRadians(float degrees) {
		return degrees * (PI / 180f);
	}

	public static float toDegrees(float radians) {
		return radians * (180f / PI);
	}

	public static int min(int a, int b) {
		return a <= b ? a : b;
	}

	public static float min(float a, float b) {
		// The float overloads go through Math.min and Math.max, which return NaN if either
		// argument is NaN and order -0 below +0; the int and long overloads compare directly.
		return Math.min(a, b);
	}

	public static long min(long a, long b) {
		return a <= b ? a : b;
	}

	public static int max(int a, int b) {
		return a >= b ? a : b;
	}

	public static float max(float a, float b) {
		return Math.max(a, b);
	}

	public static long max(long a, long b) {
		return a >= b ? a : b;
	}

	public static int clamp(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	public static float clamp(float v, float min, float max) {
		return v < min ? min : (v > max ? max : v);
	}

	/**
	 * Wraps the angle into [-PI, PI], then clamps it to [min, max].
	 */
	public static float clampAngle(float angle, float min, float max) {
		final float twoPi = 2f * PI;
		// Java's % keeps the dividend's sign, so the remainder lies in (-2PI, 2PI) and one
		// correction is enough; 3PI/2 stays 3PI/2, is above PI, and becomes -PI/2.
		angle %= twoPi;
		if (angle > PI)
			angle -= twoPi;
		else if (angle < -PI)
			angle += twoPi;
		return clamp(angle, min, max);
	}

	public static boolean isPowerOfTwo(int v) {
		// v & (v - 1) clears the lowest set bit and leaves zero only when a single bit is set: 8 &
		// 7 = 0, 6 & 5 = 4.
		return v > 0 && (v & (v - 1)) == 0;
	}

	/**
	 * Smallest power of two that is at least v (1 for v <= 1): 100 gives 128, 128 gives 128.
	 */
	public static int nearestPowerOfTwo(int v) {
		int p = 1;
		while (p < v)
			p <<= 1;
		return p;
	}

	/**
	 * Row n - 1 of Pascal's triangle, n values: 5 gives 1 4 6 4 1.
	 */
	public static int[] pascal(int n) {
		int[] row = new int[n];
		for (int i = 0; i < n; i++) {
			row[i] = 1;
			// The inner loop runs right to left so row[j - 1] still holds the previous row; 1 2 1
			// becomes 1 3 3 1. An n of 0 returns an empty array.
			for (int j = i - 1; j > 0; j--)
				row[j] += row[j - 1];
		}
		return row;
	}

	public static int sum(int[] values) {
		int sum = 0;
		for (int v : values)
			sum += v;
		return sum;
	}

	public static boolean isVectorValid(Vec3 v) {
		// isFinite rejects NaN and both infinities.
		return Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
	}

	/**
	 * The set's values in ascending order.
	 */
	public static int[] indiceSetToArray(TreeSet<Integer> set) {
		int[] result = new int[set.size()];
		int i = 0;
		for (Integer v : set)
			result[i++] = v;
		return result;
	}

	/**
	 * The set's values in ascending order.
	 */
	public static float[] timeSetToArray(TreeSet<Float> set) {
		float[] result = new float[set.size()];
		int i = 0;
		for (Float v : set)
			result[i++] = v;
		return result;
	}
}
