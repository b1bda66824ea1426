/*
 * An input event holding the list of files dropped on the window.
 */
package com.ixledex.io.event;

import java.io.File;
import java.util.List;

/**
 * Files dropped on the window.
 */
public class FileDropEvent extends InputEvent
{
	public static final int FILE_DROP=1100;

	private final List<File> files;

	public FileDropEvent(final List<File> files)
	{
		// No source and no modifiers; the time is taken at creation.
		super(null,FILE_DROP,System.currentTimeMillis(),0);
		this.files=files;
	}

	public final List<File> getFiles()
	{return this.files;}
}
