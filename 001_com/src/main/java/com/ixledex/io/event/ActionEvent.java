package com.ixledex.io.event;

/**
 * A widget action, such as a button press; id 1001 as AWT's ACTION_PERFORMED.
 */
public class ActionEvent extends InputEvent
{
	public static final int ACTION_PERFORMED=1001;

	private final String command;

	public ActionEvent(final Object source, final int id, final long when, final String command, final int modifiers)
	{
		super(source,id,when,modifiers);
		this.command=command;
	}

	public final String getCommand()
	{return this.command;}
}
