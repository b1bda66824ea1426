/*
 * A Slider whose constructor sets the inherited scroll flag and whose visible-portion accessors
 * are final pass-throughs to Slider.
 */
package com.ixledex.ui.widget;

/**
 * Standard ScrollBar element.
 *
 */
public class ScrollBar extends Slider
{
	/**
	 * Constructor
	 */
	public ScrollBar()
	{
		scroll = true;
	}
	
	@Override
	public final void setVisiblePortion(int size)
	{
		super.setVisiblePortion(size);
	}
	
	@Override
	public final int getVisiblePortion()
	{
		return super.getVisiblePortion();
	}
}
