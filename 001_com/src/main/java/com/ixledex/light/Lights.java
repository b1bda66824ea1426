package com.ixledex.light;

import com.ixledex.camera.View;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Color3;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The lights of a scene plus the global ambient colour.
 */
public class Lights<T extends ILight> implements Iterable<T> {

	private final ArrayList<T> lights = new ArrayList<>();
	/** OpenGL's default global ambient */
	private final float[] ambientGlobal = { 0.2f, 0.2f, 0.2f, 1f };

	public Lights() {
	}

	/**
	 * @return numLights default {@link Light}s
	 */
	public static Lights<Light> create(int numLights) {
		final Lights<Light> l = new Lights<>();
		for (int i = 0; i < numLights; i++)
			l.addLight(new Light());
		return l;
	}

	public final void addLight(T light) {
		lights.add(light);
	}

	public final T getLight(int index) {
		return lights.get(index);
	}

	public final int getNumLights() {
		return lights.size();
	}

	public final int getNumActiveLights() {
		int n = 0;
		for (int i = 0; i < lights.size(); i++)
			if (lights.get(i).isLightActive())
				n++;
		return n;
	}

	public final boolean isEmpty() {
		return lights.isEmpty();
	}

	public final void removeAll() {
		lights.clear();
	}

	/** Keeps the first n lights. */
	public final void limitTo(int n) {
		while (lights.size() > n)
			lights.remove(lights.size() - 1);
	}

	public final void sort(Comparator<? super T> comparator) {
		lights.sort(comparator);
	}

	/** @return the global ambient RGBA, not a copy */
	public final float[] getAmbientGlobal() {
		return ambientGlobal;
	}

	public final Color3 getAmbientGlobal(Color3 result) {
		result.set(ambientGlobal[0], ambientGlobal[1], ambientGlobal[2]);
		return result;
	}

	public final void updateToView(View view) {
		for (int i = 0; i < lights.size(); i++)
			lights.get(i).updateToView(view);
	}

	/**
	 * Replaces the content of result with the active lights that reach the volume. Lights without
	 * a bounding sphere (directional, unattenuated) reach everything.
	 */
	public final void getLightsInVolume(Lights<ILight> result, IVolume<?> volume) {
		result.removeAll();
		final Vec3 closest = new Vec3();
		for (int i = 0; i < lights.size(); i++) {
			final T light = lights.get(i);
			if (!light.isLightActive())
				continue;
			final IVolume<?> reach = light.getVolume(VolumeOptions.axisAligned(VolumeType.SPHERE));
			if (reach instanceof Sphere) {
				final Sphere s = (Sphere) reach;
				volume.limitInVolume(closest, s.getCenter());
				if (closest.distance(s.getCenter()) > s.getRadius())
					continue;
			}
			result.addLight(light);
		}
	}

	@Override
	public final Iterator<T> iterator() {
		return lights.iterator();
	}

	/**
	 * Layout: int count, 4 floats global ambient, then each light (which must be {@link Light}s).
	 */
	public final void write(IByteOutputStream out) throws IOException {
		out.writeInt(lights.size());
		out.writeFloats(ambientGlobal, 0, 4);
		for (int i = 0; i < lights.size(); i++)
			((Light) lights.get(i)).write(out);
	}

	public static Lights<Light> read(IByteInputStream in) throws IOException {
		final Lights<Light> l = new Lights<>();
		final int n = in.readInt();
		in.readFloats(l.ambientGlobal, 0, 4);
		for (int i = 0; i < n; i++) {
			final Light light = new Light();
			light.read(in);
			l.addLight(light);
		}
		return l;
	}
}
