package com.ixledex.model.asset;

import com.ixledex.io.Stream;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds a resource by its name in a list of folders.
 */
public final class Finder {
	/** Replaces a stream by the one to read instead. */
	public interface FinderCallback {
		Stream find(Stream stream);
	}

	private final CopyOnWriteArrayList<String> folders = new CopyOnWriteArrayList<String>();

	public Finder() {
	}

	/** Adds a folder to search, once. */
	public final void addFolder(String folder) {
		if (folder != null) folders.addIfAbsent(folder);
	}

	/**
	 * Searches the name in the folders in the order they were added, then the name as it is.
	 * 
	 * @return the first existing stream, null if none exists
	 */
	public final Stream find(String name) {
		if (name == null) return null;
		for (String folder : folders) {
			Stream stream = new Stream(folder, name);
			if (stream.exists()) return stream;
		}
		Stream stream = new Stream(name);
		return stream.exists() ? stream : null;
	}
}
