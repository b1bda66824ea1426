/*
 * Describes where a time falls between two keys: the previous and next values, their indices, and
 * the blend factor t between them. getValue yields one endpoint when the range collapses to a
 * single key and an interpolation otherwise. set reports whether anything changed, so callers can
 * skip work when nothing did.
 */
package com.ixledex.animation;

import com.ixledex.util.IData;

public class KeyRange<T extends IData<T>> implements Cloneable {
	private T previous, next;
	private int previousID, nextID;
	private float t;
	
	public KeyRange() {
		reset();
	}
	
	@Override
	public final int hashCode() {
        // Only the indices and t are hashed; objects that are equal always share these, so the
        // hash stays consistent with equals.
        long h = 31L + previousID;
        h = h * 31 + nextID;
        h = h * 31 + Float.floatToIntBits(t);
        return (int) (h ^ (h>>32));
    }

	@Override
    public final boolean equals(Object o) {
		if(this == o) return true;
    	if ((o == null) || (getClass() != o.getClass())) {
    		return false;
    	}

    	KeyRange<?> that = (KeyRange<?>) o;

    	// The values are compared by identity, not by content.
    	return (previous == that.previous) && (next == that.next) && (previousID == that.previousID)
    			&& (nextID == that.nextID) && (t == that.t) ;
    }

	@Override
	public final String toString() {
		return super.toString() + "("+previousID+","+nextID+","+t+")";
	}
	
	public final void reset() {
		previous = next = null;
		// The indices -1 and null values mark an empty range.
		previousID = nextID = -1;
		t = 0.0f;
	}
	
	public final KeyRange<T> set(KeyRange<T> krange) {
		previous = krange.previous;
		previousID = krange.previousID;
		next = krange.next;
		nextID = krange.nextID;
		t = krange.t;
		return this;
	}
	
	public final boolean set(final int indexPrevious, final T v1, final int indexNext, final T v2, final float t) {
		// The change check uses identity for the values, so a different object with equal content
		// still counts as a change.
		boolean result = t != this.t || v1 != this.previous || v2 != this.next 
						|| indexPrevious != this.previousID || indexNext != this.nextID;
		this.previousID = indexPrevious;
		this.previous = v1;
		this.nextID = indexNext;
		this.next = v2;
		this.t = t;
		return result;
	}
	
	public final boolean hasValue() {
		if (previous == null && next == null)
			return false;
		return true;
	}
	
	public final boolean isSingleValue() {
		// The range counts as a single key when both ends are the same object or t is exactly 0 or
		// 1; getSingleValue then returns next at t 1 and previous otherwise.
		if (previous == next) 
			return true;
		if (t == 0f || t == 1f) 
			return true;
		return false;
	}
	
	public final T getSingleValue() {
    	return t == 1 ? next : getPrevious();
    }
	
	public final int getSingleValueID() {
		return t == 1 ? nextID : previousID;
	}
	
	public final T getValue(T result) {
		if(isSingleValue()) {
			result.set(getSingleValue());
		} else {
			result.interpolate(previous, next, t);
		}
		return result;
	}
	
	public final T getValue() {
		if(isSingleValue()) {
			return (T)getSingleValue().clone();
		} else {
			// Previous is cloned only to get a new instance of the right type, which is then
			// overwritten with the interpolation.
			T value = (T)previous.clone().interpolate(previous, next, t);
			return value;
		}
	}

	public final T getPrevious() {
		return previous;
	}
	
	public final int getPreviousID() {
		return previousID;
	}
	
	public final T getNext() {
		return next;
	}
	
	public final int getNextID() {
		return nextID;
	}
	
	public final float getT() {
		return t;
	}
}
