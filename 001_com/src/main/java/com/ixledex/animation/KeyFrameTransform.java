/*
 * Stores a keyframe track of Transform values as a float array of key times and a parallel
 * TransformArray of values, with size counting the entries in use. The keys_* overrides are the
 * storage hooks that KeyFrame calls, and every one of them moves times and values in lockstep so
 * that index i always pairs a time with its value. getValue finds the two keys around a time and
 * interpolates between them. The static multiply methods combine a whole track with another track,
 * a single Transform or a Mat4x4.
 */
package com.ixledex.animation;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.TransformArray;
import com.ixledex.memory.MemoryStack;

import java.util.Arrays;
import java.util.TreeSet;

public final class KeyFrameTransform extends KeyFrame<Transform> {
	/**
	 * When either operand is null, the other one is returned as the same object, not a copy.
	 */
	public static final KeyFrame<Transform> multiply(KeyFrame<Transform> q1, KeyFrame<Transform> q2) {
        if (q1 == null) {
            return q2;
        }
        if (q2 == null) {
            return q1;
        }
        KeyFrame<Transform> qR = new KeyFrame<>();
        multiply(qR, q1, q2);
        return qR;
    }

    public static final void multiply(KeyFrame<Transform> qR, KeyFrame<Transform> q1, KeyFrame<Transform> q2) {

        // The TreeSet merges and sorts the key times of both tracks, so times {0, 1} and {0.5, 1}
        // give the samples 0, 0.5 and 1.
        TreeSet<Float> set = new TreeSet<>();
        q1.listKeyTimes(set);
        q2.listKeyTimes(set);
        float[] times = MathFunc.timeSetToArray(set);
        // clean-up the set
        set.clear();
        
        Transform v1 = new Transform();
        Transform v2 = new Transform();

        
        KeyRange<Transform> krange = new KeyRange<>();
        
        boolean tmp;
        KeyFrame<Transform> qR_set;
        // If qR is also an operand, the results go into a separate frame and are copied back at
        // the end, so that q1 or q2 is not overwritten while it is still being sampled.
        if((tmp = (qR == q1) || (qR == q2) )) {
        	qR_set = new KeyFrame<>(times.length);
        } else {
        	qR_set = qR;
        	qR_set.keys_init(times.length);
        }
        
        for (int i = 0; i < times.length; ++i) {
            float t = times[i];

            // The same krange is reused for both tracks, so v1 must be read out before the second
            // getKeyRange replaces its contents.
            q1.getKeyRange(krange, t);
            krange.getValue(v1);
            
            q2.getKeyRange(krange, t);
            krange.getValue(v2);

            Transform v_result = new Transform();
            v_result.multiply(v1, v2);

            qR_set.insertOrdered(t, v_result, i);
        }
        if(tmp) {
        	qR.set(qR_set);
        }
    }

 // multiply every key by a transform or a matrix
    public static final void multiply(KeyFrame<Transform> q1, Transform q2, boolean pre) {
        Transform v2;
        for (int i = 0; i < q1.size(); ++i) {
        	v2 = q1.getValueAt(i);
        	if(pre) {
        		v2.multiply(v2, q2);
        	} else {
        		v2.multiply(q2, v2);
        	}
        	// The product is written back through setValueAt so that the stored array holds the
        	// new value.
        	q1.setValueAt(i, v2);
        }
    }
    
    /**
     * Each key is turned into a matrix, multiplied, and turned back into a Transform; m1 is reused
     * for every key.
     */
    public static final void multiply(KeyFrame<Transform> q1, Mat4x4 m2, boolean pre) {
        Mat4x4 m1 = new Mat4x4();
        Transform v2;
        for (int i = 0; i < q1.size(); ++i) {
        	v2 = q1.getValueAt(i);
        	v2.getMatrix(m1);
        	if(pre) {
        		m1.multiply(m1, m2);
        	} else {
        		m1.multiply(m2, m1);
        	}
        	v2.setMatrix(m1);
        	q1.setValueAt(i, v2);
        }
    }
    
    
	public KeyFrameTransform() {
		this(1);
	}
	
	public KeyFrameTransform(int capacity) {
		super(capacity);
	}
	
	/**
	 * keys_clone calls this with arrays it has just copied.
	 */
	protected KeyFrameTransform(int size, float[] times, TransformArray values) {
		super(size, times, values);
	}
	
	@Override
    protected final void getValue(Transform result, float t, Animation owner) {
        // The indices of the keys on either side of t come from binarySearch and nextSearch, and
        // getT turns t into the blend factor between those two keys.
        int indexPrevious = binarySearch(t);
        int indexNext = nextSearch(indexPrevious, t, owner);
        
        float newT = getT(indexPrevious, indexNext, t, owner);

        // Both temporaries are borrowed from MemoryStack and handed back once the interpolation
        // has been written into result.
        Transform v1 = MemoryStack.useTransform();
        Transform v2 = MemoryStack.useTransform();
        
        loadValue(v1, indexPrevious);
        loadValue(v2, indexNext);


        result.interpolate(v1, v2, newT);
        
        MemoryStack.freeTransform(v1);
        MemoryStack.freeTransform(v2);
    }

    //***************************************************** TOOLS
	@Override
	protected final void keys_init(int capacity) {
		// Allocates fresh arrays with the given capacity and marks the track as empty.
		times = new float[capacity];
		values = new TransformArray(capacity);
		size = 0;
	}
	@Override
	protected final KeyFrame<Transform> keys_clone() {
		// The times are trimmed to size, while the values array is cloned whole, so the clone's
		// value capacity follows the source's.
		float[] _times = new float[size];
		TransformArray _values = ((TransformArray)values).clone();

		// copy data
		System.arraycopy(times, 0, _times, 0, size);
		
		return new KeyFrameTransform(size, _times, _values);
	}
	@Override
	protected final void keys_set(KeyFrame<Transform> source) {
        // A source of the same class is bulk-copied; any other KeyFrame is rebuilt key by key
        // through keys_get and keys_add.
        if (getClass() == source.getClass()) {
            times = new float[source.size];
            values = new TransformArray(source.size);
            size = source.size;
            System.arraycopy(source.times, 0, times, 0, source.size);
            ((TransformArray)values).set((TransformArray)((KeyFrameTransform)source).values);
        } else {
            times = new float[source.size];
            values = new TransformArray(source.size);
            size = 0;
            for(int i = 0; i < source.size; i++) {
            	KeyData<Transform> key = source.keys_get(i);
            	keys_add(key.time, key.value);
            }
        }
	}

	@Override
	protected final void keys_clear() {
		// Zeroes the times but keeps the capacity and leaves the stored values in place.
		Arrays.fill(times, 0.0f);
		size = 0;
	}
	@Override
	protected final boolean keys_add(float time, Transform val) {
		// Appends at the end without checking that the time keeps the keys in order.
		keys_ensureCapacity(size+1);
		times[size] = time;
		((TransformArray)values).set(size, val);
		size++;
		return true;
	}
	@Override
	protected final KeyData<Transform> keys_get(int index) {
		// Only the upper bound is checked here; a negative index fails at the array access itself.
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		float time = times[index];
		Transform val = new Transform();
		((TransformArray)values).get(index, val);
		return new KeyData<>(time, val);
	}
	@Override
	protected final float keys_get_time(int index) {
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		return times[index];
	}
	
	@Override
	protected final Transform keys_get_value(int index) {
		// Returns a new Transform filled from storage rather than the stored object.
		Transform val = new Transform();
		loadValue(val, index);
		return val;
	}
	
	private final void loadValue(Transform result, int index) {
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		((TransformArray)values).get(index, result);
	}
	@Override
	protected final boolean keys_set(int index, float time, Transform val) {
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		times[index] = time;
		((TransformArray)values).set(index, val);
		return true;
	}
	@Override
	protected final KeyData<Transform> keys_remove(int index) {
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		float time = times[index];
		Transform val = new Transform();
		((TransformArray)values).get(index, val);
		// Remove
	    int numMoved = size - index - 1;
	    if (numMoved > 0) {
	        System.arraycopy(times, index+1, times, index, numMoved);
	        ((TransformArray)values).set((TransformArray)values, index+1, index, numMoved);
	    }
	    size--;
	    times[size] = 0.0f;
	    return new KeyData<>(time, val);
	}
	@Override
	protected final void keys_removeBulk(boolean[] mask, int countTrue) {
		// The compacting path copies the kept keys into a new values array in one pass: with mask
		// [F,T,F,T] and size 4, keys 0 and 2 end up at 0 and 1, and size drops to 2. The fallback
		// removes keys from the back so that the indices still to be visited stay valid.
		if(optiRemoveBulk(countTrue)) {
			if(mask.length != size) throw new IllegalArgumentException();
			// need to copy "TransformArray"
			TransformArray _old = (TransformArray)values;
			TransformArray _new = new TransformArray(size);
			Transform transform = new Transform();
			// ---------------------------
			int _n = 0, _d = 0;
			for(int i = 0; i < size; i++) {
				if(mask[i]) {
					_d++;
					continue;
				}
				// old => copy data into new
				times[_n] = times[i];// copy time
				_old.get(i, transform);
				_new.set(_n, transform);
				_n++;
			}
			// cleaning unused data
			for(int i = _n; i < size; i++) {
				times[i] = 0.0f;
			}
			// ---------------------------
			// set new values
			values = _new;
			size-= _d;
		} else {
			// default version, not very efficent
			for(int i = mask.length-1; i >= 0; i--) {
				if(mask[i]) {
					removeIndex(i);
				}
			}
		}
	}
	@Override
	protected final void keys_insertElementAt(float time, Transform val, int index) {
		// An index equal to size is allowed and appends; otherwise the size-index entries from
		// index onward shift right by one.
		if (index < 0 || index > size) throw new ArrayIndexOutOfBoundsException(index);
        keys_ensureCapacity(size + 1);
        if(size != index) {
        	System.arraycopy(times, index, times, index+1, size-index);
        	((TransformArray)values).set((TransformArray)values, index, index+1, size-index);
        }
        times[index] = time;
        ((TransformArray)values).set(index, val);
        size++;
	}
	@Override
	protected final void keys_trimToSize() {
		// Shrinks the capacity to exactly size and copies only the entries in use.
		int oldCapacity = times.length;
        if(size < oldCapacity) {
            float[] _times = new float[size];
            TransformArray _values = new TransformArray(size);
            // copy data
            System.arraycopy(times, 0, _times, 0, size);
            _values.set((TransformArray)values, 0, 0, size);
            // set new buffers
            times = _times;
            values = _values;
        }
	}
	@Override
	protected final void keys_ensureCapacity(int minCapacity) {
		int oldCapacity = times.length;
        // Growth happens even when minCapacity equals the capacity, and the capacity at least
        // doubles: a capacity of 1 grows to 2 on the first add, and 4 grows to 8 when 5 is needed.
        if (minCapacity >= oldCapacity) {
            int newCapacity = MathFunc.max(2*oldCapacity, minCapacity);
            float[] _times = new float[newCapacity];
            TransformArray _values = new TransformArray(newCapacity);
            // copy data
            System.arraycopy(times, 0, _times, 0, size);
            _values.set((TransformArray)values, 0, 0, size);
            // set new buffers
            times = _times;
            values = _values;
        }
        
	}
	@Override
	protected final KeyFrameTransform keys_subRange(int firstIndex, int lastIndex) {
		// define capacity on the smallest size
		KeyFrameTransform subKeyFrame = new KeyFrameTransform(lastIndex-firstIndex+1);

		for(int i = firstIndex; i <= lastIndex; i++) {
			KeyData<Transform> key = getIndex(i);
			subKeyFrame.insert(new KeyData<Transform>(key.time, key.value));
		}
		
		return subKeyFrame;
	}
    // TOOLS for key range
    @Override
    protected final boolean getKeyRange(KeyRange<Transform> krange, int indexPrevious, int indexNext, float t) {
    	Transform v1 = krange.getPrevious(), v2 = krange.getNext();
    	Transform pv1, pv2;
    	boolean canPool = v1 != null && v2 != null;
    	if(canPool) {
    		pv1 = MemoryStack.useTransform();
    		pv2 = MemoryStack.useTransform();
    	} else {
    		pv1 = new Transform();
    		pv2 = new Transform();
    	}
        
        loadValue(pv1, indexPrevious);
        loadValue(pv2, indexNext);

        boolean result = krange.set(indexPrevious, pv1, indexNext, pv2, t);
        if(canPool) {
        	MemoryStack.freeTransform(v1);
        	MemoryStack.freeTransform(v2);
        }
        return result;
    }
    
	@Override
	public final int compress(KeyFrame.ICompressorRule<Transform> rule) {
		int s = super.compress(rule);
		((TransformArray)values).compress();
		return s;
	}
}
