package com.ixledex.math;

import com.ixledex.io.log.Check;
import com.ixledex.model.util.HashVec3;

import java.util.Arrays;

/**
 * Three component vectors array in which one element stored sequentially as x, y, z
 */
public final class Vec3Array implements IndexedData<Vec3>, Cloneable {

	/**
	 * Vectors array elements count.
	 */
	public final int length;

	/**
	 * Vectors Array data.
	 */
	private final float[] elements;

	/**
	 * Create array based on lenght of elements array.
	 *  
	 * @param length Vectors count.
	 */
	public Vec3Array(int length) {
		// Vector i occupies elements 3i, 3i + 1 and 3i + 2.
		this.length = length;
		this.elements = new float[length * 3];
	}

	/**
	 * Create array based on floats array.
	 * 
	 * @param elements Three components float array.
	 */
	public Vec3Array(float[] elements) {
		// A length that is not a multiple of three cannot form whole vectors.
		if (elements.length % 3 != 0)
			throw new IllegalArgumentException();

		this.length = elements.length / 3;
		// The given array becomes the backing store directly, so later writes through either
		// reference are shared.
		this.elements = elements;
	}

	@Override
	public final Vec3Array clone() {
		// A deep copy. The clone gets its own backing array.
		Vec3Array copy = new Vec3Array(this.length);
		System.arraycopy(this.elements, 0, copy.elements, 0, this.elements.length);
		return copy;
	}

	/**
	 * Returns the backing array itself. Writes to it change this array's vectors.
	 */
	public final float[] raw() {
		return this.elements;
	}

	/**
	 * Set zero value to given elements array element.
	 * 
	 * @param i Element array index.
	 */
	public final void setZero(int i) {
		i *= 3;
		this.elements[i] = 0;
		this.elements[i + 1] = 0;
		this.elements[i + 2] = 0;
	}

	/**
	 * Set zero all vectors in elements array.
	 */
	public final void setZero() {
		Arrays.fill(this.elements, 0);
	}

	/**
	 * Compare two vectors from given array with index.
	 * 
	 * @param i0 First vector array index.
	 * @param i1 Second vector array index.
	 * @return true if both vectors are equal, false overwise.
	 */
	public final boolean isIndexEquals(int i0, int i1) {
		i0 *= 3;
		i1 *= 3;
		if (this.elements[i0] == this.elements[i1] && this.elements[i0 + 1] == this.elements[i1 + 1]
				&& this.elements[i0 + 2] == this.elements[i1 + 2])
			return true;
		return false;
	}

	/**
	 * Calculate vector in elements hash code.
	 *
	 * @param i Vector index.
	 * @return Hash code.
	 * @see Vec3#hashCode() 
	 */
	public final int indexHashCode(int i) {
		i *= 3;
		
		// Must stay identical to Vec3.hashCode, so an element and a Vec3 with the same components
		// hash alike.
		long result = 1 + (31 + Float.floatToIntBits(this.elements[i]));
		result += 31 * result + Float.floatToIntBits(this.elements[i + 1]);
		result += 31 * result + Float.floatToIntBits(this.elements[i + 2]);

		return (int) (result ^ (result >> 32));
	}

	/**
	 * Set vector by array index.
	 * 
	 * @param index Array index.
	 * @param value Value of new vector.
	 */
	public final void set(int index, Vec3 value) {
		index *= 3;
		this.elements[index] = value.x;
		this.elements[index + 1] = value.y;
		this.elements[index + 2] = value.z;
	}
	
	public final void set(int index, float vX, float vY, float vZ) {
		index *= 3;
		this.elements[index] = vX;
		this.elements[index + 1] = vY;
		this.elements[index + 2] = vZ;
	}
	
	public final void setX(int index, float v) {
		this.elements[index * 3] = v;
	}
	
	public final void setY(int index, float v) {
		this.elements[index * 3 + 1] = v;
	}
	
	public final void setZ(int index, float v) {
		this.elements[index * 3 + 2] = v;
	}

	/**
	 * Set elements array vector by another elements array. 
	 * 
	 * @param another Another elements array.
	 * @param sourceVectorIndex Vector index from which we take vector.
	 * @param destinationVectorIndex Destination array vector index
	 */
	public final void set(Vec3Array another, int sourceVectorIndex, int destinationVectorIndex) {
		int i = sourceVectorIndex * 3;
		// All three source floats are read before any write, so another may be this, even with
		// equal indices.
		float x = another.elements[i], y = another.elements[i + 1], z = another.elements[i + 2];
		
		i = destinationVectorIndex * 3;
		this.elements[i] = x;
		this.elements[i + 1] = y;
		this.elements[i + 2] = z;
	}

	/**
	 * Set this elements from given other each three component array.
	 *
	 * @param other Another elements array.
	 */
	public final void setElements(Iterable<Vec3> other) {
		// Vectors beyond length throw after the earlier ones are written. Fewer vectors leave the
		// remaining elements untouched.
		int i = 0;
		for (Vec3 vector : other) {
			int index = (i++) * 3;
			this.elements[index] = vector.x;
			this.elements[index + 1] = vector.y;
			this.elements[index + 2] = vector.z;
		}
	}

	/**
	 * Set this elements from another elements. 
	 * 
	 * @param other Another vectors array.
	 * @param thisStart Start vector index in the other array.
	 * @param otherStart Start vector index in this array.
	 */
	public final void setElements(Vec3Array other, int thisStart, int otherStart) {
		// Reads other at vector index thisStart and writes this at vector index otherStart. It
		// copies other.length vectors, so both ranges must fit, or arraycopy throws.
		System.arraycopy(other.elements, thisStart * 3, this.elements, otherStart * 3, other.length * 3);
	}
	
	/**
	 * Set elements from the other three component vectors array. 
	 * 
	 * @param values Other three component vectors array.
	 */
	public final void setElements(float[] values) {
		// values must hold at least length * 3 floats. Any beyond that are ignored.
		System.arraycopy(values, 0, this.elements, 0, this.length * 3);
	}

	/**
	 * Get vector copy by given index.
	 */
	@Override
	public final Vec3 get(int index, Vec3 result) {
		index *= 3;
		result.x = this.elements[index];
		result.y = this.elements[index + 1];
		result.z = this.elements[index + 2];
		return result;
	}
	
	public final float getX(int i) {
		return this.elements[i * 3];
	}
	
	public final float getY(int i) {
		return this.elements[i * 3 + 1];
	}
	
	public final float getZ(int i) {
		return this.elements[i * 3 + 2];
	}
	
	public final void add(int index, Vec3 vec) {
		index *= 3;
		this.elements[index] += vec.x;
		this.elements[index + 1] += vec.y;
		this.elements[index + 2] += vec.z;
	}

	/**
	 * Scale vector elements array and add this to another.
	 * 
	 * @param other Another elements array.
	 * @param scalar Scaling factor.
	 */
	public final void addScale(Vec3Array other, float scalar) {
		// other must hold at least this.length vectors. Its length is not checked here.
		for (int i = 0; i < this.length; i++) {
			int index = i * 3;
			this.elements[index] += other.elements[index] * scalar;
			this.elements[index + 1] += other.elements[index + 1] * scalar;
			this.elements[index + 2] += other.elements[index + 2] * scalar;
		}
	}
	
	/**
	 * Normalize vector from given array by its index.
	 *
	 * @param index Vector array index.
	 */
	public final void normalize(int index) {
		index *= 3;
		final float x = this.elements[index];
		final float y = this.elements[index + 1];
		final float z = this.elements[index + 2];

		// The squared length is tested before the square root. A zero vector is left unchanged
		// instead of being divided by zero.
		float m = x * x + y * y + z * z;
		if (m == 0)
			return;
		m = MathFunc.sqrt(m);

		m = 1 / m;
		this.elements[index] = x * m;
		this.elements[index + 1] = y * m;
		this.elements[index + 2] = z * m;
	}

	/**
	 * Adds same vector to each elements in elements array.
	 *
	 * @param vec Source vector.
	 */
	public final void add(Vec3 vec) {
		final float x = vec.x, y = vec.y, z = vec.z;
		for (int i = 0; i < this.length; i++) {
			int index = i * 3;
			this.elements[index] += x;
			this.elements[index + 1] += y;
			this.elements[index + 2] += z;
		}
	}

	/**
	 * Subtract two vectors arrays.
	 * 
	 * @param other Subtractable vectors array.
	 * @throws IllegalArgumentException if other array length not equal to current array length
	 */
	public final void subtract(Vec3Array other) {
		if (this.length != other.length)
			throw new IllegalArgumentException();
		for (int i = 0; i < this.length; i++) {
			int index = i * 3;
			this.elements[index] -= other.elements[index];
			this.elements[index + 1] -= other.elements[index + 1];
			this.elements[index + 2] -= other.elements[index + 2];
		}
	}
	
	/**
	 * Multiply all vectors array by given same vector.
	 *
	 * @param value Same vector.
	 */
	public final void multiply(Vec3 value) {
		final float x = value.x, y = value.y, z = value.z;
		for (int i = 0; i < this.length; i++) {
			int index = i * 3;
			this.elements[index] *= x;
			this.elements[index + 1] *= y;
			this.elements[index + 2] *= z;
		}
	}

	/**
	 * Multiply each vector in array by matrix.
	 * 
	 * @param matrix Affine transformation matrix.
	 * @param vector If true, result vectors are normalized.
	 */
	public final void multiply(Mat4x4 matrix, boolean vector) {
		// One temporary vector is reused for every element to avoid a per-element allocation.
		Vec3 m = new Vec3();

		if (vector) {
			for (int i = 0; i < this.length; i++) {
				this.get(i, m);

				matrix.multiply(m, m);
				// The result is normalized after the matrix is applied, as the flag requests.
				m.normalize();

				this.set(i, m);
			}
		} else {
			for (int i = 0; i < this.length; i++) {
				this.get(i, m);

				matrix.multiply(m, m);

				this.set(i, m);
			}
		}
	}

	/**
	 * Transform elements vectors by same matrix.
	 * 
	 * @param matrix The affine transformation matrix for vectors.
	 * @param vector If true, result vectors are normalized.
	 */
	public final void transform(Mat4x4 matrix, boolean vector) {
		Vec3 m = new Vec3();

		if (vector) {
			for (int i = 0; i < this.length; i++) {
				this.get(i, m);

				matrix.transform(m, m);
				m.normalize();

				this.set(i, m);
			}
		} else {
			for (int i = 0; i < this.length; i++) {
				this.get(i, m);

				matrix.transform(m, m);

				this.set(i, m);
			}
		}
	}

	/**
	 * Interpolate two vectors arrays linearly.
	 * 
	 * Current array store result interpolation arguments must have same length.
	 * 
	 * @param v1
	 *            First vectors array.
	 * @param v2
	 *            Second vectors array.
	 * @param k
	 *            Coefficient of linear interpolation.
	 * @param normal
	 *            Vectors array is normal vectors.
	 */
	public final Vec3Array interpolate(Vec3Array v1, Vec3Array v2, float k, boolean normal) {
		// Interpolating an array with itself gives the same values for any k, so this only copies.
		if (v1 == v2) {
			if (this != v1)
				this.setElements(v1.elements);
			return this;
		}

		// The loop runs over v1.length. v2 and this must hold at least that many vectors.
		Vec3 m1 = new Vec3(), m2 = new Vec3();

		for (int i = 0; i < v1.length; i++) {
			v1.get(i, m1);
			v2.get(i, m2);

			// m1 serves as both source and target. That is valid because each component is read
			// before it is written.
			m1.interpolate(m1, m2, k);

			if (normal)
				m1.normalize();

			this.set(i, m1);
		}

		return this;
	}
	
	/**
	 * Map vectors using given indices.
	 * 
	 * @param indices Indices array.
	 * @param triangleCount Mapped array length.
	 * @return Mapped vectors. Vectors with negative mapped index are skipped.
	 */
	public final Vec3Array mapIndices(int[] indices, int triangleCount) {
		// indices must cover at least this.length entries, and every non-negative target must be
		// below triangleCount. Unmapped slots stay zero. When two sources share a target, the
		// later one wins.
		Vec3Array mapped = new Vec3Array(triangleCount);

		for (int i = 0; i < this.length; i++) {
			int mappedIndex = indices[i];
			if (mappedIndex >= 0) {
				mappedIndex *= 3;
				int index = i * 3;

				//copy vector
				float x = elements[index], y = this.elements[index + 1], z = this.elements[index + 2];
				mapped.elements[mappedIndex] = x;
				mapped.elements[mappedIndex + 1] = y;
				mapped.elements[mappedIndex + 2] = z;
			}
		}

		return mapped;
	}

	/**
	 * Swap Y and Z axis.
	 */
	public final void swapAxis() {
		// Maps (x, y, z) to (x, z, -y), so (1, 2, 3) becomes (1, 3, -2). This is a rotation about
		// X that preserves handedness, unlike a plain swap.
		float y, z;
		for (int i = 0; i < this.length; i++) {
			int index = i * 3;
			y = this.elements[index + 1];
			z = this.elements[index + 2];
			this.elements[index + 1] = z;
			this.elements[index + 2] = -y;
		}
	}

	/**
	 * Index mapper helps map indices of non-duplicate vectors array. This useful feature when we need use non-duplicate
	 * mapped indices in other modules.
	 */
	public final static class Mapper {

		/**
		 * Indices mapped array. Length of this array equal to default indices
		 * length, but array elements contains new indices.
		 */
		private final int[] mappedIndices;

		/**
		 * Mapper size or new mapped triangles array length.
		 */
		private final int size;

		/**
		 * Create non-duplicates vectors mapper. Duplicate vectors are mapped
		 * to the same index.
		 * 
		 * @param vectors
		 *            Model vector positions.
		 */
		public Mapper(Vec3Array vectors) {
			// Each vector's mapped index is the value HashVec3.add returns for it.
			int lenght = vectors.length;
			Vec3 v = new Vec3();
			
			//create non-duplicate vectors table
			HashVec3 newTable = new HashVec3(lenght);
			int[] indices = new int[lenght];

			for (int i = 0; i < lenght; i++) {
				vectors.get(i, v);
				indices[i] = newTable.add(v);
			}

			this.size = newTable.size();
			int actualSize = lenght;
			// When the table size equals the vector count, the index array is dropped and map
			// returns its argument unchanged.
			this.mappedIndices = (actualSize == this.size) ? null : indices;
		}

		/**
		 * Get mapped index.
		 * 
		 * @param index Default index value.
		 * @return Mapped index value.
		 */
		public final int map(int index) {
			// A null table means the identity mapping.
			if (this.mappedIndices != null)
				return this.mappedIndices[index];
			return index;
		}

		public static Mapper noDuplicate(int actualIndicesLength) {
			return new Mapper(actualIndicesLength);
		}

		/**
		 * Identity mapper, with no table and a size equal to the given length.
		 */
		private Mapper(int actualIndicesLength) {
			this.mappedIndices = null;
			this.size = actualIndicesLength;
		}

		public final int getSize() {
			return this.size;
		}
	}

	/**
	 * Vectors array builder.
	 */
	public static class Builder extends AbstractFloatBuilder<Vec3Array> implements IndexedData<Vec3> {

		private static final int COMPONENTS = 3;

		public Builder() {
			this(0);
		}

		/**
		 * Create builder with given initial capacity.
		 * 
		 * @param initialCapacity Initial array capacity in vectors count.
		 */
		public Builder(int initialCapacity) {
			super(COMPONENTS, Vec3Array::new, initialCapacity);
		}

		/**
		 * Add another builder vertices to this vertices.
		 * 
		 * @param another Another vertices data.
		 */
		public void add(Builder another) {
			// count is measured in vectors and data in floats, hence the scaling by COMPONENTS.
			// Capacity must be ensured before the copy writes past the old end.
			this.ensureCapacity(count + another.count);
			int i = count * COMPONENTS;
			// Only another.count vectors are copied, not any spare capacity in its data array.
			System.arraycopy(another.data, 0, this.data, i, another.count * COMPONENTS);
			this.count += another.count;
		}

		/**
		 * Add another vectors array to this vectors.
		 * 
		 * @param another Another vectors array.
		 */
		public void add(Vec3Array another) {
			this.ensureCapacity(count + another.length);
			int i = count * COMPONENTS;
			System.arraycopy(another.elements, 0, this.data, i, another.length * COMPONENTS);
			this.count += another.length;
		}

		/**
		 * Add single values of new vector to this vector array.
		 * 
		 * @param vec3 Vector to add to this vertices.
		 */
		public void add(Vec3 vec3) {
			this.add(vec3.x, vec3.y, vec3.z);
		}

		/**
		 * Add single values of new vector to this vector array.
		 * 
		 * @param x Vector component x.
		 * @param y Vector component y.
		 * @param z Vector component z.
		 */
		public void add(float x, float y, float z) {
			this.ensureCapacity(count + 1);
			int i = count * COMPONENTS;
			this.data[i] = x;
			this.data[i + 1] = y;
			this.data[i + 2] = z;
			this.count++;
		}

		/**
		 * Set vector components by index.
		 * 
		 * @param index Vector in array index.
		 * @param vX Vector component x.
		 * @param vY Vector component y.
		 * @param vZ Vector component z.
		 */
		public void set(int index, float vX, float vY, float vZ) {
			// Only existing vectors can be overwritten. Use add to grow. A negative index is not
			// checked here and fails on the array access.
			Check.checkState(index < this.count);
			
			int i = index * COMPONENTS;
			this.data[i] = vX;
			this.data[i + 1] = vY;
			this.data[i + 2] = vZ;
		}

		/**
		 * Get vector from array by index.
		 * 
		 * @param index Vector array index.
		 * @param vector Result vector.
		 * @return The result vector.
		 */
		@Override
		public Vec3 get(int index, Vec3 vector) {
			Check.checkState(index < this.count);

			index *= COMPONENTS;
			vector.x = data[index];
			vector.y = data[index + 1];
			vector.z = data[index + 2];
			return vector;
		}
	}
}
