package com.ixledex.io.input;

import com.ixledex.awt.clipboard.AwtClipboard;

/**
 * The system clipboard, through AWT.
 */
public final class Clipboard
{
	private Clipboard()
	{}

	public static void set(final String value)
	{AwtClipboard.copy(value);}

	/** The clipboard content, or null. */
	public static Object get()
	{return AwtClipboard.paste();}
}
