package com.ixledex.procedural.util;

public final class Hasher {
	private static final int FNV_OFFSET_BASIS = 0x811C9DC5;
	private static final int FNV_PRIME = 0x01000193;

	// ---------------------------------------------------

	private Hasher() {
	}

	/** 32-bit FNV-1a hash of the 12 bytes of x, y and z (little endian). */
	public static int hashFNV(int x, int y, int z) {
		int h = FNV_OFFSET_BASIS;
		h = fnv(h, x);
		h = fnv(h, y);
		return fnv(h, z);
	}

	private static int fnv(int h, int v) {
		for (int i = 0; i < 4; i++) {
			h ^= (v >>> (i * 8)) & 0xFF;
			h *= FNV_PRIME;
		}
		return h;
	}
}
