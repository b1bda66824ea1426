/*
 * Serializes a DiffMerge back to XML with the nesting the reader expects: one tag per file,
 * modifier and param, with each param carrying name and value attributes.
 */
package ixledex.script.tool.diff;

import ixledex.script.tool.diff.DiffMerge.Attrib;
import ixledex.script.tool.diff.DiffMerge.DiffMergeFile;
import ixledex.script.tool.diff.DiffMerge.DiffMergeModifier;
import ixledex.script.tool.diff.DiffMerge.DiffMergeParam;
import ixledex.script.tool.diff.DiffMerge.Tag;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;

public class DiffMergeWriter {

	private DiffMergeWriter() {
	}

	public static void write(OutputStream os, DiffMerge diffMerge) throws IOException {
		ITagWriter writer = new XmlWriter(os);
		// The writer is closed even when a write fails.
		try {

			writer.writeTag(Tag.diffMerger);
			// Files and params come from HashMap views, so their output order need not match the
			// order they were read in. Modifier order is kept.
			for (DiffMergeFile file : diffMerge.getFiles()) {
				writeDiffMergeFile(writer, file);
			}
			writer.endTag();

		} finally {
			writer.close();
		}
	}

	private static void writeDiffMergeFile(ITagWriter writer, DiffMergeFile file) throws IOException {

		writer.writeTag(Tag.file);
		writer.writeTagAttribute(Attrib.name, file.name);
		for (DiffMergeModifier modifier : file.modifiers) {
			writeDiffMergeModifier(writer, modifier);
		}
		writer.endTag();
	}

	private static void writeDiffMergeModifier(ITagWriter writer, DiffMergeModifier modifier) throws IOException {

		writer.writeTag(Tag.modifier);
		for (DiffMergeParam param : modifier.getParams()) {
			writeDiffMergeParam(writer, param);
		}
		writer.endTag();
	}

	private static void writeDiffMergeParam(ITagWriter writer, DiffMergeParam param) throws IOException {

		writer.writeTag(Tag.param);
		writer.writeTagAttribute(Attrib.name, param.name.name());
		// Writes the decoded value, so real newlines and tabs appear instead of backslash escapes.
		writer.writeTagAttribute(Attrib.value, param.value);
		writer.endTag();
	}
}
