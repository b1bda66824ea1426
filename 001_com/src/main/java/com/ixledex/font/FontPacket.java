package com.ixledex.font;

import com.ixledex.math.Area;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;

/**
 * Structure class to hold all the font data
 */
public final class FontPacket {

	/**
	 * The text that should be rendered
	 */
	protected String text;

	/**
	 * Where should the text be anchored
	 */
	protected Anchor anchor;

	/**
	 * Text alignment
	 */
	protected TextAlign textAlign;

	/**
	 * Position of the anchor
	 */
	protected Vec3 pos;

	/**
	 * Specific color for this text packet
	 */
	protected float[] color;

	/**
	 * Specific font size for this text packet
	 */
	protected int fontSize;

	/**
	 * Draw this text with a fixed font size regardless of the given pos z coord.
	 */
	protected boolean fixedLine;

	/**
	 * Clip area for this text packet
	 */
	protected Area clipArea;

	// Internal runtime data

	/**
	 * Lines of a multiline text
	 */
	protected final Array<String> lines_ = new Array<String>();

	/**
	 * Internal x cursor
	 */
	protected int cursorX_;

	/**
	 * Internal y cursor
	 */
	protected int cursorY_;

	/**
	 * Internal number of characters
	 */
	protected int numChars_;

	/**
	 * Z coordinate for this string
	 */
	protected float cursorZ_;

	/**
	 * Internal scale factor
	 */
	protected float scale_;

	/**
	 * Initializes a font packet for rendering. 
	 */
	public FontPacket() {
		// Delegates with all nulls, so set() leaves fontSize at -1 and every reference null, the
		// same defaults reset() restores.
		this(null, null, null, null);
	}
	
	/**
	 * Initializes a font packet for rendering. 
	 * @param text The text that should be rendered.
	 * @param anchor Where should the text be anchored?
	 * @param textAlign Text alignment.
	 * @param pos Position of the anchor.
	 */
	public FontPacket(String text, Anchor anchor, TextAlign textAlign, Vec3 pos) {
		set(text, anchor, textAlign, pos, null, -1, null, false);
	}

	/**
	 * Change all attributes.
	 * @param text The text that should be rendered.
	 * @param anchor Where should the text be anchored.
	 * @param textAlign Text alignment.
	 * @param pos Position of the anchor.
	 * @param clipArea The clipping area, or null for none. 
	 * @param fontSize Specific font size for this text packet.
	 * @param color Specific color for this text packet.
	 * @param fixedLine Draw this text with a fixed font size regardless of the given pos-z coordinate.
	 */
	public final void set(String text, Anchor anchor, TextAlign textAlign, Vec3 pos,
	                Area clipArea, int fontSize, float[] color, boolean fixedLine) {
		// Only the public attributes are assigned; lines_, the cursor fields, numChars_ and scale_
		// keep their current values.
		this.text = text;
		this.anchor = anchor;
		this.textAlign = textAlign;
		this.pos = pos;
		this.clipArea = clipArea;
		this.fontSize = fontSize;
		this.color = color;
		this.fixedLine = fixedLine;
	}

	/**
	 * Change all attributes
	 * @param other The FontPacket instance with the settings that should be copied.
	 */
	protected final void set(FontPacket other) {
		// References are copied, not contents: pos, color and clipArea end up shared with other,
		// so changing that Vec3 or color array affects both packets.
		text = other.text;
		anchor = other.anchor;
		textAlign = other.textAlign;
		pos = other.pos;
		color = other.color;
		fontSize = other.fontSize;
		fixedLine = other.fixedLine;
		clipArea = other.clipArea;
		// Discards lines derived from the previous text; cursor, numChars_ and scale_ are left as
		// they were.
		lines_.clear();
	}

	/**
	 * Reset FontPacket instance to its default attributes.
	 */
	protected final void reset() {
		text = null;
		anchor = null;
		textAlign = null;
		pos = null;
		color = null;
		// -1 matches the fontSize default the constructors pass to set().
		fontSize = -1;
		fixedLine = false;
		clipArea = null;
		lines_.clear();
	}

	public final String getText() {
		return text;
	}

	public final Anchor getAnchor() {
		return anchor;
	}

	public final TextAlign getTextAlign() {
		return textAlign;
	}

	public final Vec3 getPos() {
		return pos;
	}

	public final float[] getColor() {
		return color;
	}

	public final int getFontSize() {
		return fontSize;
	}

	public final boolean isFixedLine() {
		return fixedLine;
	}

	public final Area getClipArea() {
		return clipArea;
	}
	
}
