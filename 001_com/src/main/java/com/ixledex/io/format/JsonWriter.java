/*
 * Writes tag and attribute calls straight out as JSON text in a single pass. The constructor
 * writes the outer brace, and each tag becomes a key whose value is decided late: it opens as an
 * object only when it first gets an attribute or a child tag, and an empty tag becomes {}.
 * tagStack holds the open tags, and their counts decide where commas, line breaks and closing
 * braces go. endTag pops the current tag, and close checks that every tag was ended before writing
 * the final brace. Flags control line breaks, tab indentation and whether simple values are
 * written without quotes.
 */
package com.ixledex.io.format;

import com.ixledex.util.Array;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Simple JsonWriter implementation.
 */
public final class JsonWriter implements ITagWriter {

	private BufferedWriter writer;

	private final Array<Tag> tagStack;

	private boolean closed;

	/**
	 * tagOnNewLine and attributeOnNewLine put line breaks before tag keys and attribute keys.
	 * autoIndent writes one tab per open tag after each break, and optimizeValue leaves values
	 * unquoted when isSimpleValue allows it.
	 */
	private boolean tagOnNewLine, attributeOnNewLine, autoIndent, optimizeValue;

	public JsonWriter(OutputStream stream) throws IOException {
		this(stream, false);
	}

	/**
	 * Minimized output turns off line breaks and indentation and turns on unquoted simple values.
	 */
	public JsonWriter(OutputStream stream, boolean minimized) throws IOException {
		this.writer = new BufferedWriter(new OutputStreamWriter(stream));
		this.tagStack = new Array<>();
		this.closed = false;
		this.tagOnNewLine = !minimized;
		this.attributeOnNewLine = false;
		this.autoIndent = !minimized;
		this.optimizeValue = minimized;
		// The outer brace is written at once, and close writes the matching closing brace.
		this.writer.write("{");
	}

	public final void setTagOnNewLine(boolean newLine) {
		this.tagOnNewLine = newLine;
	}

	public final void setAttributeOnNewLine(boolean newLine) {
		this.attributeOnNewLine = newLine;
	}

	public final void setAutoIndent(boolean autoIndent) {
		this.autoIndent = autoIndent;
	}

	public final void setOptimizeValue(boolean optimize) {
		this.optimizeValue = optimize;
	}

	@Override
	public final void writeTag(Object tag) throws IOException {
		boolean nested;
		if (nested = !this.tagStack.isEmpty()) this.openTag(this.tagStack.peek()); // the parent becomes an object once it gets a child tag
		String key = tag.toString();
		// writeLineBreak sees the parent's counts from before this child is added, so no comma
		// goes before the first child.
		this.writeLineBreak(false, false);
		this.writeString(key, true);
		this.writer.write(":");
		if (nested) this.tagStack.peek().contentCount++;
		this.tagStack.add(new Tag(key));
	}

	@Override
	public final void writeTagAttribute(Object attrib, String value) throws IOException {
		// An attribute always turns the current tag into an object.
		this.openTag(this.tagStack.peek());
		String key = attrib.toString();
		this.writeLineBreak(true, false);
		this.writeString(key, true);
		this.writer.write(":");
		this.writeString(value, false);
		if (!this.tagStack.isEmpty()) this.tagStack.peek().attributeCount++;
	}

	@Override
	public final void writeTagContent(String string) throws IOException {
		Tag tag;
		// Content becomes the tag's entire value, so it is only allowed while the tag has no
		// items. It is counted as an attribute, and endTag then recognises the single-value case.
		if ((tag = this.tagStack.peek()).getItemCount() > 0) throw new IOException("Json does not support contents when attributes are specified");
		this.writeString(string, false);
		tag.attributeCount++;
	}

	@Override
	public final void endTag() throws IOException {
		Tag tag;
		// A tag that received nothing is opened here, so it is written as an empty object.
		if (!(tag = this.tagStack.peek()).open && tag.getItemCount() == 0) this.openTag(tag);
		if (tag.open) {
			this.writeLineBreak(false, true);
			this.writer.write("}");
		} else if (tag.getItemCount() == 1 && tag.attributeCount == 1) {
			this.writer.write(",");
			this.writeLineBreak(false, true);
		} else throw new IOException();
	}

	private final void openTag(Tag tag) throws IOException {
		if (!tag.open) {
			tag.open = true;
			this.writer.write("{");
		}
	}

	/**
	 * Writes the comma, line break and indentation that go before a new item or a closing brace.
	 * When closing, it pops the tag before indenting, so the brace lines up with the parent: with
	 * two tags open, closing the inner one writes one tab.
	 */
	private final void writeLineBreak(boolean isAttributeNode, boolean closeTag) throws IOException {
		boolean newLineOccured = false;
		if (!this.tagStack.isEmpty()) {
			Tag tag;
			int count;
			if ((count = (tag = this.tagStack.peek()).getItemCount()) > 0) {
				// When closing a tag that has no child tags, the brace stays on the same line if
				// attributes are not on new lines or the tag holds a single attribute.
				boolean insertNewLine = (isAttributeNode && this.attributeOnNewLine) || (!isAttributeNode && this.tagOnNewLine);

				// entry seperator
				if (!closeTag) this.writer.write(",");
				else if (tag.contentCount == 0 && (!this.attributeOnNewLine || (count == 1 && tag.attributeCount == 1))) insertNewLine = false;

				if (insertNewLine) {
					this.writer.newLine();
					newLineOccured = true;
				}
			} else if (!isAttributeNode && this.tagOnNewLine) {
				// The first item of a tag gets no comma, but a child tag still starts a new line
				// when tagOnNewLine is set.
				this.writer.newLine();
				newLineOccured = true;
			}
		}

		if (closeTag) this.tagStack.pop();
		if (newLineOccured && this.autoIndent) {
			for (int i = 0, n = this.tagStack.size(); i < n; ++i) this.writer.write("\t");
		}
	}

	private final void writeString(String string, boolean key) throws IOException {
		boolean doQuote = true;
		// Keys are always quoted; values go unquoted only when optimizeValue is set and the text
		// passes isSimpleValue.
		if (!key && this.optimizeValue && JsonWriter.isSimpleValue(string)) doQuote = false;
		if (doQuote) this.writer.write("\"");
		this.writer.write(JsonWriter.escape(string));
		if (doQuote) this.writer.write("\"");
	}

	private static String escape(String string) {
		if (string == null) return "null";
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; for example, a"b becomes a\"b.
		return string.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static boolean isSimpleValue(String s) {
		// A value counts as simple when it contains none of these characters: for example, 12.5 is
		// simple, but a,b is not.
		String[] str = new String[]{"{", "}", ":", ",", "\\"};
		for (String p : str) {
			if (s.contains(p)) return false;
		}
		return true;
	}

	@Override
	public final void close() throws IOException {
		try {
			// Any open tag causes an IOException naming the innermost one, and the closing brace
			// is then not written, but finally still closes the underlying writer. The closed flag
			// stops a second call from writing another brace.
			if (!this.tagStack.isEmpty()) throw new IOException("Tag not closed (" + this.tagStack.pop() + ")");
			if (!this.closed) {
				this.closed = true;
				this.writer.write("}");
			}
		} finally {
			this.writer.close();
		}
	}
}
