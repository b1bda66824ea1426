/*
 * Stores a flat run of fixed-width byte vectors in one backing array, with element i occupying
 * bytes i*numComponents up to (i+1)*numComponents. Per-element methods compute that base offset
 * and copy, compare, hash or zero exactly numComponents bytes. Bulk methods copy whole runs.
 * interpolate blends two arrays into this one component by component, and mapIndices scatters
 * elements into a new array through an index table.
 */
package com.ixledex.math;

import java.util.Arrays;

@SuppressWarnings({"AssertWithSideEffects", "ForLoopReplaceableByForEach"})
public class VecByteArray {

	// Bytes per element; every offset in this class is an index times this value.
	public final int numComponents;
	public final int length;
	private final byte[] data;

	public VecByteArray(int numComponents, int length) {
		this.numComponents = numComponents;
		this.length = length;
		data = new byte[length * numComponents];
	}

	public VecByteArray(int numComponents, byte[] data) {
		this.numComponents = numComponents;
		// Integer division drops trailing bytes that do not fill a whole element: 10 bytes with 4
		// components give length 2, leaving 2 bytes unused. The given array is kept rather than
		// copied, so the caller shares it.
		this.length = data.length / numComponents;
		this.data = data;
	}

	@Override
	public final VecByteArray clone() {
		VecByteArray clone = new VecByteArray(numComponents, length);
		System.arraycopy(data, 0, clone.data, 0, clone.data.length);
		return clone;
	}

	// Returns the backing array itself, so writes through it change this object.
	public final byte[] raw() {
		return data;
	}

	public void setZero(int index) {
		int dataBaseIndex = index * numComponents;
		Arrays.fill(data, dataBaseIndex, dataBaseIndex + numComponents, (byte) 0);
	}

	public void setZero() {
		Arrays.fill(data, (byte) 0);
	}

	// Checks every component without stopping early and is true only when all numComponents bytes
	// match.
	public boolean isIndexEquals(int index, int otherIndex) {
		int dataBaseIndex = index * numComponents;
		int otherDataBaseIndex = otherIndex * numComponents;
		boolean result = true;
		for (int i = 0; i < numComponents; i++)
			result &= data[dataBaseIndex + i] == data[otherDataBaseIndex + i];
		return result;
	}

	public int indexHashCode(int index) {
		int dataBaseIndex = index * numComponents;
		// Starts at 1 and for each byte adds 31 times the running value plus the byte, which
		// multiplies by 32 and then adds. One component holding 5 gives 1 + 31 + 5 = 37.
		long result = 0x1L;
		for (int i = 0; i < numComponents; i++) {
			long byteHash = Byte.hashCode(data[dataBaseIndex + i]);
			result += 31 * result + byteHash;
		}
		// Folds the high 32 bits into the low ones with an arithmetic shift and XOR before
		// truncating to int.
		return (int) ((result ^ (result >> 32)));
	}

	public void set(int index, byte[] v) {
		int dataBaseIndex = index * numComponents;
		// Takes the first numComponents bytes of v; a shorter v makes arraycopy throw.
		System.arraycopy(v, 0, data, dataBaseIndex, numComponents);
	}

	public void set(VecByteArray src, int srcIndex, int dstIndex) {
		if (src.numComponents != numComponents)
			throw new IllegalArgumentException();

		int srcBaseIndex = srcIndex * numComponents;
		int dstBaseIndex = dstIndex * numComponents;
		System.arraycopy(src.data, srcBaseIndex, data, dstBaseIndex, numComponents);
	}

	// Fills consecutive elements from index 0 in iteration order. Fewer values leave the remaining
	// elements unchanged, and more values than length make arraycopy throw.
	public void setElements(Iterable<byte[]> values) {
		int index = 0;
		for (byte[] v : values) {
			int dataBaseIndex = index * numComponents;
			index++;
			System.arraycopy(v, 0, data, dataBaseIndex, numComponents);
		}
	}

	public void setElements(byte[] v) {
		// Copies length*numComponents bytes, so trailing bytes of an uneven backing array stay
		// untouched.
		System.arraycopy(v, 0, data, 0, length * numComponents);
	}

	public void setElements(VecByteArray src, int srcIndex, int dstIndex) {
		if (src.numComponents != numComponents)
			throw new IllegalArgumentException();

		// Copies as many whole elements as fit in both arrays. A 10-element source read from index
		// 7 offers 3, and a 5-element destination written from index 4 has room for 1, so one
		// element is copied.
		System.arraycopy(src.data, srcIndex * numComponents,
				data, dstIndex * numComponents,
				Math.min(src.length - srcIndex, length - dstIndex) * numComponents);
	}

	public byte[] get(int index, byte[] store) {
		int dataBaseIndex = index * numComponents;
		System.arraycopy(data, dataBaseIndex, store, 0, numComponents);
		return store;
	}

	public VecByteArray interpolate(final VecByteArray a, final VecByteArray b, float f) {
		// When both ends are the same instance every blend equals a, so a plain copy suffices;
		// when this is also a, nothing needs to change.
		if (a == b) {
			if (this != a) {
				this.setElements(a.data);
			}
			return this;
		}

		byte[] av = new byte[numComponents];
		byte[] bv = new byte[numComponents];

		// av is reused as the output: each component j is read and then overwritten with the
		// blend, and the finished vector is written to this at index i.
		for (int i = 0; i < a.length; i++) {
			a.get(i, av);
			b.get(i, bv);

			for (int j = 0; j < numComponents; j++) {
				float ac = Color4.byteToFloat(av[j]);
				float bc = Color4.byteToFloat(bv[j]);
				// Linear blend: f = 0 gives a, f = 1 gives b, and 0.5 gives the midpoint of the
				// float values before conversion back to a byte.
				float c = ac + (bc - ac) * f;
				av[j] = Color4.floatToByte(c);
			}
			set(i, av);
		}

		return this;
	}

	// Element i goes to slot triangleIndices[i] of a new array sized nVaterIndices. A negative
	// entry drops that element, slots no element maps to stay zero, and when two elements map to
	// one slot the later i wins.
	public final VecByteArray mapIndices(int[] triangleIndices, int nVaterIndices) {
		VecByteArray newArray = new VecByteArray(numComponents, nVaterIndices);
		for (int i = 0; i < length; i++) {
			int mappedIndex = triangleIndices[i];
			if (mappedIndex < 0)
				continue;

			int oldIndexOffset = i * numComponents;
			int newIndexOffset = mappedIndex * numComponents;
			System.arraycopy(data, oldIndexOffset,
					newArray.data, newIndexOffset,
					numComponents);
		}
		return newArray;
	}
}
