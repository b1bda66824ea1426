package com.ixledex.io.event;

/**
 * The state of the source changed.
 */
public class ChangeEvent
{
	private final Object source;

	public ChangeEvent(final Object source)
	{this.source=source;}

	public Object getSource()
	{return this.source;}
}
