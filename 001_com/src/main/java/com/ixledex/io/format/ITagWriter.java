/*
 * Declares a streaming writer for nested tags: callers open a tag, add attributes or content, and
 * close it with endTag in nesting order. Tag holds the bookkeeping for each open tag that an
 * implementation such as JsonWriter uses to place separators.
 */
package com.ixledex.io.format;

import java.io.Closeable;
import java.io.IOException;

/**
 * Interface for tag based format writers.
 */
public interface ITagWriter extends Closeable {

	void writeTag(Object tag) throws IOException;

	void writeTagAttribute(Object attrib, String value) throws IOException;

	@Deprecated
	void writeTagContent(String string) throws IOException;

	void endTag() throws IOException;

	public static class Tag {

		final String name;

		boolean open;

		/**
		 * Writers add these together in getItemCount to tell whether a tag has received anything
		 * yet.
		 */
		int attributeCount, contentCount;

		public Tag(String name) {
			this.name = name;
			this.open = false;
			this.attributeCount = 0;
			this.contentCount = 0;
		}

		final int getItemCount() {
			return this.attributeCount + this.contentCount;
		}

		@Override
		public final String toString() {
			return this.name;
		}
	}
}
