/*
 * Static helpers that copy objects to the system clipboard and read them back, with the clipboard
 * fetched once from the default toolkit and then cached. Files and paths are wrapped as file
 * transfers and any other object as an object transfer, and reads return null instead of throwing.
 */
package com.ixledex.awt.clipboard;

import app.engine.FileTransferable;
import app.engine.ObjectTransferable;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Path;
import java.rmi.Remote;
import java.util.List;

public class AwtClipboard
{
	private static Clipboard systemClipboard;
	
	private static Clipboard getClipboard()
	{
		return systemClipboard == null ? systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard() : systemClipboard;
	}
	
	public static void copy(Object object)
	{
		Transferable transferable;
		if (object instanceof File)
		{
			transferable = new FileTransferable((File)object);
		}
		else if (object instanceof Path)
		{
			transferable = new FileTransferable(((Path)object).toFile());
		}
		else
		{
			transferable = new ObjectTransferable(object);
		}
		// The callback run when clipboard ownership is lost does nothing.
		getClipboard().setContents(transferable, (clipboard, contents) ->
		{	
		});
	}
	
	public static Object paste()
	{
		Clipboard clipboard = getClipboard();
		
		try
		{
			// Tries the Object flavor, then the Remote flavor, then plain text; the first that
			// succeeds is returned, and null if all three fail.
			return clipboard.getData(new DataFlavor(Object.class, null));
		}
		catch (Exception exc1)
		{
			try
			{
				return clipboard.getData(new DataFlavor(Remote.class, null));
			}
			catch (Exception exc2)
			{
				try
				{
					return clipboard.getData(DataFlavor.stringFlavor);
				}
				catch (Exception exc3)
				{
					return null;
				}
			}
		}
	}
	
	public static <T> T paste(Class<T> type)
	{
		try
		{
			Clipboard clipboard = getClipboard();
			if (type == File.class || type == Path.class)
			{
				@SuppressWarnings("unchecked") List<File> files;
				// Files and paths are read from the file list flavor and only the first entry is
				// returned; an empty list throws inside the try and yields null.
				if ((files = (List<File>)clipboard.getData(DataFlavor.javaFileListFlavor)) != null)
				{
					if (type == File.class)
					{	
						return (T)files.get(0);
					}
					else if (type == Path.class)
					{
						return (T)files.get(0).toPath();
					}
				}
				
				return null;
			}
			
			// Any other type is read through a flavor built from the requested class.
			return (T)clipboard.getData(new DataFlavor(type, null));
		}
		catch (Exception exc)
		{
			return null;
		}
	}
}
