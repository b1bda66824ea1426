/*
 * Immutable input event carrying a source, an id, a time and a modifiers bitmask, with one query
 * per modifier key.
 */
package com.ixledex.io.event;

public class InputEvent
{
	/**
	 * Each mask is one bit, so several can be or-ed into one modifiers value and tested
	 * independently.
	 */
	public static final int SHIFT_DOWN_MASK=1<<6;
	public static final int CTRL_DOWN_MASK=1<<7;
	public static final int META_DOWN_MASK=1<<8;
	public static final int ALT_DOWN_MASK=1<<9;
	public static final int BUTTON1_DOWN_MASK=1<<10;
	public static final int BUTTON2_DOWN_MASK=1<<11;
	public static final int BUTTON3_DOWN_MASK=1<<12;

	private final Object source;
	private final int type;
	private final long timestamp;
	private final int modifiers;

	public InputEvent(final Object source, final int id, final long when, int modifiers)
	{
		//Bit 13 is not kept in the modifiers
		if((modifiers&(1<<13))!=0)
		{
			// Example: (1<<13)|(1<<7) is stored as 1<<7, leaving only ctrl.
			modifiers&=~(1<<13);
		}
		this.source=source;
		this.type=id;
		this.timestamp=when;
		this.modifiers=modifiers;
	}

	public final int getID()
	{return this.type;}

	public final boolean isControlDown()
	{
		if((this.modifiers&CTRL_DOWN_MASK)!=0)
		{return true;}
		return false;
	}

	public final boolean isAltDown()
	{
		if((this.modifiers&ALT_DOWN_MASK)!=0)
		{return true;}
		return false;
	}

	public final boolean isShiftDown()
	{
		if((this.modifiers&SHIFT_DOWN_MASK)!=0)
		{return true;}
		return false;
	}

	public final boolean isMetaDown()
	{
		if((this.modifiers&META_DOWN_MASK)!=0)
		{return true;}
		return false;
	}

	public Object getSource()
	{return this.source;}

	public long getWhen()
	{return this.timestamp;}

	public int getModifiersEx()
	{return this.modifiers;}
}
