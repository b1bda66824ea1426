/*
 * Per-thread scratch storage for building batches. It offers public math objects to reuse as
 * temporaries, and helpers that write a position, texture coordinate, normal or color into a small
 * fixed array and return that same array. Because each helper overwrites its one buffer, the
 * result must be used before the same helper is called again on that thread.
 */
package com.ixledex.renderer;

import com.ixledex.math.Color4;
import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;

public final class BatchUtil {
	/**
	 * ThreadLocal gives each thread its own buffers, so concurrent builders never overwrite each
	 * other's values.
	 */
	private final static ThreadLocal<BatchUtil> threadInstance = ThreadLocal.withInitial(BatchUtil::new);

	// ---------------------------------------------------

	public final Vec4 v4;
	public final Mat4x4 m;
	public final int[] face;
	public final Vec3 pos;
	public final Vec3 pos2;
	public final Vec3 nrm;
	public final Vec2 uv;

	// ---------------------------------------------------

	private final float[] posBuf;
	private final float[] uvBuf;
	private final float[] uvBuf3;
	private final float[] normalBuf;
	private final byte[] colorBuf;

	// ---------------------------------------------------

	private BatchUtil() {
		v4 = new Vec4();
		m = new Mat4x4();
		face = new int[3];
		pos = new Vec3();
		pos2 = new Vec3();
		nrm = new Vec3();
		uv = new Vec2();
		posBuf = new float[3];
		uvBuf = new float[2];
		uvBuf3 = new float[3];
		normalBuf = new float[3];
		colorBuf = new byte[4];
	}

	public static BatchUtil get() {
		return threadInstance.get();
	}

	public final float[] pos(float x, float y, float z) {
		posBuf[0] = x;
		posBuf[1] = y;
		posBuf[2] = z;
		return posBuf;
	}

	public final float[] pos(com.ixledex.math.Vec3 vec) {
		posBuf[0] = vec.x;
		posBuf[1] = vec.y;
		posBuf[2] = vec.z;
		return posBuf;
	}

	public final float[] uv(float u, float v) {
		uvBuf[0] = u;
		uvBuf[1] = v;
		return uvBuf;
	}

	/**
	 * The three-component variant has its own buffer, so it doesn't clobber a two-component result
	 * still in use.
	 */
	public final float[] uv(float u, float v, float id) {
		uvBuf3[0] = u;
		uvBuf3[1] = v;
		uvBuf3[2] = id;
		return uvBuf3;
	}

	public final float[] n(float x, float y, float z) {
		normalBuf[0] = x;
		normalBuf[1] = y;
		normalBuf[2] = z;
		return normalBuf;
	}

	public final float[] n(Vec3 normal) {
		normalBuf[0] = normal.x;
		normalBuf[1] = normal.y;
		normalBuf[2] = normal.z;
		return normalBuf;
	}

	public final byte[] c(Color4 color) {
		return c(color.r, color.g, color.b, color.a);
	}

	public final byte[] c(float r, float g, float b) {
		return c(r, g, b, 1f);
	}

	/**
	 * Float channels are converted to bytes through Color4.floatToByte, in r, g, b, a order.
	 */
	public final byte[] c(float r, float g, float b, float a) {
		Color4.floatToByte(colorBuf, r, g, b, a);
		return colorBuf;
	}

	public final byte[] c(Color4b color) {
		color.get(colorBuf);
		return colorBuf;
	}
	
	/**
	 * Splits a packed int into four bytes with Color4.intToByte, taking positions 0 to 3 in buffer
	 * order.
	 */
	public final byte[] c(int rgba) {
		colorBuf[0] = Color4.intToByte(rgba, 0);
		colorBuf[1] = Color4.intToByte(rgba, 1);
		colorBuf[2] = Color4.intToByte(rgba, 2);
		colorBuf[3] = Color4.intToByte(rgba, 3);
		return colorBuf;
	}
}
