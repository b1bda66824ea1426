/*
 * Holds the rules read from a diffmerge XML file. Target file names map to DiffMergeFile entries,
 * and each entry has an ordered list of modifiers whose named params give a regex, optional before
 * and after lines, an optional replacement and a repeat count. read parses through
 * DiffMergeReader, and write serializes through DiffMergeWriter. Each match in process uses up one
 * repeat of a modifier, and the modifier is removed at zero, so the list shrinks as rules are
 * spent.
 */
package ixledex.script.tool.diff;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.util.Array;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Content of  *.diffmerge.xml
 *
 */
public class DiffMerge {

	public static final String EXT = "diffmerge.xml";

	/* constants */

	protected static enum Tag {
		diffMerger, file, modifier, param;
		public static Tag findTag(String name) {
			try {
				// valueOf throws for an unknown name or null, and the catch turns that into a null
				// result.
				return valueOf(name);
			} catch (Throwable t) {
				return null;
			}
		}
	}

	protected static enum Attrib {
		name, value;
		public static Attrib findAttrib(String name) {
			try {
				return valueOf(name);
			} catch (Throwable t) {
				return null;
			}
		}
	}

	static class DiffMergeFile {
		final String name;
		final List<DiffMergeModifier> modifiers;

		public DiffMergeFile(String name) {
			this.name = name;
			this.modifiers = new Array<DiffMergeModifier>();
		}

		/**
		 * Applies only the first modifier, in list order, whose regex matches the whole line, and
		 * returns the output lines. Returns null when nothing matches, so the caller keeps the
		 * line as is. Example: regex foo(\d+) with replacement bar$1 turns foo12 into bar12, with
		 * before and after as separate entries around it. xfoo12 does not match because matches()
		 * needs the full line.
		 */
		public Iterable<String> process(String line) {

			Array<String> res = new Array<String>();
			String s1 = line;

			for (DiffMergeModifier modifier : this.modifiers) {
				DiffMergeParam regex = modifier.getParam(DiffMergeParamName.regex);
				Pattern pattern = Pattern.compile(regex.value);
				Matcher matcher = pattern.matcher(s1);

				if (matcher.matches()) {

					DiffMergeParam before = modifier.getParam(DiffMergeParamName.before);
					DiffMergeParam replacement = modifier.getParam(DiffMergeParamName.replacement);
					DiffMergeParam after = modifier.getParam(DiffMergeParamName.after);

					if (before != null) {
						res.add(before.value);
					}
					if (replacement != null) {
						res.add(matcher.replaceFirst(replacement.value));
					} else {
						res.add(s1);
					}
					if (after != null) {
						res.add(after.value);
					}

					// The list is changed only right before returning, so the loop never continues
					// over the modified list.
					modifier.remainingRepeats--;
					if (modifier.remainingRepeats <= 0) {
						this.modifiers.remove(modifier);
					}
					return res;

				}
			}
			return null;
		}

		/**
		 * Throws on the first listed modifier that is not processed. Because process removes
		 * exhausted modifiers, any counted one still listed matched fewer times than its repeat
		 * value.
		 */
		public void assertModifiersComplete() throws IllegalStateException {
			for (DiffMergeModifier modifier : this.modifiers) {
				if (!modifier.isProcessed()) {
					throw new IllegalStateException();
				}
			}
		}

		public Iterable<DiffMergeModifier> getModifiers() {
			return this.modifiers;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	static class DiffMergeModifier {
		private final Map<DiffMergeParamName, DiffMergeParam> params;
		int remainingRepeats;

		public DiffMergeModifier() {
			this.params = new HashMap<DiffMergeParamName, DiffMergeParam>();
			this.remainingRepeats = 1;
		}

		public DiffMergeParam addParam(DiffMergeParam param) {

			// A repeat of "always" sets the count to Integer.MAX_VALUE, so the modifier stays in
			// use. Returns any previous param of the same name, which the reader treats as an
			// error.
			if (param.name == DiffMergeParamName.repeat) {
				String value = param.value;
				if (value.equals(ALWAYS)) {
					this.remainingRepeats = Integer.MAX_VALUE;
				} else {
					this.remainingRepeats = ParserUtils.parseInt(value);
				}
			}

			return this.params.put(param.name, param);
		}

		public DiffMergeParam getParam(DiffMergeParamName paramName) {
			return this.params.get(paramName);
		}

		public Iterable<DiffMergeParam> getParams() {
			return this.params.values();
		}

		/**
		 * Modifiers marked always count as done even if they never matched. Others count as done
		 * only when their count is exactly zero.
		 */
		public boolean isProcessed() {
			DiffMergeParam param = this.getParam(DiffMergeParamName.repeat);
			if (param != null && param.value.equals(ALWAYS)) {
				return true;
			}
			return this.remainingRepeats == 0;
		}
	}

	private static final String ALWAYS = "always";

	static class DiffMergeParam {
		final DiffMergeParamName name;
		final String value;

		public DiffMergeParam(String name, String value) {
			this.name = DiffMergeParamName.valueOf(name);
			// Literal backslash-n and backslash-t in the XML value become real newline and tab
			// characters.
			this.value = value.replace("\\n", "\n").replace("\\t", "\t");
		}

		@Override
		public String toString() {
			return this.name.toString();
		}

	}

	enum DiffMergeParamName {
		regex, before, after, replacement, repeat;
	}

	private final Map<String, DiffMergeFile> files;

	/* methods */

	public DiffMerge() {
		this.files = new HashMap<String, DiffMergeFile>();
	}

	/**
	 * Compares exact, case-sensitive names.
	 */
	public DiffMergeFile find(String fileName) {
		for (DiffMergeFile file : this.files.values()) {
			if (file.name.equals(fileName)) {
				return file;
			}
		}
		return null;
	}

	public DiffMergeFile addFile(DiffMergeFile file) {
		return this.files.put(file.name, file);
	}

	public Iterable<DiffMergeFile> getFiles() {
		return this.files.values();
	}

	public static DiffMerge read(File file) throws IOException {
		DiffMergeReader parser = new DiffMergeReader();
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			XmlTagParser.parse(parser, is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return parser.getDiffMerge();
	}

	public void write(File file) throws IOException {
		OutputStream os = new FileOutputStream(file);
		DiffMergeWriter.write(os, this);
	}
}
