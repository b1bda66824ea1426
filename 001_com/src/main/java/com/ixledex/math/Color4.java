package com.ixledex.math;

/**
 * RGBA float color, channels nominally in [0, 1]. Packed ints hold red in the lowest byte, then
 * green, blue and alpha.
 */
public final class Color4 implements Cloneable {

	/**
	 * Shared instances. Never pass one as the target of a mutating method; clone it first.
	 */
	public static final Color4
			BLACK = new Color4(0, 0, 0, 1),
			WHITE = new Color4(1, 1, 1, 1),
			RED = new Color4(1, 0, 0, 1),
			GREEN = new Color4(0, 1, 0, 1),
			BLUE = new Color4(0, 0, 1, 1),
			CYAN = new Color4(0, 1, 1, 1),
			MAGENTA = new Color4(1, 0, 1, 1),
			YELLOW = new Color4(1, 1, 0, 1),
			GREY = new Color4(0.5f, 0.5f, 0.5f, 1),
			LIGHT_GREY = new Color4(0.75f, 0.75f, 0.75f, 1),
			DARK_GREY = new Color4(0.25f, 0.25f, 0.25f, 1),
			TRANSPARENT = new Color4(0, 0, 0, 0);

	public float r, g, b, a;

	public Color4() {
	}

	public Color4(float r, float g, float b, float a) {
		set(r, g, b, a);
	}

	public final Color4 set(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		return this;
	}

	public final Color4 set(Color4 c) {
		return set(c.r, c.g, c.b, c.a);
	}

	public final Color4 set(Color3 c, float a) {
		return set(c.r, c.g, c.b, a);
	}

	/**
	 * Reads the first four elements.
	 */
	public final Color4 set(float[] c) {
		return set(c[0], c[1], c[2], c[3]);
	}

	/**
	 * Reads the first four elements as unsigned bytes.
	 */
	public final Color4 set(byte[] c) {
		return set(byteToFloat(c[0]), byteToFloat(c[1]), byteToFloat(c[2]), byteToFloat(c[3]));
	}

	/**
	 * Unsigned byte 0..255 to 0..1.
	 */
	public static float byteToFloat(byte v) {
		return (v & 0xFF) / 255f;
	}

	/**
	 * 0..1 to the nearest unsigned byte; values outside are clamped.
	 */
	public static byte floatToByte(float v) {
		return (byte) Math.round(MathFunc.clamp(v, 0f, 1f) * 255f);
	}

	/**
	 * Writes the four channels as bytes into the first four elements of dst.
	 */
	public static byte[] floatToByte(byte[] dst, float r, float g, float b, float a) {
		dst[0] = floatToByte(r);
		dst[1] = floatToByte(g);
		dst[2] = floatToByte(b);
		dst[3] = floatToByte(a);
		return dst;
	}

	/**
	 * Packs the channels, red in the lowest byte.
	 */
	public static int floatToInt(float r, float g, float b, float a) {
		return (floatToByte(r) & 0xFF) | (floatToByte(g) & 0xFF) << 8 | (floatToByte(b) & 0xFF) << 16
				| (floatToByte(a) & 0xFF) << 24;
	}

	/**
	 * Byte i of a packed color: 0 red, 1 green, 2 blue, 3 alpha.
	 */
	public static byte intToByte(int rgba, int i) {
		return (byte) (rgba >>> (i << 3));
	}

	@Override
	public final Color4 clone() {
		return new Color4(this.r, this.g, this.b, this.a);
	}

	@Override
	public final boolean equals(Object o) {
		if (!(o instanceof Color4))
			return false;
		Color4 c = (Color4) o;
		return c.r == this.r && c.g == this.g && c.b == this.b && c.a == this.a;
	}

	@Override
	public final int hashCode() {
		int h = Float.floatToIntBits(this.r + 0.0f);
		h = 31 * h + Float.floatToIntBits(this.g + 0.0f);
		h = 31 * h + Float.floatToIntBits(this.b + 0.0f);
		return 31 * h + Float.floatToIntBits(this.a + 0.0f);
	}

	@Override
	public final String toString() {
		return "Color4(" + this.r + ", " + this.g + ", " + this.b + ", " + this.a + ")";
	}
}
