/*
 * Stream names a resource by a path string and opens it lazily. open() first asks the registered
 * callbacks, in order, whether they can supply or redirect the stream. It then tries each
 * compatible protocol from Protocols, asks the callbacks again with NotFound, and finally tells
 * every callback whether the open succeeded or failed. The open InputStream and its size, time
 * stamp, name and position stay on the instance until close(), which also closes any redirected
 * stream and reports Closed or CloseFailed. The copy and exists helpers open the stream only if it
 * was closed, and close only what they opened.
 */
package com.ixledex.io;

import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class Stream
{
	public final static String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * Default used by the open() overloads that take no tracking flag; when true, the opened
	 * stream is wrapped so that consumed bytes advance position.
	 */
	private static boolean trackStreamPosition = false;

	public static final boolean isTrackStreamPosition() { return trackStreamPosition; }

	public static final void setTrackStreamPosition(boolean trackStreamPosition) { Stream.trackStreamPosition = trackStreamPosition; }

	/**
	 * Static: the constructor adds it to each Stream built afterwards, so instances created before
	 * it is set never get it.
	 */
	private static IStreamCallback cacheStreamCallback = null;

	public static final void setCacheStreamCallback(IStreamCallback cacheStreamCallback) { Stream.cacheStreamCallback = cacheStreamCallback; }

	/**
	 * Returns the stream path.
	 * The path is a relative path to a protocol, like "host://path";
	 */
	private final String path;

	/**
	 * Returns the current input stream, it may be null if the stream is not open.
	 */
	private InputStream stream;

	/**
	 * -1 (or null for name) means unknown or not open; open() fills these fields and close()
	 * resets them.
	 */
	private long size;
	private long timeStamp;
	private String name;
	/**
	 * Volatile because the wrapper built in open() updates it on every read, and other threads may
	 * read it through getInputStreamPosition.
	 */
	private volatile long position;

	/**
	 * Consulted in insertion order by open() and close().
	 */
	private final Array<IStreamCallback> callbacks;
	/**
	 * The Stream that actually supplied or redirected the data during the last open(); null when
	 * this instance supplied it itself or the open failed.
	 */
	private Stream realStream;

	public Stream(final InputStream stream, final String path)
	{
		this.stream = stream;
		// When a stream is passed in, open() returns it at once without filling these fields, so
		// the getters report -1 and null for it.
		this.size = this.position = this.timeStamp = -1;
		this.name = null;
		this.path = path;

		callbacks = new Array<>();

		if (cacheStreamCallback != null)
			addStreamCallback(cacheStreamCallback);
	}

	public Stream(final String path)
	{
		this((InputStream)null, path);
	}

	public Stream(final String location, String name)
	{
		// Example: location "a/b" and name "/c.txt" give "a/b/" + "c.txt" = "a/b/c.txt".
		this(appendsSeparator(location) + removeFirstSeparator(name));
	}

	@Override
	public final Stream clone()
	{
		final Stream stream;

		// The clone starts closed with the same path; the open stream and its metadata are not
		// carried over.
		stream = new Stream(path);
		stream.callbacks.set(callbacks);

		return stream;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		final Stream stream = (Stream)obj;
		// Identity is the path alone, so two instances with the same path are equal whether or not
		// either is open.
		return path.equals(stream.path);
	}

	@Override
	public final String toString() { return "stream:" + path; }

	@Override
	public final int hashCode() { return path.hashCode(); }

	public final void addStreamCallback(IStreamCallback callback)
	{
		callbacks.add(callback);
	}

	public final void removeStreamCallback(IStreamCallback callback)
	{
		callbacks.remove(callback);
	}

	public final void removeCacheStreamCallback()
	{
		if (cacheStreamCallback != null)
			callbacks.remove(cacheStreamCallback);
	}

	public final Stream getRealStream()
	{
		return realStream;
	}

	public final InputStream open() throws IOException { return open(false); }

	public final InputStream open(final boolean silent) throws IOException { return open(silent, trackStreamPosition); }

	public final InputStream open(final boolean silent, final boolean trackInputStreamPosition) throws IOException
	{
		// An already open stream, including one passed to the constructor, is returned as is,
		// without consulting callbacks or refreshing metadata.
		if (stream != null) return stream;
		InputStream inputStream, realInputStream;
		IOException firstException;

		realInputStream = inputStream = null;
		size = -1;
		position = -1;
		timeStamp = -1;
		name = null;
		// Starts as this so the loop can tell whether a callback redirected to another Stream.
		realStream = this;
		firstException = null;

		lookupStream:
		{
			for (final IStreamCallback callback: callbacks)
			{
				// A callback returns this to pass, a Stream holding an open stream to supply the
				// data, or another Stream to redirect the path lookup; the loop stops at the first
				// supply or redirect.
				realStream = callback.open(IStreamCallback.StreamOpenState.Opening, this);
				if (realStream == null)
					throw new RuntimeException("A non null value is expected by IStreamCallback.open");

				if (realStream.stream != null)
				{
					realInputStream = realStream.stream;
					size = realStream.size;
					timeStamp = realStream.timeStamp;
					position = realStream.position;
					inputStream = realInputStream;
					name = realStream.name;
				}

				if (inputStream != null || realStream != this) break;
			}
			String updatedPath;

			// After a redirect, the protocols are searched with the redirected path, but the
			// results are stored on this instance.
			updatedPath = realStream.getPath();

			if (inputStream == null && updatedPath != null)
			{
				InputStream newStream;

				// The first compatible protocol that yields a non-null stream wins. A protocol
				// returning null lets the next one try, and only the first IOException is kept.
				mainLoop: for (final Protocols.Protocol protocol : Protocols.get().protocols)
				{
					if (protocol.isCompatible(updatedPath))
					{
						try
						{
							final Protocols.ProtocolStream ps;
							ps = protocol.openStream(updatedPath, silent);
							newStream = ps.is;
							inputStream = newStream;
							size = ps.size;
							name = ps.name;
							timeStamp = ps.timeStamp;
							if (newStream != null)
								break mainLoop;
						}
						catch (final IOException e)
						{
							if (firstException == null)
								firstException = e;
						}
					}
				}
			}

			if (inputStream == null)
			{
				// Second chance: each callback may now offer a substitute Stream. Returning this
				// or the current realStream skips that callback; any other Stream is opened
				// recursively and its metadata is copied. A success clears earlier exceptions.
				tryWithStreamCallback: for (final IStreamCallback callback : callbacks)
				{
					final Stream newStream;

					newStream = callback.open(IStreamCallback.StreamOpenState.NotFound, this);
					if (newStream == null)
						throw new RuntimeException("A non null value is expected by IStreamCallback.open");

					if (newStream == realStream || newStream == this)
						continue;

					realStream = newStream;
					try
					{
						inputStream = realStream.open(silent);
						size = realStream.getInputStreamSize();
						position = realStream.getInputStreamPosition();
						name = realStream.getInputStreamName();
						timeStamp = realStream.getInputStreamTimeStamp();
						firstException = null;
					}
					catch (final IOException e)
					{
						if (firstException == null)
							firstException = e;
					}

					if (inputStream != null)
						break tryWithStreamCallback;
				}
			}

			// Set before any wrapping so a failed open leaves the field null.
			this.stream = inputStream;

			if (inputStream != null)
			{
				if (name == null)
					name = getName();

				if (trackInputStreamPosition)
				{
					// A position of -1 means the source reported none, so counting starts at 0. A
					// reported position is continued: a supplier at 100 plus 50 bytes read gives
					// 150.
					if (position < 0)
						position = 0;
					final InputStream copyStream;

					copyStream = inputStream;
					// Wraps the stream so that every consumed byte advances the position
					inputStream = new InputStream()
					{
						@Override
						public final int read() throws IOException
						{
							final int b;

							b = copyStream.read();
							if (b >= 0)
								position++;
							return b;
						}

						@Override
						public final int read(byte[] b) throws IOException
						{
							final int b2;

							b2 = copyStream.read(b);
							// Only positive counts advance position; -1 at end of data and 0 leave
							// it unchanged.
							if (b2 > 0)
								position += b2;
							return b2;
						}

						@Override
						public final int read(byte[] b, int off, int len) throws IOException
						{
							final int l2;

							l2 = copyStream.read(b, off, len);
							if (l2 > 0)
								position += l2;
							return l2;
						}

						@Override
						public final long skip(long n) throws IOException
						{
							final long n2;

							n2 = copyStream.skip(n);
							if (n2 > 0)
								position += n2;
							return n2;
						}

						@Override
						public final int available() throws IOException
						{
							return copyStream.available();
						}

						@Override
						public final void close() throws IOException
						{
							// Marks the position as no longer tracked once the wrapped stream is
							// closed.
							position = -1;
							copyStream.close();
						}

						@Override
						public final synchronized void reset() throws IOException
						{
							copyStream.reset();
						}

						@Override
						public final synchronized void mark(int readlimit)
						{
							copyStream.mark(readlimit);
						}

						@Override
						public final boolean markSupported()
						{
							return copyStream.markSupported();
						}
					};
					this.stream = inputStream;
				}
			}
			else {
				size = -1;
				position = -1;
				timeStamp = -1;
				name = null;
				realStream = null;
			}

			// Nulling this matters for close(): with realStream == this, close() would close and
			// null the stream through realStream and then skip the Closed notification.
			if (realStream == this)
				realStream = null;

			final IStreamCallback.StreamOpenState state;

			// Callbacks run after the fields are set, so on Opened they can use the getInputStream
			// getters; on OpenFailed the stream is null and those getters throw.
			state = (inputStream != null ? IStreamCallback.StreamOpenState.Opened : IStreamCallback.StreamOpenState.OpenFailed);

			for (final IStreamCallback callback : callbacks)
				callback.open(state, this);

			if (inputStream == null)
			{
				// The first recorded protocol or callback failure is preferred over a generic
				// FileNotFoundException carrying the path.
				if (firstException != null)
					throw firstException;
				throw new FileNotFoundException(path);
			}
		}
		return inputStream;
	}

	/**
	 * Returns the first non-null stream from the compatible protocols, in order. Unlike open(),
	 * the last IOException is kept; if no protocol is compatible, an IOException reporting the
	 * path as not supported is thrown.
	 */
	public final OutputStream openOut() throws IOException
	{
		final String fullPath;
		IOException firstException;

		firstException = null;

		fullPath = getPath();
		for (final Protocols.Protocol protocol: Protocols.get().protocols)
		{
			if (protocol.isCompatible(fullPath))
			{
				try
				{
					final OutputStream out;

					out = protocol.openOut(fullPath);
					if (out != null)
						return out;
				}
				catch (final IOException e)
				{
					firstException = e;
				}
			}
		}
		if (firstException != null)
			throw firstException;
		throw new IOException("Not supported: " + fullPath);
	}

	/**
	 * Uses the redirected path after a redirecting open. The first compatible protocol that does
	 * not throw decides the result, and all failures are reported with the first exception as
	 * cause.
	 */
	public final URL buildURL() throws IOException
	{
		String updatedPath;
		IOException firstException = null;

		if (realStream != null)
			updatedPath = realStream.getPath();
		else
			updatedPath = getPath();

		for (final Protocols.Protocol protocol: Protocols.get().protocols)
		{
			if (protocol.isCompatible(updatedPath))
			{
				try
				{
					return protocol.openURL(updatedPath, false);
				}
				catch (final IOException e)
				{
					if (firstException == null)
						firstException = e;
				}
			}
		}
		throw new IOException("Invalid protocol for URL", firstException);
	}

	/**
	 * Returns the size of the inputStream.
	 * @throws IllegalStateException if the stream was not open
	 */
	public final long getInputStreamSize()
	{
		// These getters are valid only while open; -1 means the source did not report the value.
		if (stream == null)
			throw new IllegalStateException();
		return size;
	}

	/**
	 * Returns the inputStream current position, or negative if it is not tracked.
	 * @throws IllegalStateException if the stream was not open
	 */
	public final long getInputStreamPosition()
	{
		if (stream == null)
			throw new IllegalStateException();
		return position;
	}

	/**
	 * Returns the stream name given by its source, or the default name from getName() when none was given.
	 * The function open() will set this value before calling the callbacks.
	 * @throws IllegalStateException if the stream was not open
	 */
	public final String getInputStreamName()
	{
		if (stream == null)
			throw new IllegalStateException();
		return name;
	}

	/**
	 * Returns the stream time stamp, or negative if the stream is not specifying a time stamp.
	 * The function open() will set this value before calling the callbacks.
	 * @throws IllegalStateException if the stream was not open
	 */
	public final long getInputStreamTimeStamp()
	{
		if (stream == null)
			throw new IllegalStateException();
		return timeStamp;
	}

	/**
	 * Returns the current input stream, it may be null if the stream is closed
	 */
	public final InputStream getStream()
	{
		return stream;
	}

	public final void close()
	{
		// The redirected source is closed first, ignoring its errors, and is left unopened so that
		// a later open() on it starts again.
		if (realStream != null && realStream.stream != null)
		{
			try
			{
				realStream.stream.close();
			}
			catch (IOException e)
			{

			}
			realStream.stream = null;
		}

		if (stream != null)
		{
			boolean flag;

			flag = false;
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				flag = true;
			}

			final IStreamCallback.StreamCloseState state;

			// A failing close still nulls the field below; callbacks only learn of the failure
			// through CloseFailed.
			state = (flag ? IStreamCallback.StreamCloseState.CloseFailed : IStreamCallback.StreamCloseState.Closed);

			for (final IStreamCallback callback: callbacks)
				callback.close(state, this);

			stream = null;
		}
		// The metadata is reset even if nothing was open.
		size = -1;
		position = -1;
		timeStamp = -1;
		name = null;
	}

	/**
	 * Opens silently and closes only a stream it opened itself, so an already open stream stays
	 * open. A failure still sends OpenFailed to the callbacks.
	 */
	public final boolean exists()
	{
		boolean opened;
		final boolean alreadyOpen = (stream != null);

		try
		{
			opened = open(true) != null;
		}
		catch (IOException e)
		{
			opened = false;
		}
		if (opened && !alreadyOpen)
			close();
		return opened;
	}

	/**
	 * If outFile is a directory, the copy goes into it under the source name; otherwise it goes
	 * into outFile's parent, under outFile's name only when changeName is set. Example: outFile
	 * "/tmp/x.bin" (not a directory), changeName false and path "a/b.txt" give "/tmp/b.txt".
	 */
	public final File copyTo(File outFile, boolean changeName) throws FileNotFoundException, IOException
	{
		final boolean isDir;
		File folder;

		isDir = outFile.isDirectory();
		folder = outFile;
		if (!isDir)
			folder = outFile.getParentFile();

		final boolean alreadyOpen;
		alreadyOpen = (stream != null);
		if (!alreadyOpen)
			open();

		final File file;
		final String fileName;

		if (changeName && !isDir)
			fileName = outFile.getName();
		else
		{
			// After a redirect, the supplier's file name is used rather than this path's.
			if (realStream != null && realStream.path != null)
				fileName = realStream.getName();
			else
				fileName = getName();
		}

		file = new File(folder, fileName);

		final OutputStream out;
		final long timeStamp;

		try
		{
			out = new FileOutputStream(file);
		}
		catch (final IOException e)
		{
			if (!alreadyOpen)
				close();
			throw e;
		}
		// Captured before close() in the finally block resets this.timeStamp to -1; the date is
		// applied to the file only when positive.
		timeStamp = this.timeStamp;
		try
		{
			copy(stream, out);
		}
		finally
		{
			out.close();
			if (!alreadyOpen)
				close();
		}

		if (timeStamp > 0)
			file.setLastModified(timeStamp);
		return file;
	}

	/**
	 * Any failure during copying becomes an IOException carrying only the original message, thrown
	 * after the stream is closed if it was opened here.
	 */
	public final void copyTo(OutputStream out) throws IOException
	{
		final boolean alreadyOpen;
		Exception exception;

		alreadyOpen = (stream != null);
		if (!alreadyOpen)
			open();
		exception = null;
		try
		{
			copy(stream, out);
		}
		catch (Exception e)
		{
			exception = e;
		}

		if (!alreadyOpen)
			close();
		if (exception != null)
			throw new IOException(exception.getMessage());
	}

	/**
	 * Writes to the target through its protocol output stream; the output is always closed, and
	 * the source only if it was opened here.
	 */
	public final void copyTo(Stream stream) throws IOException
	{
		final boolean alreadyOpen;

		alreadyOpen = (this.stream != null);
		if (!alreadyOpen)
			open();

		final OutputStream out;

		try
		{
			out = stream.openOut();
		}
		catch (final IOException e)
		{
			if (!alreadyOpen)
				close();
			throw e;
		}
		try
		{
			copy(this.stream, out);
		}
		finally
		{
			out.close();
			if (!alreadyOpen)
				close();
		}
	}

	/**
	 * Reads from the current stream, so the stream must already be open.
	 */
	public final byte[] readFully()  throws IOException
	{
		return readFully(stream);
	}

	public static final byte[] readFully(InputStream is) throws IOException
	{
		ByteArray array;

		array = new ByteArray(is);
		array.fetchFully();
		return array.toArray();
	}

	/**
	 * Returns the stream name, in the format aaaa.bbb.
	 * Returns the path if it is not possible to find the name
	 */
	public final String getName()
	{
		int pos;

		pos = MathFunc.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
		if (pos != -1)
			return path.substring(pos + 1);
		return path;
	}

	public final String getNameWithoutExtension()
	{
		String name;
		int l;

		name = getName();
		// Cuts the extension plus its dot. Example: "c.tar.gz" gives extension "gz" and name
		// "c.tar". A name ending in "." has an empty extension and keeps the dot.
		l = getExtension().length();
		if (l > 0)
			name = name.substring(0, name.length() - l - 1);
		return name;
	}

	public final String getExtension()
	{
		int pos;

		// Searches the name only, so dots in folder names are ignored.
		pos = getName().lastIndexOf(".");
		if (pos != -1)
			return getName().substring(pos + 1);
		return "";
	}

	public final String getLocation()
	{
		int pos;

		// The text before the last separator, without it; "/x" gives "" as does a path with no
		// separator.
		pos = MathFunc.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
		if (pos != -1)
			return path.substring(0, pos);
		return "";
	}

	/**
	 * Returns the stream path.
	 * The path is a relative path to a protocol, like "host://path";
	 */
	public final String getPath()
	{
		return path;
	}

	/**
	 * Returns the name (with extension) that should be used to try to export this stream
	 */
	public final String getExpectedName()
	{
		// The first compatible protocol decides the name; otherwise the plain name is used.
		for (final Protocols.Protocol protocol: Protocols.get().protocols)
		{
			if (protocol.isCompatible(path))
				return protocol.getExpectedName(path);
		}
		return getName();
	}

	public final Stream withExtension(String extension)
	{
		final String path2;
		final Stream stream;

		// The dot is kept, so the argument should not start with one. Example: "a/b.txt" with
		// "png" gives "a/b.png". With no extension nothing is removed and the argument is appended
		// as is.
		path2 = path.substring(0, path.length() - getExtension().length());
		stream = new Stream(path2 + extension);
		return stream;
	}

	public final Stream trimExtension()
	{
		int pos;

		// Uses the last dot in the whole path, so a dot in a folder name counts when the file has
		// none; a dot at index 0 is not cut.
		pos = path.lastIndexOf(".");
		if (pos > 0)
			return new Stream(path.substring(0, pos));
		return this;
	}

	/**
	 * Expresses this path relative to the folder named by the argument. Both folders are made
	 * canonical, their common prefix is found, one ".." is added for each folder left in the
	 * target, and then the rest of this location and the name follow. Example: "/a/b/c.txt"
	 * against "/a/d" gives "../b/c.txt".
	 */
	public final Stream relativize(Stream stream)
	{
		String folder0;
		String folder1;
		String relative1;
		int pos;
		String relative0;
		int next;

		relative1 = this.getName();
		folder0 = this.getLocation();
		// A path like "/c.txt" has an empty location, so its leading separator is used as the
		// folder to keep the root.
		if (path.length() == relative1.length() + 1 && folder0.length() == 0)
			folder0 = path.substring(0, 1);

		try {
			folder0 = new File(folder0).getCanonicalPath();
			folder1 = new File(stream.path).getCanonicalPath();
		}
		catch (IOException e)
		{
			Log.printStack(e);
			return this;
		}

		folder0 = appendsSeparator(folder0);
		folder1 = appendsSeparator(folder1);

		pos = -1;
		for (int i = 0, l = MathFunc.min(folder0.length(), folder1.length()); i < l; i++)
		{
			if (folder0.charAt(i) != folder1.charAt(i)) break;
			pos = i;
		}

		if (pos < 0)
			return this;
		// Backs up to the last separator so that partly shared names such as "/ab" and "/ac" do
		// not count as a common folder.
		pos = folder1.substring(0, pos + 1).lastIndexOf(File.separatorChar);

		relative0 = "";
		folder1 = folder1.substring(pos + 1);
		for (;;)
		{
			if (folder1.length() <= 0) break;
			next = folder1.indexOf(File.separatorChar);
			if (next < 0)
				return this;
			folder1 = folder1.substring(next + 1);
			relative0 += ".." + File.separatorChar;
		}

		if (folder0.length() > pos + 1)
			relative0 = relative0 + folder0.substring(pos + 1);
		// The result keeps forward slashes when the original path used them.
		if (path.contains("/"))
			relative0 = relative0.replace("\\", "/");
		return new Stream(relative0 + relative1);
	}

	/**
	 * Removes each "<separator>..<separator>" segment together with the folder before it.
	 */
	public final Stream flattenRelativePath(char separator)
	{
		String absolute, search;
		int pos, i2;
		boolean modif;

		absolute = this.path;
		modif = false;
		search = separator + ".." + separator;
		while (true)
		{
			pos = absolute.indexOf(search);
			if (pos < 0)
				break;
			i2 = -1;
			for (int i = pos - 1; i >= 0; i--)
			{
				if (absolute.charAt(i) == separator)
				{
					i2 = i;
					break;
				}
			}

			modif = true;
			if (i2 >= 0)
				absolute = absolute.substring(0, i2 + 1) + absolute.substring(pos + 4);
			else
				absolute = absolute.substring(pos + 4);
		}

		if (modif)
			return new Stream(absolute);
		return this;
	}

	public static void copy(final InputStream is, final OutputStream o) throws IOException
	{
		final byte[] buffer;
		int v;

	    // Uses a one-mebibyte buffer per call and stops only at -1, skipping zero-length reads;
	    // neither stream is closed here.
	    buffer = new byte[1024 * 1024];
	    while (true)
	    {
	        v = is.read(buffer);
	        if (v == -1)
	            break;
	        if (v > 0)
	        	o.write(buffer, 0, v);
	    }
	}

	public static void copy(final File from, File to) throws IOException
	{
		// Copying into a directory keeps the source file name; an existing target is replaced and
		// gets the source's modification time.
		if (to.isDirectory())
			to = new File(to, from.getName());

		Files.copy(
			from.toPath(),
			to.toPath(),
			StandardCopyOption.REPLACE_EXISTING
		);
		to.setLastModified(from.lastModified());
	}

	public static byte[] readBytes(final File file) throws IOException
	{
		try (final InputStream is = new FileInputStream(file))
		{
			return readFully(is);
		}
	}

	public static final String streamToString(final Stream stream) throws IOException
	{
		// Always closes the stream afterwards, even one that was already open; the bytes are
		// decoded with the platform default charset.
		stream.open();
		try
		{
			return new String(stream.readFully());
		}
		finally
		{
			stream.close();
		}
	}

	public static String appendsSeparator(String location)
	{
		// Follows the separator style the path already uses: '/' first, then '\\', else the system
		// separator. Example: "C:\\dir" gives "C:\\dir\\", and an empty string stays empty.
		if (location.length() > 0 && !location.endsWith("/") && !location.endsWith("\\"))
		{
			if (location.indexOf("/") >= 0)
				location = location + "/";
			else
			if (location.indexOf("\\") >= 0)
				location = location + "\\";
			else
				location = location + File.separator;
		}
		return location;
	}

	public static String removeLastSeparator(String location)
	{
		// Strips every trailing separator of either kind, so "a//" gives "a".
		while (location.endsWith("/") || location.endsWith("\\"))
			location = location.substring(0, location.length() - 1);
		return location;
	}

	public static String removeFirstSeparator(String relative)
	{
		// Strips every leading separator of either kind, so "\\/b" gives "b".
		while (relative.startsWith("/") || relative.startsWith("\\"))
			relative = relative.substring(1);
		return relative;
	}
}
