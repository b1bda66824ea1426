package com.ixledex.model.reader;

import com.ixledex.io.Stream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

/** Reads the whitespace separated tokens of a text file, line by line. */
public final class FileTokenizer {

	private final Stream stream;
	private BufferedReader reader;
	private StringTokenizer line;

	public FileTokenizer(Stream stream) {
		this.stream = stream;
	}

	public final void open() throws IOException {
		reader = new BufferedReader(new InputStreamReader(stream.open(), StandardCharsets.UTF_8));
		line = null;
	}

	public final void close() {
		try {
			if (reader != null) reader.close();
		} catch (IOException e) {
			// nothing left to read
		}
		reader = null;
		stream.close();
	}

	/** @return true if a token is left, reading further lines when the current one is used up. */
	public final boolean hasMoreTokens() throws IOException {
		while (line == null || !line.hasMoreTokens()) {
			String text = reader == null ? null : reader.readLine();
			if (text == null) return false;
			line = new StringTokenizer(text);
		}
		return true;
	}

	public final String nextString() throws IOException {
		if (!hasMoreTokens()) throw new IOException("Unexpected end of " + stream.getName());
		return line.nextToken();
	}

	public final int nextInt() throws IOException {
		String token = nextString();
		try {
			return Integer.parseInt(token);
		} catch (NumberFormatException e) {
			throw new IOException("Integer expected in " + stream.getName() + ": " + token);
		}
	}

	public final float nextFloat() throws IOException {
		String token = nextString();
		try {
			return Float.parseFloat(token);
		} catch (NumberFormatException e) {
			throw new IOException("Number expected in " + stream.getName() + ": " + token);
		}
	}

	/**
	 * Reads a string that may hold spaces when it is quoted, and returns it without the quotes.
	 * @param first The first token of the string when it was read already, else null. */
	public final String nextStringWithSpace(String first) throws IOException {
		String token = first != null ? first : nextString();
		if (!token.startsWith("\"")) return token;
		StringBuilder text = new StringBuilder(token.substring(1));
		while (text.length() == 0 || text.charAt(text.length() - 1) != '"') {
			if (!line.hasMoreTokens()) break;
			text.append(' ').append(line.nextToken());
		}
		if (text.length() > 0 && text.charAt(text.length() - 1) == '"') text.setLength(text.length() - 1);
		return text.toString();
	}

	public final void ignoreToken() throws IOException {
		nextString();
	}

	/** Drops the rest of the current line. */
	public final void ignoreLine() {
		line = null;
	}
}
