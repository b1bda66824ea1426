package com.ixledex.model.reader;

import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** Collects separate position, rotation and scale tracks and merges them into transform keys. */
public final class KeyFramer {

	public final TreeMap<Float, Vec3> posMap = new TreeMap<Float, Vec3>();
	public final TreeMap<Float, Quat> rotMap = new TreeMap<Float, Quat>();
	public final TreeMap<Float, Vec3> sclMap = new TreeMap<Float, Vec3>();

	public KeyFramer() {
	}

	/**
	 * @return One key at each time of any track. A track without a key at that time is
	 *         interpolated between its neighbours (or held at its first or last key); an empty track
	 *         leaves its part unset. */
	public final KeyFrame<Transform> buildKeyFrame() {
		TreeSet<Float> times = new TreeSet<Float>();
		times.addAll(posMap.keySet());
		times.addAll(rotMap.keySet());
		times.addAll(sclMap.keySet());
		KeyFrame<Transform> keys = new KeyFrameTransform(times.size());
		for (float time : times) {
			Transform transform = new Transform();
			Vec3 position = vec3At(posMap, time);
			if (position != null) transform.setPosition(position);
			Quat rotation = quatAt(rotMap, time);
			if (rotation != null) transform.setRotation(rotation);
			Vec3 scale = vec3At(sclMap, time);
			if (scale != null) transform.setScale(scale);
			keys.insert(time, transform);
		}
		return keys;
	}

	private static float factor(Map.Entry<Float, ?> before, Map.Entry<Float, ?> after, float time) {
		float span = after.getKey() - before.getKey();
		return span == 0 ? 0 : (time - before.getKey()) / span;
	}

	private static Vec3 vec3At(TreeMap<Float, Vec3> map, float time) {
		Map.Entry<Float, Vec3> before = map.floorEntry(time), after = map.ceilingEntry(time);
		if (before == null) return after == null ? null : after.getValue();
		if (after == null || before == after) return before.getValue();
		return new Vec3().interpolate(before.getValue(), after.getValue(), factor(before, after, time));
	}

	private static Quat quatAt(TreeMap<Float, Quat> map, float time) {
		Map.Entry<Float, Quat> before = map.floorEntry(time), after = map.ceilingEntry(time);
		if (before == null) return after == null ? null : after.getValue();
		if (after == null || before == after) return before.getValue();
		return new Quat().interpolate(before.getValue(), after.getValue(), factor(before, after, time));
	}
}
