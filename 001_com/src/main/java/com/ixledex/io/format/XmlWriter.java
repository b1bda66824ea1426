/*
 * Writes indented UTF-8 XML through a buffered writer, keeping a stack of open elements. A start
 * tag's '>' is held back, so writeTagAttribute can add attributes until writeTagContent, a child
 * writeTag or endTag closes it. An element with neither text nor children is ended as " />". close
 * requires every tag to have been ended, and closes the stream either way.
 */
package com.ixledex.io.format;

import com.ixledex.util.Array;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes tags as XML data to an output stream.
 */
public final class XmlWriter implements ITagWriter {

	private BufferedWriter writer;
	private final Array<Tag> openTags;
	/**
	 * True from writeTag until text is written or a child ends; endTag uses it to choose the
	 * self-closing form.
	 */
	private boolean justOpened;
	/**
	 * False while the last start tag still lacks its '>'.
	 */
	private boolean startTagClosed;

	private boolean tagOnNewLine;
	private boolean autoIndent;

	public XmlWriter (OutputStream out) throws IOException {
		this.writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        this.openTags = new Array<>();
        justOpened = true;
        startTagClosed = true;
        tagOnNewLine = true;
        autoIndent = true;

		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
	}

    public final void setTagOnNewLine(boolean flag) {
        tagOnNewLine = flag;
    }

    public final void setAutoIndent(boolean indent) {
		this.autoIndent = indent;
	}

    public final void writeTag(Object name) throws IOException {
		var strName = name.toString();
		closeStartTag();
		// Indents by the number of tags open before this one is added, so the root sits at column
		// 0 and its children one tab in.
		newLineIndent();
		writer.write('<');
		writer.write(strName);
		// The parent counts child elements. endTag puts the closing tag on a new line only when
		// this count is positive, so text-only elements close inline as <a>text</a>.
		if (!openTags.isEmpty())
			openTags.peek().contentCount++;
		var t = new Tag(strName);
		openTags.add(t);
		startTagClosed = false;
		justOpened = true;
	}

    public final void writeTagAttribute(Object name, String str) throws IOException {
		var strName = name.toString();

        writer.write(' ');
		writer.write(strName);
		if (escape(str).contains("\"")) {
			writer.write("='");
			writer.write(escape(str));
			writer.write('\'');
		}
		else {
			writer.write("=\"");
			writer.write(escape(str));
			writer.write('\"');
		}
	}

    public final void writeTagContent(String content) throws IOException {
        closeStartTag();
        writer.write(escape(content));
        justOpened = false;
    }
	public final void endTag () throws IOException {
		var tag = openTags.pop();
		if (justOpened)
			writer.write(" />");
		else {
			if (tag.contentCount > 0)
				newLineIndent();
			writer.write("</");
			writer.write(tag.name);
			writer.write('>');
		}
		justOpened = false;
		startTagClosed = true;
	}

	private final void closeStartTag () throws IOException {
		if (!startTagClosed) {
			startTagClosed = true;
			writer.write('>');
		}
	}

	private final void newLineIndent () throws IOException {
		if(tagOnNewLine) {
			writer.newLine();
		}
		if(autoIndent) {
			for (int i = 0, n = openTags.size(); i < n; i++)
				writer.write('\t');
		}
	}

    private static String escape(String value) {
        if (value == null)
            return "null";

        // '&' goes first so the entities added by the later replacements are not escaped again:
        // "a<b" becomes "a&lt;b".
        value = value.replace("&", "&amp;");
        value = value.replace("<", "&lt;");
        value = value.replace(">", "&gt;");
        value = value.replace("\"", "&quot;");
        value = value.replace("'", "&apos;");
        return value;
    }

	/** Closes the underlying writer. */
	public final void close () throws IOException {
		try {
			if (!openTags.isEmpty()) {
				// An unclosed tag is reported as an error, but the finally block closes the writer
				// anyway.
				throw new IOException("Tag not closed (" + openTags.pop() + ")");
			}
		} finally {
			writer.close();
		}
	}
}
