/*
 * Holds one measured text size: integer width and height plus four float distances from the
 * baseline, two for the text and two for the font. The set method overwrites all six fields and
 * returns this, so the same instance can be refilled and returned again. Equality and hashing use
 * all six fields.
 */
package com.ixledex.font;

public final class TextSize {

	private int width;
	private int height;
	private float textBottomToBase, textTopToBase;
	private float fontBottomToBase, fontTopToBase;

	/**
	 * Returns the same instance, so a filled object can be returned or chained straight from this
	 * call.
	 */
	public final TextSize set(int width, int height, float textBottomToBase, float textTopToBase, float fontBottomToBase, float fontTopToBase) {
		this.width = width;
		this.height = height;
		this.textBottomToBase = textBottomToBase;
		this.textTopToBase = textTopToBase;
		this.fontBottomToBase = fontBottomToBase;
		this.fontTopToBase = fontTopToBase;
		return this;
	}

	@Override
	public final boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;
		TextSize textSize = (TextSize) object;
		return width == textSize.width && height == textSize.height &&
				textBottomToBase == textSize.textBottomToBase &&
				textTopToBase == textSize.textTopToBase &&
				fontBottomToBase == textSize.fontBottomToBase &&
				fontTopToBase == textSize.fontTopToBase;
	}

	@Override
	public final int hashCode() {
		// Accumulates in a long, so the 31-step products overflow 64 bits instead of 32; for
		// example width 2 and height 3 give 31*1+2 = 33, then 31*33+3 = 1026.
		long hash = 1;

		hash = 31 * hash + width;
		hash = 31 * hash + height;

		hash = 31 * hash + Float.hashCode(textBottomToBase);
		hash = 31 * hash + Float.hashCode(textTopToBase);
		hash = 31 * hash + Float.hashCode(fontBottomToBase);
		hash = 31 * hash + Float.hashCode(fontTopToBase);

		// Folds the upper 32 bits into the lower with xor; the >> shift is arithmetic, so a
		// negative long also carries its sign bits into the fold.
		return (int) (hash ^ (hash >> 32));
	}

	public final int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}
	
	public final float getTextBottomToBase() {
		return textBottomToBase;
	}
	
	public final float getTextTopToBase() {
		return textTopToBase;
	}

	public final float getFontBottomToBase() {
		return fontBottomToBase;
	}
	
	public final float getFontTopToBase() {
		return fontTopToBase;
	}
	
}
