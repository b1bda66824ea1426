package com.ixledex.ui.layout;

import com.ixledex.font.Anchor;

/**
 * Placement of a widget in a grid layout: its cell, its span, how extra space is shared (weights),
 * whether it fills its cell and where it sits in it.
 */
public class Constraint
{
    public int gridX;
    public int gridY;
    public short gridWidth = 1;
    public short gridHeight = 1;
    public float weightX;
    public float weightY;
    public boolean fillWidth;
    public boolean fillHeight;
    public Anchor anchor = Anchor.Center;

    public Constraint()
    {
    }

    public final void setFill(final boolean fillWidth, final boolean fillHeight)
    {
        this.fillWidth = fillWidth;
        this.fillHeight = fillHeight;
    }

    public final void setWeight(final float weightX, final float weightY)
    {
        this.weightX = weightX;
        this.weightY = weightY;
    }
}
