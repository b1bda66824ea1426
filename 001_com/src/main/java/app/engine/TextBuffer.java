/*
 * Stores editable text as a list of StringBuilder lines addressed by line and column, with no
 * newline characters inside a line. Inserting splits the target line at the column, adds the new
 * text and then reattaches the tail, and deleting a range across lines merges the first and last
 * line. Positions allow a column equal to the line length, while reading a character needs a
 * column below it; toString and getTotalLength join lines with '\n'.
 */
package app.engine;

import com.ixledex.font.BmfFont;
import com.ixledex.util.Array;

public final class TextBuffer {

	public final Array<StringBuilder> lines = new Array<>();

	public boolean wrapLines = false;

	public boolean lowerCase = false;

	public TextBuffer() {
		lines.add(new StringBuilder());
	}

	/**
	 * Line and column are not checked; a column at or past the line end appends. With line "abcd",
	 * column 2 and text "XY", the tail "cd" is cut off, "XY" added and "cd" reattached, giving
	 * "abXYcd" and returning 2.
	 */
	public final int insertText(int line, int column, String text) {
		if (lowerCase) {
			text = text.toLowerCase();
		}

		int numInsertedChars = 0;
		StringBuilder lineBuilder = lines.get(line);
		String postInsertText = null;

		final int lineLen = lineBuilder.length();
		if (column < lineLen) {
			postInsertText = lineBuilder.substring(column);
			lineBuilder.delete(column, lineLen);
		}

		if (wrapLines) {
			Array<String> list = new Array<String>();
			BmfFont.splitLines(list, text);

			final int lineOffset = 0;
			// The first piece extends the current line, and each later piece starts a new line
			// placed right after it, counted as one extra inserted character for the line break.
			for (int i = 0, n = list.size(); i < n; i++) {
				if (i != 0) {
					lineBuilder = new StringBuilder();
					lines.add(line + lineOffset + i, lineBuilder);
					numInsertedChars++;
				}
				String insertedText = list.get(i);
				lineBuilder.append(insertedText);
				numInsertedChars += insertedText.length();
			}
		} else {

			if (text.contains("\n")) {
				// Without wrapping, line breaks become spaces so the text stays on one line.
				text = text.replace('\n', ' ');
			}

			lineBuilder.append(text);
			numInsertedChars += text.length();
		}

		// The tail goes onto the last line written, so it follows all of the inserted text.
		if (postInsertText != null) {
			lineBuilder.append(postInsertText);
		}

		return numInsertedChars;
	}

	public final char charAt(int line, int column) {
		return lines.get(line).charAt(column);
	}

	/**
	 * Returns '\0' instead of throwing when the line or column is out of range; the column must
	 * point at an existing character.
	 */
	public final char charAtChecked(int line, int column) {
		if (isValidLine(line) && isValidColumn(line, column, true)) {
			return charAt(line, column);
		}

		return '\0';
	}

	/**
	 * Returns null for an invalid or backward range; lines between the ends are joined with '\n',
	 * for example lines "ab", "cd", "ef" from (0,1) to (2,1) give "b\ncd\ne".
	 */
	public final String getTextRange(int startLine, int startColumn, int endLine, int endColumn) {
		if (!isValidRange(startLine, startColumn, endLine, endColumn)) {
			return null;
		}

		StringBuilder lineBuilder = lines.get(startLine);

		if (startLine == endLine) {
			return lineBuilder.substring(startColumn, endColumn);
		}

		StringBuilder sb = new StringBuilder();
		sb.append(lineBuilder.substring(startColumn, lineBuilder.length()));
		for (int i = startLine + 1; i < endLine; i++) {
			sb.append('\n');
			sb.append(lines.get(i));
		}

		StringBuilder lineBuilderEnd = lines.get(endLine);
		sb.append('\n');
		sb.append(lineBuilderEnd.substring(0, endColumn));

		return sb.toString();
	}

	/**
	 * @return true if deletion took place
	 */
	public final boolean deleteRange(int startLine, int startColumn, int endLine, int endColumn) {
		if (!isValidRange(startLine, startColumn, endLine, endColumn)) {
			return false;
		}

		StringBuilder lineBuilder = lines.get(startLine);

		if (startLine == endLine) {
			if (endColumn == startColumn) {
				return false;
			}
			lineBuilder.delete(startColumn, endColumn);
		} else {
			StringBuilder lineBuilderEnd = lines.get(endLine);
			for (int i = startLine + 1; i <= endLine; i++) {
				lines.remove(startLine + 1);
			}
			lineBuilder.delete(startColumn, lineBuilder.length());
			lineBuilderEnd.delete(0, endColumn);
			lineBuilder.append(lineBuilderEnd);
		}

		return true;
	}

	public final boolean isValidRange(int startLine, int startColumn, int endLine, int endColumn) {
		// Both positions must be valid and the end must not come before the start; the
		// non-short-circuit & evaluates every check.
		return isValidPosition(startLine, startColumn) & isValidPosition(endLine, endColumn)
				& (endLine > startLine || (endLine == startLine && endColumn >= startColumn));
	}

	public static boolean isRangeForward(int startLine, int startColumn, int endLine, int endColumn) {
		return endLine > startLine || (endLine == startLine && endColumn >= startColumn);
	}

	private final boolean isValidPosition(int line, int column) {
		return isValidLine(line) && isValidColumn(line, column, false);
	}

	public final boolean isValidLine(int line) {
		return line >= 0 && line < lines.size();
	}

	/**
	 * forCharAccess needs column < length to read a character; otherwise column == length is
	 * allowed as a caret position after the last character.
	 */
	private final boolean isValidColumn(int line, int column, boolean forCharAccess) {
		final int lineLen = getLineLength(line);
		return (column >= 0) && (forCharAccess ? column < lineLen : column <= lineLen);
	}

	public final int getLineLength(int line) {
		if (isValidLine(line) == false) {
			return -1;
		}
		return lines.get(line).length();
	}

	public final String getLine(int line) {
		if (isValidLine(line) == false) {
			return null;
		}
		return lines.get(line).toString();
	}

	/**
	 * Counts one newline per line boundary, so three lines of lengths 2, 0 and 3 give 7.
	 */
	public final int getTotalLength() {
		int numChars = 0;
		for (int i = 0; i < lines.size(); ++i) {
			numChars += lines.get(i).length();
			// add newline
			if (i < lines.size() - 1) {
				numChars += 1;
			}
		}
		return numChars;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder(getTotalLength() + lines.size() - 1);
		for (int i = 0; i < lines.size(); ++i) {
			sb.append(lines.get(i));

			if (i < lines.size() - 1) {
				sb.append('\n');
			}
		}
		return sb.toString();
	}
}
