/*
 * Deduplicates points by their float coordinates and numbers each new distinct point in order from
 * 0. It then writes the distinct points into a Vec3Array, or appends them to a Vec3Array.Builder,
 * at their numbered slots. A PositionKey copies the coordinates, so later changes to the caller's
 * Vec3 do not affect stored keys.
 */
package com.ixledex.model.util;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

import java.util.HashMap;
import java.util.Iterator;

/**
 * HashVec3
 * Gives each distinct point a sequential index.
 */
public final class HashVec3
{
	private final HashMap<PositionKey, PositionKey> entries;

	public HashVec3(int initialCapacity)
	{
		this.entries= new HashMap<PositionKey, PositionKey>(initialCapacity);
	}
	
	/**
	 * Returns the existing index for a repeated point; a new key gets the current count, so points
	 * P, Q, P give 0, 1, 0.
	 */
	public final int add(Vec3 point)
	{
		PositionKey keyValue;
		PositionKey key= new PositionKey(point);
		if( (keyValue=this.entries.get(key)) != null )
		{
			return keyValue.index;
		}
		else
		{
			key.index= this.entries.size();
			this.entries.put(key, key);
			return key.index;
		}
	}
	
	public final Vec3Array build()
	{
		// Map iteration order is arbitrary, but each key carries its own index, so the output
		// follows insertion order.
		Vec3Array vecArray= new Vec3Array(entries.size());
		Iterator<PositionKey> it= entries.values().iterator();
		PositionKey key;
		while(it.hasNext())
		{
			key = it.next();
			vecArray.setX(key.index, key.x);
			vecArray.setY(key.index, key.y);
			vecArray.setZ(key.index, key.z);
		}
		return vecArray;
	}

	public final void build(Vec3Array.Builder vecArrayBuilder)
	{
		// Appends after the builder's existing entries: with 10 already there and 3 keys, indices
		// 10 to 12 are written.
		final int start = vecArrayBuilder.size();
		vecArrayBuilder.allocate(entries.size());
		
		int index;
		Iterator<PositionKey> it= entries.values().iterator();
		PositionKey key;
		while(it.hasNext())
		{
			key = it.next();
			index= start + key.index;
			vecArrayBuilder.set(index, key.x, key.y, key.z);
		}
	}

	public final void clear()
	{
		// Numbering also restarts at 0.
		this.entries.clear();
	}

	public final int size()
	{
		return this.entries.size();
	}
	

	static final class PositionKey
	{
	   final float x;
	   final float y;
	   final float z;
	   
	   private final int hash;
	   
		int index;
	   
	   PositionKey(Vec3 point)
	   {
	   	this.x= point.x;
	   	this.y= point.y;
	   	this.z= point.z;
	   	
	   	// The hash comes from the Vec3, while equals compares the copied coordinates.
	   	this.hash= point.hashCode();
	   }

		@Override
		public final int hashCode()
		{
			return this.hash;
		}
		
		@Override
		public final boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			
			PositionKey that= (PositionKey)obj;
			
			if( x != that.x ) return false;
			if( y != that.y ) return false;
			if( z != that.z ) return false;
			
			return true;
		}
	}
}
