/*
 * Static helpers for repeatable pseudo-random values: a 32-bit linear congruential step, its
 * scaling into 0..1, a base-2 reflected-digit sequence and hashed 3D value noise.
 */
package com.ixledex.procedural.util;

public final class Randomizer {
	public final static long LCG_MODULUS = 0x100000000L;

	// ---------------------------------------------------

	private Randomizer() {
	}

	public static int randomLCG(int seed) {
		// Masking the seed to an unsigned long and reducing modulo 2^32 keeps the step within 32
		// bits; seed 0 gives 12345.
		return narrowToInt((1103515245 * (seed & 0xFFFFFFFFL) + 12345) % LCG_MODULUS);
	}

	/** Normalize a lcg generated number to range 0 - 1 */
	public static float normalizeLCG(int lcg) {
		return (lcg & 0xFFFFFFFFL) / (LCG_MODULUS - 1f);
	}

	public static float randomVDC(int n) {
		int invBase = 1;
		float vdc = 0;

		while (n != 0) {
			invBase <<= 1;
			// Each binary digit of n, lowest first, is added at the next halving weight: n=3 gives
			// 0.5+0.25=0.75, and n=2 gives 0.25.
			vdc += n % 2.0 / invBase;
			n /= 2;
		}

		return vdc;
	}

	static int narrowToInt(long in) {
		return (int) in;
	}
	
	public static float valueNoise(int x, int y, int z, int seed) {
		int n = Hasher.hashFNV(x + seed, y + seed, z + seed);
		n = (n << 13) ^ n;
		return ((n * (n * n * 15731 + 789221) + 1376312589) & 0x7fffffff)/((float) 0x7fffffff);
	}
}
