package com.ixledex.io.event;

/**
 * Focus gained or lost; ids as in AWT.
 */
public class FocusEvent extends InputEvent
{
	public static final int FOCUS_GAINED=1004;
	public static final int FOCUS_LOST=1005;

	public FocusEvent(final Object source, final int id)
	{super(source,id,System.currentTimeMillis(),0);}

	public final boolean isFocusGained()
	{return this.getID()==FOCUS_GAINED;}
}
