package com.ixledex.animation;

import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Keys sorted by time. The values are interpolated in between two keys.<br>
 * The storage is reached through the protected keys_* methods only, so a subclass can keep the
 * values in another form (see {@link KeyFrameTransform}). This class keeps them in an Object[].
 */
public class KeyFrame<T extends IData<T>> implements Iterable<KeyData<T>> {

	/** Decides if two successive key values are close enough for one of them to be dropped. */
	public interface ICompressorRule<T extends IData<T>> {
		boolean isCompress(T value0, T value1);
	}

	/** Number of keys. */
	protected int size;
	/** Key times, the first {@link #size} are used. */
	protected float[] times;
	/** Key values, in the form chosen by the keys_* methods. */
	protected Object values;

	public KeyFrame() {
		this(1);
	}

	public KeyFrame(int capacity) {
		keys_init(capacity);
	}

	protected KeyFrame(int size, float[] times, Object values) {
		this.size = size;
		this.times = times;
		this.values = values;
	}

	// -----------------------------------------------------//
	// SECTION: Public API
	// -----------------------------------------------------//

	public final int size() {
		return size;
	}

	public final boolean isEmpty() {
		return size == 0;
	}

	public final void clear() {
		keys_clear();
	}

	public final float getTimeAt(int index) {
		return keys_get_time(index);
	}

	public final T getValueAt(int index) {
		return keys_get_value(index);
	}

	public final void setValueAt(int index, T value) {
		keys_set(index, keys_get_time(index), value);
	}

	public final KeyData<T> getIndex(int index) {
		return keys_get(index);
	}

	public final void setIndex(int index, KeyData<T> key) {
		keys_set(index, key.time, key.value);
	}

	public final KeyData<T> removeIndex(int index) {
		return keys_remove(index);
	}

	/** Time of the last key, 0 without keys. */
	public final float getEndTime() {
		return size == 0 ? 0 : keys_get_time(size - 1);
	}

	/** Inserts a key in time order. A key already at this time gets the new value. */
	public final void insert(float time, T value) {
		int index = searchInsert(time);
		if (index < size && keys_get_time(index) == time)
			keys_set(index, time, value);
		else
			keys_insertElementAt(time, value, index);
	}

	public final void insert(KeyData<T> key) {
		insert(key.time, key.value);
	}

	/** Inserts a key at a known index, the caller keeps the times sorted. */
	public final void insertOrdered(float time, T value, int index) {
		keys_insertElementAt(time, value, index);
	}

	/** Adds a key at each of the times not having one yet, valued as the keys sampled there. */
	public final void insertTimes(Set<Float> keyTimes) {
		if (size == 0) return;
		KeyRange<T> range = new KeyRange<T>();
		for (Float time : keyTimes) {
			int index = searchInsert(time);
			if (index < size && keys_get_time(index) == time) continue;
			getKeyRange(range, time);
			keys_insertElementAt(time, range.getValue(), index);
		}
	}

	public final void listKeyTimes(Set<Float> result) {
		for (int i = 0; i < size; i++)
			result.add(keys_get_time(i));
	}

	/** Lists the key times within the animation range. */
	public final void listKeyTimes(Set<Float> result, Animation animation) {
		for (int i = 0; i < size; i++) {
			float time = keys_get_time(i);
			if (time >= animation.start && time <= animation.end) result.add(time);
		}
	}

	/** @return the last key at or before the time, the first key if the time is before it. */
	public final int getKeyIndexBefore(float time) {
		return binarySearch(time);
	}

	/** @return the first key at or after the time, the last key if the time is after it. */
	public final int getKeyIndexAfter(float time) {
		int index = searchInsert(time);
		return MathFunc.min(index, size - 1);
	}

	/** Fills the range with the keys around the time. Returns true if the range changed. */
	public final boolean getKeyRange(KeyRange<T> range, float time) {
		if (size == 0) {
			boolean changed = range.hasValue();
			range.reset();
			return changed;
		}
		int indexPrevious = binarySearch(time);
		int indexNext = nextSearch(indexPrevious, time, null);
		return getKeyRange(range, indexPrevious, indexNext, getT(indexPrevious, indexNext, time, null));
	}

	/** Sets result to the value at the time. Left unchanged without keys. */
	public final void getValue(T result, float time) {
		if (size > 0) getValue(result, time, null);
	}

	/** Sets result to the value at the current time of the node, looping as its animation. */
	public final void getValue(T result, AnimNode node) {
		if (size > 0) getValue(result, (float) node.getCurrentTime(), node.getAnimation());
	}

	public void set(KeyFrame<T> source) {
		if (source == this) return;
		keys_set(source);
	}

	/**
	 * Removes the keys that the rule finds equal to both the previous kept key and the next key,
	 * so the interpolated values do not change. The first and last keys stay.
	 * 
	 * @return the number of removed keys
	 */
	public int compress(ICompressorRule<T> rule) {
		if (size < 3) return 0;
		boolean[] mask = new boolean[size];
		int count = 0;
		T kept = keys_get_value(0);
		T current = keys_get_value(1);
		for (int i = 1; i < size - 1; i++) {
			T next = keys_get_value(i + 1);
			if (rule.isCompress(kept, current) && rule.isCompress(current, next)) {
				mask[i] = true;
				count++;
			} else {
				kept = current;
			}
			current = next;
		}
		if (count > 0) {
			keys_removeBulk(mask, count);
			keys_trimToSize();
		}
		return count;
	}

	@Override
	public final Iterator<KeyData<T>> iterator() {
		return new Iterator<KeyData<T>>() {
			private int index;

			@Override
			public boolean hasNext() {
				return index < size;
			}

			@Override
			public KeyData<T> next() {
				if (index >= size) throw new NoSuchElementException();
				return keys_get(index++);
			}
		};
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + size + "]";
	}

	// -----------------------------------------------------//
	// SECTION: Binary IO (transform keys)
	// -----------------------------------------------------//

	/** Reads keys written by {@link #write(IByteOutputStream, KeyFrame, Class)}. */
	public static final KeyFrame<Transform> read(IByteInputStream in) throws IOException {
		int count = in.readInt();
		KeyFrameTransform keys = new KeyFrameTransform(MathFunc.max(count, 1));
		Vec3 v = new Vec3();
		Quat q = new Quat();
		for (int i = 0; i < count; i++) {
			float time = in.readFloat();
			int flags = in.readByte();
			Transform t = new Transform();
			if ((flags & 1) != 0) t.setPosition(v.set(in.readFloat(), in.readFloat(), in.readFloat()));
			if ((flags & 2) != 0) {
				q.set(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
				t.setRotation(q);
			}
			if ((flags & 4) != 0) t.setScale(v.set(in.readFloat(), in.readFloat(), in.readFloat()));
			keys.insertOrdered(time, t, i);
		}
		return keys;
	}

	/**
	 * Writes the key count, then per key its time, a byte flagging position (1), rotation (2) and
	 * scale (4), and the floats of the parts present.
	 */
	public static final void write(IByteOutputStream out, KeyFrame<Transform> keys, Class<Transform> type) throws IOException {
		int count = keys == null ? 0 : keys.size();
		out.writeInt(count);
		Vec3 v = new Vec3();
		Quat q = new Quat();
		for (int i = 0; i < count; i++) {
			Transform t = keys.getValueAt(i);
			out.writeFloat(keys.getTimeAt(i));
			int flags = (t.hasPosition() ? 1 : 0) | (t.hasRotation() ? 2 : 0) | (t.hasScale() ? 4 : 0);
			out.writeByte((byte) flags);
			if (t.hasPosition()) {
				t.getPosition(v);
				out.writeFloat(v.x);
				out.writeFloat(v.y);
				out.writeFloat(v.z);
			}
			if (t.hasRotation()) {
				t.getRotation(q);
				out.writeFloat(q.getX());
				out.writeFloat(q.getY());
				out.writeFloat(q.getZ());
				out.writeFloat(q.getW());
			}
			if (t.hasScale()) {
				t.getScale(v);
				out.writeFloat(v.x);
				out.writeFloat(v.y);
				out.writeFloat(v.z);
			}
		}
	}

	// -----------------------------------------------------//
	// SECTION: Search tools
	// -----------------------------------------------------//

	/** First index whose time is not lower than the given time (size if none). */
	private final int searchInsert(float time) {
		int low = 0, high = size;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (keys_get_time(mid) < time) low = mid + 1;
			else high = mid;
		}
		return low;
	}

	/** Index of the last key at or before the time, 0 if the time is before the first key. */
	protected final int binarySearch(float time) {
		int low = 0, high = size - 1, result = 0;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			if (keys_get_time(mid) <= time) {
				result = mid;
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		return result;
	}

	/**
	 * Key following indexPrevious. Past the last key of a looping owner animation, the key at its
	 * loop time follows.
	 */
	protected final int nextSearch(int indexPrevious, float time, Animation owner) {
		if (indexPrevious + 1 < size) {
			return time < keys_get_time(indexPrevious) ? indexPrevious : indexPrevious + 1;
		}
		if (owner != null && owner.isLoop() && time > keys_get_time(indexPrevious)) {
			return binarySearch(owner.getLoopTime());
		}
		return indexPrevious;
	}

	/** Blend factor of the time in between the two keys, in [0,1]. */
	protected final float getT(int indexPrevious, int indexNext, float time, Animation owner) {
		if (indexPrevious == indexNext) return 0;
		float t0 = keys_get_time(indexPrevious);
		float t1 = keys_get_time(indexNext);
		float duration;
		if (indexNext > indexPrevious) {
			duration = t1 - t0;
		} else {
			// Wrapping from the last key to the loop key, through the end and the loop pause.
			duration = (owner.end + owner.loopDuration - t0) + (t1 - owner.getLoopTime());
		}
		if (duration <= 0) return 0;
		return MathFunc.clamp((time - t0) / duration, 0, 1);
	}

	/** Whether removing countTrue keys is worth rebuilding the storage at once. */
	protected final boolean optiRemoveBulk(int countTrue) {
		return countTrue > 1;
	}

	// -----------------------------------------------------//
	// SECTION: Storage, overridden by the subclasses
	// -----------------------------------------------------//

	protected void getValue(T result, float time, Animation owner) {
		int indexPrevious = binarySearch(time);
		int indexNext = nextSearch(indexPrevious, time, owner);
		float t = getT(indexPrevious, indexNext, time, owner);
		result.interpolate(keys_get_value(indexPrevious), keys_get_value(indexNext), t);
	}

	protected boolean getKeyRange(KeyRange<T> range, int indexPrevious, int indexNext, float t) {
		return range.set(indexPrevious, keys_get_value(indexPrevious), indexNext, keys_get_value(indexNext), t);
	}

	private final Object[] array() {
		return (Object[]) values;
	}

	protected void keys_init(int capacity) {
		times = new float[MathFunc.max(capacity, 1)];
		values = new Object[times.length];
		size = 0;
	}

	protected KeyFrame<T> keys_clone() {
		KeyFrame<T> clone = new KeyFrame<T>(size);
		for (int i = 0; i < size; i++) {
			KeyData<T> key = keys_get(i);
			clone.keys_add(key.time, key.value.clone());
		}
		return clone;
	}

	protected void keys_set(KeyFrame<T> source) {
		keys_init(source.size);
		for (int i = 0; i < source.size; i++) {
			KeyData<T> key = source.keys_get(i);
			keys_add(key.time, key.value.clone());
		}
	}

	protected void keys_clear() {
		Arrays.fill(times, 0, size, 0.0f);
		Arrays.fill(array(), 0, size, null);
		size = 0;
	}

	protected boolean keys_add(float time, T value) {
		keys_ensureCapacity(size + 1);
		times[size] = time;
		array()[size] = value;
		size++;
		return true;
	}

	protected KeyData<T> keys_get(int index) {
		return new KeyData<T>(keys_get_time(index), keys_get_value(index));
	}

	protected float keys_get_time(int index) {
		if (index >= size) throw new ArrayIndexOutOfBoundsException(index);
		return times[index];
	}

	@SuppressWarnings("unchecked")
	protected T keys_get_value(int index) {
		if (index >= size) throw new ArrayIndexOutOfBoundsException(index);
		return (T) array()[index];
	}

	protected boolean keys_set(int index, float time, T value) {
		if (index >= size) throw new ArrayIndexOutOfBoundsException(index);
		times[index] = time;
		array()[index] = value;
		return true;
	}

	protected KeyData<T> keys_remove(int index) {
		KeyData<T> key = keys_get(index);
		int numMoved = size - index - 1;
		if (numMoved > 0) {
			System.arraycopy(times, index + 1, times, index, numMoved);
			System.arraycopy(array(), index + 1, array(), index, numMoved);
		}
		size--;
		times[size] = 0.0f;
		array()[size] = null;
		return key;
	}

	protected void keys_removeBulk(boolean[] mask, int countTrue) {
		Object[] array = array();
		int n = 0;
		for (int i = 0; i < size; i++) {
			if (mask[i]) continue;
			times[n] = times[i];
			array[n] = array[i];
			n++;
		}
		Arrays.fill(times, n, size, 0.0f);
		Arrays.fill(array, n, size, null);
		size = n;
	}

	protected void keys_insertElementAt(float time, T value, int index) {
		if (index < 0 || index > size) throw new ArrayIndexOutOfBoundsException(index);
		keys_ensureCapacity(size + 1);
		if (index != size) {
			System.arraycopy(times, index, times, index + 1, size - index);
			System.arraycopy(array(), index, array(), index + 1, size - index);
		}
		times[index] = time;
		array()[index] = value;
		size++;
	}

	protected void keys_trimToSize() {
		if (size < times.length) {
			times = Arrays.copyOf(times, MathFunc.max(size, 1));
			values = Arrays.copyOf(array(), times.length);
		}
	}

	protected void keys_ensureCapacity(int minCapacity) {
		if (minCapacity > times.length) {
			int capacity = MathFunc.max(2 * times.length, minCapacity);
			times = Arrays.copyOf(times, capacity);
			values = Arrays.copyOf(array(), capacity);
		}
	}

	protected KeyFrame<T> keys_subRange(int firstIndex, int lastIndex) {
		KeyFrame<T> sub = new KeyFrame<T>(lastIndex - firstIndex + 1);
		for (int i = firstIndex; i <= lastIndex; i++) {
			KeyData<T> key = keys_get(i);
			sub.keys_add(key.time, key.value.clone());
		}
		return sub;
	}
}
