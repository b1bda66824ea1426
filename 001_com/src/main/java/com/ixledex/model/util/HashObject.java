/*
 * Interns values by equality and gives each distinct value the next sequential index, starting at
 * 0 in insertion order. Subclasses of Value supply a precomputed hash and an isEqualTo test. The
 * map stores each first-seen value as both key and value, so a later equal value finds its index.
 */
package com.ixledex.model.util;

import java.util.HashMap;

/**
 * HashObject.
 * Assigns each distinct value a sequential index.
 */
public class HashObject<T extends HashObject.Value<T>>
{
	protected final HashMap<T, T> values;
	
	public HashObject(int initialCapacity)
	{
		this.values= new HashMap<T, T>(initialCapacity);
	}
	
	public final int add(T value)
	{
		T mapValue;
		if( (mapValue=this.values.get(value)) != null )
			return mapValue.index;
		else
		{
			// The index equals the count before insertion: adding A, B, then a value equal to A
			// returns 0, 1, 0.
			value.index= this.values.size();
			this.values.put(value, value);
			return value.index;
		}
	}

	public final int size()
	{
		return this.values.size();
	}
	

	public static abstract class Value<T>
	{
		private final int hash;
		/**
		 * Written only by add.
		 */
		int index;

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
			// Only the same concrete class gets compared, so the cast below meets an object of
			// this value's own class.
			if (obj == null || getClass() != obj.getClass())
				return false;
			
			@SuppressWarnings("unchecked")
			T thatValue= (T)obj;
			
			return this.isEqualTo( thatValue );
		}
		
		protected abstract boolean isEqualTo(T thatValue);
		
		public Value(int hash)
		{
			this.hash= hash;
		}
	};
}
