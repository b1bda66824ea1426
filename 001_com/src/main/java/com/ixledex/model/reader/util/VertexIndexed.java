/*
 * Represents one mesh vertex as six attribute indices: position, two texture coordinate sets,
 * normal, color and skin. A value of -1 means the attribute is absent. set caches the hash of the
 * six indices, and equals compares all six fields to match that hash, so a VertexIndexed can serve
 * as a hash key for identical index tuples. The nested Array stores many such tuples flat in one
 * int buffer, six slots per vertex. It also tracks whether every stored vertex has texture
 * coordinates, secondary texture coordinates, normals and colors.
 */
package com.ixledex.model.reader.util;

import com.ixledex.io.log.Check;
import com.ixledex.math.MathFunc;

import java.util.Arrays;

public final class VertexIndexed
{
	/**
	 * Slot offsets within each six-int vertex record; ATTRIB_NUM is the record stride used by
	 * Array.
	 */
	protected static final int ATTRIB_V  = 0;
	protected static final int ATTRIB_T  = 1;
	protected static final int ATTRIB_T2 = 2;
	protected static final int ATTRIB_N  = 3;
	protected static final int ATTRIB_C  = 4;
	protected static final int ATTRIB_S  = 5;
	protected static final int ATTRIB_NUM= 6;
	
	protected int positionID;
	protected int texCoordID;
	protected int texCoord2ID;	// secondary
	protected int normalID;
	protected int colorID;
	protected int skinID;

	/**
	 * Written only by set, the only method that writes the six fields, so it always matches them.
	 */
	protected int hashCode;
	
	public VertexIndexed()
	{
		set(-1, -1,-1,-1,-1,-1);
	}
	
	public final VertexIndexed set(int pID, int tID, int t2ID, int nID, int cID, int sID)
	{
		this.positionID	= pID;
		this.texCoordID	= tID;
		this.texCoord2ID	= t2ID;
		this.normalID		= nID;
		this.colorID 		= cID;
		this.skinID 		= sID;
		
		// Uses the usual 31-multiplier combination in a long and folds it to int; for the all -1
		// default it gives 857920225, with the upper word zero.
		long h = 1;
		h = 31*h + pID;
		h = 31*h + tID;
		h = 31*h + t2ID;
		h = 31*h + nID;
		h = 31*h + cID;
		h = 31*h + sID;
		this.hashCode = (int)(h ^ (h >>> 32));

		return this;
	}
	
	@Override
	public final VertexIndexed clone()
	{
		// Goes through set rather than copying fields, so the hash is recomputed for the copy.
		return new VertexIndexed().set(positionID, texCoordID, texCoord2ID, normalID, colorID, skinID);
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		
		VertexIndexed that = (VertexIndexed)obj;
		
		if (this.positionID		!= that.positionID)		return false;
		if (this.texCoordID	!= that.texCoordID)	return false;
		if (this.texCoord2ID  != that.texCoord2ID)  return false;
		if (this.normalID		!= that.normalID)		return false;
		if (this.colorID != that.colorID) return false;
		if (this.skinID != that.skinID) return false;
			
		return true;
	}
	@Override
	public final int hashCode()
	{
		return this.hashCode;
	}
	
	public final int getPositionID()
	{
		return this.positionID;
	}
	
	/*
	 * Array
	 */
	public final static class Array
	{
		/**
		 * Flat buffer where attribute a of vertex i lives at i*6+a, so vertex 2's normal is slot
		 * 15.
		 */
		protected int[]	vertexAttribIndices;
		protected int		size;
		
		/**
		 * These flags start true after clear and are lowered as soon as any vertex lacks the
		 * attribute; only setVertexNormal can raise hasN again.
		 */
		protected boolean	hasUV;
		protected boolean	hasUV2;
		protected boolean	hasN;
		protected boolean	hasC;

		public Array()
		{
			this(4);
		}
		
		public Array(int initCap)
		{
			this.vertexAttribIndices= new int[initCap*ATTRIB_NUM];
			// Only the initial capacity is prefilled with -1.
			Arrays.fill(this.vertexAttribIndices, -1);
			
			this.clear();
		}

		public final void clear()
		{
			this.size	= 0;
			this.hasUV	= true;
			this.hasUV2 = true;
			this.hasN	= true;
			this.hasC	= true;
		}
		
		/**
		 * Extends internal buffer if needed to allocate more entries.
		 */
		public final void allocate(int numNewEntries)
		{
			// New entries are not written here; callers fill them with setVertex afterwards, which
			// requires index < size, so allocate must come first.
			this.ensureCapacity(this.size+numNewEntries);
			this.size += numNewEntries;
		}
		
		public final int size()
		{
			return this.size;
		}
		
		/**
		 * Reuses the caller's object to avoid allocation; set refreshes its cached hash.
		 */
		protected final VertexIndexed getVertex(int index, VertexIndexed out)
		{
			final int offset = index*ATTRIB_NUM;
			out.set(
			this.vertexAttribIndices[offset + ATTRIB_V],
			this.vertexAttribIndices[offset + ATTRIB_T],
			this.vertexAttribIndices[offset + ATTRIB_T2],
			this.vertexAttribIndices[offset + ATTRIB_N],
			this.vertexAttribIndices[offset + ATTRIB_C],
			this.vertexAttribIndices[offset + ATTRIB_S]
			);
			return out;
		}
		
		protected final int getVertexPosition(int index)
		{
			return this.getAttrib(index, ATTRIB_V);
		}
		
		protected final int getVertexNormal(int index)
		{
			return this.getAttrib(index, ATTRIB_N);
		}
		
		private int getAttrib(int index, int attrib)
		{
			return this.vertexAttribIndices[ (index*ATTRIB_NUM) + attrib ];
		}
		
		protected final void setVertexNormal(int index, int normalIndex)
		{
			this.vertexAttribIndices[(index*ATTRIB_NUM) + ATTRIB_N] = normalIndex;
			// If all vertices already had normals, the result depends only on the new index;
			// otherwise a valid index triggers a backward scan for any other vertex that still
			// lacks one.
			final boolean hadAll = this.hasN;
			this.hasN = normalIndex >= 0;
			// Filled in order, the missing normals lie at the end, so the scan stops at once.
			for (int i = this.size - 1; this.hasN && !hadAll && i >= 0; --i)
				this.hasN = this.getAttrib(i, ATTRIB_N) >= 0;
		}

		public final void addVertex(int pID, int tID, int t2ID, int nID, int cID, int sID)
		{
			this.ensureCapacity(this.size+1);
			this.size += 1;
			// Size is raised before setVertex because its check rejects index >= size.
			this.setVertex(this.size - 1, pID,tID,t2ID, nID, cID, sID);
		}

		public final void addVertex(Array fromArray, int fromIndex)
		{
			this.ensureCapacity(this.size+1);
			this.size += 1;
			this.setVertex(this.size - 1, fromArray, fromIndex);
		}
		
		public final void setVertex(int index, int pID, int tID, int t2ID, int nID, int cID, int sID)
		{
			Check.checkState(index < this.size);
			
			final int offset = index*ATTRIB_NUM;
			this.vertexAttribIndices[offset + ATTRIB_V] = pID;
			this.vertexAttribIndices[offset + ATTRIB_T] = tID;
			this.vertexAttribIndices[offset + ATTRIB_T2] = t2ID;
			this.vertexAttribIndices[offset + ATTRIB_N] = nID;
			this.vertexAttribIndices[offset + ATTRIB_C] = cID;
			this.vertexAttribIndices[offset + ATTRIB_S] = sID;	
			
			// Each flag is ANDed, so one negative index clears it for the whole array.
			this.hasUV = this.hasUV && tID >= 0;
			this.hasUV2= this.hasUV2&& t2ID >= 0;
			this.hasN  = this.hasN  && nID >= 0;
			this.hasC  = this.hasC  && cID >= 0;
		}

		public final void setVertex( int index, Array fromArray, int fromIndex )
		{
			Check.checkState(index < this.size);
			
			// Copies the six-int record verbatim; the flags are combined from the whole source
			// array, not from the copied vertex alone.
			System.arraycopy(fromArray.vertexAttribIndices, fromIndex*ATTRIB_NUM, this.vertexAttribIndices, index*ATTRIB_NUM, ATTRIB_NUM);
			
			this.hasUV = this.hasUV && fromArray.hasUV;
			this.hasUV2= this.hasUV2&& fromArray.hasUV2;
			this.hasN  = this.hasN  && fromArray.hasN;
			this.hasC  = this.hasC  && fromArray.hasC;
		}
		
		public final void remove(int index)
		{
			// Shifts the records after index down by one; removing the last vertex copies nothing.
			final int remaining = this.size - index - 1;
			if (remaining > 0)
			{
				System.arraycopy(this.vertexAttribIndices, (index + 1)*ATTRIB_NUM, this.vertexAttribIndices, index*ATTRIB_NUM, remaining*ATTRIB_NUM);
			}
			this.size -= 1;
		}

		private void ensureCapacity(int capacity)
		{
			if( capacity*ATTRIB_NUM > this.vertexAttribIndices.length )
			{
				// Grows to at least double the buffer. For example, capacity 4 holds 24 ints, and
				// adding a fifth vertex needs 30, so the buffer grows to max(48, 30) = 48.
				final int newcap= MathFunc.max(this.vertexAttribIndices.length << 1, capacity*ATTRIB_NUM);
				this.vertexAttribIndices= Arrays.copyOf(this.vertexAttribIndices, newcap);
			}
		}
	}
}
