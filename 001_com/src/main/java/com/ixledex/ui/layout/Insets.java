package com.ixledex.ui.layout;

/**
 * Space around the content of a widget, or the borders of a scale9 sprite, in pixels.
 */
public class Insets
{
    public int top;
    public int left;
    public int bottom;
    public int right;

    public Insets()
    {
    }

    public Insets(final int top, final int left, final int bottom, final int right)
    {
        set(top, left, bottom, right);
    }

    public final Insets set(final int top, final int left, final int bottom, final int right)
    {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        return this;
    }

    /** Whether any side is not zero. */
    public final boolean hasBorder()
    {
        return top != 0 || left != 0 || bottom != 0 || right != 0;
    }

    @Override
    public String toString()
    {
        return "Insets[top=" + top + ", left=" + left + ", bottom=" + bottom + ", right=" + right + "]";
    }
}
