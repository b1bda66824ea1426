package com.ixledex.math;

/**
 * RGBA color stored as unsigned bytes. Packed ints hold red in the lowest byte, as in
 * {@link Color4}.
 */
public final class Color4b implements Cloneable {

	/**
	 * Shared instances. Never pass one as the target of a mutating method; clone it first.
	 */
	public static final Color4b
			WHITE = new Color4b().set(1, 1, 1, 1),
			RED = new Color4b().set(1, 0, 0, 1),
			GREEN = new Color4b().set(0, 1, 0, 1),
			BLUE = new Color4b().set(0, 0, 1, 1),
			YELLOW = new Color4b().set(1, 1, 0, 1);

	public byte r, g, b, a;

	public Color4b() {
	}

	/**
	 * Channels in [0, 1], converted with {@link Color4#floatToByte(float)}.
	 */
	public final Color4b set(float r, float g, float b, float a) {
		this.r = Color4.floatToByte(r);
		this.g = Color4.floatToByte(g);
		this.b = Color4.floatToByte(b);
		this.a = Color4.floatToByte(a);
		return this;
	}

	public final Color4b set(Color4 c) {
		return set(c.r, c.g, c.b, c.a);
	}

	public final Color4b set(int rgba) {
		this.r = Color4.intToByte(rgba, 0);
		this.g = Color4.intToByte(rgba, 1);
		this.b = Color4.intToByte(rgba, 2);
		this.a = Color4.intToByte(rgba, 3);
		return this;
	}

	public final Color4b setA(byte a) {
		this.a = a;
		return this;
	}

	/**
	 * Writes r, g, b, a into the first four elements.
	 */
	public final byte[] get(byte[] dst) {
		dst[0] = this.r;
		dst[1] = this.g;
		dst[2] = this.b;
		dst[3] = this.a;
		return dst;
	}

	public final Color4 get(Color4 dst) {
		return dst.set(Color4.byteToFloat(this.r), Color4.byteToFloat(this.g), Color4.byteToFloat(this.b),
				Color4.byteToFloat(this.a));
	}

	@Override
	public final Color4b clone() {
		Color4b c = new Color4b();
		c.r = this.r;
		c.g = this.g;
		c.b = this.b;
		c.a = this.a;
		return c;
	}

	@Override
	public final boolean equals(Object o) {
		if (!(o instanceof Color4b))
			return false;
		Color4b c = (Color4b) o;
		return c.r == this.r && c.g == this.g && c.b == this.b && c.a == this.a;
	}

	@Override
	public final int hashCode() {
		return (this.r & 0xFF) | (this.g & 0xFF) << 8 | (this.b & 0xFF) << 16 | (this.a & 0xFF) << 24;
	}
}
