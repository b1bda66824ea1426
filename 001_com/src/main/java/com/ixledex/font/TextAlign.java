package com.ixledex.font;

/**
 * Vertical placement of text lines relative to their anchor point.
 */
public enum TextAlign {
    /**
     * The text sits on its baseline: descenders do not move it up. For a bottom anchor the
     * baseline is on the anchor point, for a centred anchor half the descent is taken off, and for
     * a top anchor the box is not moved.
     */
    OnLine;

    /** Returns the vertical offset to add to the anchored position of a text of the given size. */
    public float getOffset(final Anchor anchor, final TextSize size) {
        if (anchor.isTopAlign()) {
            return 0f;
        }
        if (anchor.isBotAlign()) {
            return -size.getTextBottomToBase();
        }
        return -size.getTextBottomToBase() / 2f;
    }
}
