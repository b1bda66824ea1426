/*
 * Extends the mouse event with the wheel's scroll type, scroll amount and signed rotation.
 */
package com.ixledex.io.event;

import com.ixledex.scene.IComponent;

/**
 * Mouse wheel rotation: negative when rotated up or away, as in AWT.
 */
public class MouseWheelEvent extends MouseEvent
{
	/**
	 * Values of scrollType: scroll by units or by blocks.
	 */
	public static final int WHEEL_UNIT_SCROLL=0;
	public static final int WHEEL_BLOCK_SCROLL=1;

	private final int scrollType;
	private final int scrollAmount;
	/**
	 * Negative for rotation up or away from the user, positive toward the user.
	 */
	private final int wheelRotation;

	/**
	 * Hands the mouse fields to MouseEvent and keeps the three wheel values unchecked.
	 */
	public MouseWheelEvent(final IComponent source, final int id, final long when, final int modifiers, final int x, final int y, final int clickCount, final int button, final int scrollType, final int scrollAmount, final int wheelRotation)
	{
		super(source,id,when,modifiers,x,y,clickCount,button);
		this.scrollType=scrollType;
		this.scrollAmount=scrollAmount;
		this.wheelRotation=wheelRotation;
	}

	public int getScrollType()
	{return this.scrollType;}

	public int getScrollAmount()
	{return this.scrollAmount;}

	public int getWheelRotation()
	{return this.wheelRotation;}
}
