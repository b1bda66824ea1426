package com.ixledex.math;

/**
 * Mutable int rectangle: x, y is the lower corner, width and height the extent. A point is inside
 * from x up to, but not including, x + width (the same for y).
 */
public class Area {

	public int x, y, width, height;

	public Area() {
	}

	public Area(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	/**
	 * The float size is truncated.
	 */
	public Area(int x, int y, float width, float height) {
		set(x, y, (int) width, (int) height);
	}

	public Area set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		return this;
	}

	public Area set(Area area) {
		return set(area.x, area.y, area.width, area.height);
	}

	public Area setLocation(int x, int y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Area setSize(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}

	/**
	 * Sets the area spanned by x0..x1 and y0..y1, in either order.
	 */
	public Area setPoints(int x0, int x1, int y0, int y1) {
		return set(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
	}

	public int getX2() {
		return this.x + this.width;
	}

	public int getY2() {
		return this.y + this.height;
	}

	public boolean isIn(int px, int py) {
		return px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + this.height;
	}

	/**
	 * True when this area lies entirely inside the other one.
	 */
	public boolean isIncludedIn(Area other) {
		return this.x >= other.x && this.y >= other.y && this.x + this.width <= other.x + other.width
				&& this.y + this.height <= other.y + other.height;
	}

	/**
	 * True when the two areas overlap by at least one pixel. Neither is changed.
	 */
	public boolean intersectWith(Area other) {
		return this.x < other.x + other.width && other.x < this.x + this.width
				&& this.y < other.y + other.height && other.y < this.y + this.height;
	}

	/**
	 * Shrinks this area to its overlap with the other one. Without overlap the size becomes 0 and
	 * false is returned.
	 */
	public boolean intersection(Area other) {
		int x0 = Math.max(this.x, other.x);
		int y0 = Math.max(this.y, other.y);
		int x1 = Math.min(this.x + this.width, other.x + other.width);
		int y1 = Math.min(this.y + this.height, other.y + other.height);
		set(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
		return this.width > 0 && this.height > 0;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Area))
			return false;
		Area a = (Area) o;
		return a.x == this.x && a.y == this.y && a.width == this.width && a.height == this.height;
	}

	@Override
	public int hashCode() {
		return ((this.x * 31 + this.y) * 31 + this.width) * 31 + this.height;
	}

	@Override
	public String toString() {
		return "Area(" + this.x + ", " + this.y + ", " + this.width + ", " + this.height + ")";
	}
}
