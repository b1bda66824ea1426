/*
 * Welds duplicate vertices. Each vertex is keyed by all the attributes it has and interned through
 * HashObject, which yields an old-to-new index map and the count of distinct vertices. Data with
 * skinning, morphing or morph targets is left unwelded. When no duplicates are found the map is
 * dropped, so map returns indices unchanged.
 */
package com.ixledex.model.util;

import com.ixledex.model.VertexData;

/**
 * VertexDataMapper.
 *
 * Based on a vertex comparison, each vertex is given a
 * new index based on what vertices already exists.
 */
public class VertexDataMapper
{
	static final class VertexKey extends HashObject.Value<VertexKey>
	{
		/**
		 * All keys of one mapper share the same VertexData, so isEqualTo compares two rows of the
		 * same arrays.
		 */
		private VertexData data;
		private int index2;
		
		VertexKey(VertexData vertexData, int i2, int hash)
		{
			super(hash);
			this.data= vertexData;
			this.index2= i2;
		}

		@Override
		protected final boolean isEqualTo(VertexKey that)
		{
			// Positions are always compared; the other attribute arrays only when present.
			if( this.data.positions.isIndexEquals(that.index2, this.index2) == false ) return false;
			if( this.data.normals != null && this.data.normals.isIndexEquals(that.index2, this.index2) == false ) return false;
			if( this.data.tangents!= null && this.data.tangents.isIndexEquals(that.index2, this.index2) == false ) return false;
			if( this.data.texCoords != null && this.data.texCoords.isIndexEquals(that.index2, this.index2) == false ) return false;
			if( this.data.texCoords2 != null && this.data.texCoords2.isIndexEquals(that.index2, this.index2) == false ) return false;
			if( this.data.colors != null && this.data.colors.isIndexEquals(that.index2, this.index2) == false ) return false;
			
			return true;
		}
	}

	private final int[] mapping;
	private final int size;
	
	public VertexDataMapper(final VertexData vertexData)
	{
		this(vertexData, null);
	}

	/**
	 * Maps the vertex data to a new index, based
	 * on what vertices already exists.
	 * 
	 * If a 'selectionMask' is provided only the 
	 * flagged vertices are considered, otherwise all
	 * vertices are mapped.
	 */
	public VertexDataMapper(final VertexData vertexData, final boolean[] selectionMask)
	{
		final int numVertices= vertexData.positions.length;
		
		if( vertexData.hasSkinning() || vertexData.hasMorphing() || vertexData.hasMorphTargets() )
		{
			// With a null mapping and size equal to the vertex count, map is the identity.
			this.mapping= null;
			this.size= numVertices;
		}
		else
		{		
			final HashObject<VertexKey> hashObject= new HashObject<VertexKey>(numVertices);
			final int[] mapIndex= new int[numVertices];
	
			VertexKey vertexKey;
			for(int i=0; i< numVertices; i++)
			{
				// Vertices that are not selected map to -1.
				if( selectionMask != null && selectionMask[i] == false )
					mapIndex[i]= -1;
				else
				{
					// Hash over all vertex attributes present
					long h1= 1L + (31L + vertexData.positions.indexHashCode(i));
					// Each step adds the previous hash to its 31-multiple plus the next
					// attribute's hash, with 0 for an absent array; the result is folded to int
					// with its upper 32 bits.
					long h2= h1 + (31L*h1 + (vertexData.normals == null ? 0 : vertexData.normals.indexHashCode(i)));
					long h3= h2 + (31L*h2 + (vertexData.tangents == null ? 0 : vertexData.tangents.indexHashCode(i)));
					long h4= h3 + (31L*h3 + (vertexData.texCoords == null ? 0 : vertexData.texCoords.indexHashCode(i)));
					long h5= h4 + (31L*h4 + (vertexData.texCoords2 == null ? 0 : vertexData.texCoords2.indexHashCode(i)));
					long h6= h5 + (31L*h5 + (vertexData.colors == null ? 0 : vertexData.colors.indexHashCode(i)));
					
					vertexKey=new VertexKey(vertexData, i,
	   				(int)(h6 ^ (h6 >> 32)));
	
					// Example: four selected vertices where vertex 2 equals vertex 0 map to 0, 1,
					// 0, 2, and size becomes 3.
					mapIndex[i] = hashObject.add(vertexKey);
				}
			}
			
			this.size= hashObject.size();
			// Size counts only selected distinct vertices, so any masked-out vertex keeps the
			// mapping even when the rest are distinct.
			this.mapping= (numVertices == this.size) ? null : mapIndex;
		}
	}
	
	public int map( int index )
	{
		// Without a mapping every index maps to itself.
		if(this.mapping != null)
			return this.mapping[index];
		else
			return index;
	}
	
	public boolean hasMapping()
	{
		return (this.mapping != null);
	}
	
	public int[] getOldToNewIndex()
	{
		// Null whenever hasMapping is false.
		return this.mapping;
	}
	
	public int getSize()
	{
		return this.size;
	}
}
