/*
 * Defines the callback contract that a tag-based format reader drives. The parser maps element
 * names to its Tag enum through getTag, is told about each element with parseTag and parseTagEnd
 * (and parseTagContains for text content), and gets parseEnd at the end. TagAttributes holds one
 * element's attribute values keyed by name. It lets a callback look up enclosing tags through a
 * TagHierarchy and can carry a sub-tag parser for child elements. TagContains wraps a slice of a
 * character buffer and decodes it on demand into a string or numbers.
 */
package com.ixledex.io.format;

import com.ixledex.io.ParserUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public interface ITagParser<Tag extends Enum<?>, Attrib extends Enum<?>> {

	/**
	 * A null result means the name is not one of this parser's tags, and a reader such as
	 * JsonTagParser then skips that element together with everything inside it.
	 */
	Tag getTag(String id);

	<T extends Enum<T>> Class<T>[] getAttributeClasses();

	/**
	 * Called once the element's attributes have been stored, so every attribute can be read here,
	 * before any child element is reported.
	 */
	void parseTag(Tag tag, TagAttributes<Tag, Attrib> attributes);

	void parseTagContains(Tag tag, TagContains<Tag, Attrib> attributes);

	void parseTagEnd(Tag tag, TagAttributes<Tag, Attrib> attributes);

	void parseEnd();

	public static interface TagHierarchy<Tag> {

		public Tag getTagAt(int depth);
	}

	public static final class TagContains<Tag extends Enum<?>, Attrib extends Enum<?>> {

		/**
		 * The attributes of the element whose text this is.
		 */
		protected final TagAttributes<Tag, Attrib> attributes;

		/**
		 * The buffer is stored as given, not copied, so the text is only valid while the caller
		 * leaves that range of the buffer unchanged.
		 */
		protected final char[] ch;

		protected final int start, length;

		/**
		 * Package-private, so only readers in this package create instances.
		 */
		TagContains(TagAttributes<Tag, Attrib> attributes, char[] ch, int start, int length) {
			this.attributes = attributes;
			this.ch = ch;
			this.start = start;
			this.length = length;
		}

		public final TagAttributes<Tag, Attrib> getAttributes() {
			return this.attributes;
		}

		public final String decodeString() {
			return this.readString(true);
		}

		public final String decodeStringNoTrim() {
			return this.readString(false);
		}

		/**
		 * Builds a string from ch[start, start + length) and returns null when the result is
		 * empty. With trimming, the content "  " becomes null, while without trimming it stays as
		 * two spaces.
		 */
		private final String readString(boolean trim) {
			String s = new String(this.ch, this.start, this.length);
			if (trim) s = s.trim();
			if (s.length() == 0) return null;
			return s;
		}

		/**
		 * Returns null both for empty content and for any failure while parsing, so callers cannot
		 * tell the two apart.
		 */
		public final Float decodeFloat() {
			String s;
			if ((s = this.decodeString()) != null) {
				try {
					return ParserUtils.parseFloat(s);
				} catch (Throwable th) {
					return null;
				}
			}
			return null;
		}

		@Deprecated
		public final float[] decodeFloatArray(int count) {
			String s;
			if ((s = this.decodeString()) != null) {
				StringTokenizer t = new StringTokenizer(s);
				float[] values = new float[count];
				try {
					for (int i = 0; i < count; ++i) values[i] = ParserUtils.parseFloat(t.nextToken());
				} catch (Exception ex) {
					return null;
				}
				return values;
			}
			return null;
		}
	}

	public static final class TagAttributes<Tag extends Enum<?>, Attrib extends Enum<?>> {

		private final TagHierarchy<Tag> hierarchy;

		/**
		 * Keys are attribute id strings, and values are kept as the reader supplied them
		 * (JsonTagParser stores raw JSON primitives or arrays).
		 */
		protected final HashMap<String, Object> map;

		/**
		 * A parser callback sets this, and the reader then consults it first when resolving the
		 * names of this element's children.
		 */
		protected ITagParser<?, ?> subTagParser;

		TagAttributes(TagHierarchy<Tag> hierarchy) {
			this.hierarchy = hierarchy;
			this.map = new HashMap<>();
		}

		public final Tag getTagAt(int depth) {
			return this.hierarchy.getTagAt(depth);
		}

		/**
		 * Looks up by attrib.name(), so the stored key must equal the enum constant's name; the
		 * result is null both when the attribute is absent and when it was stored as null.
		 */
		public final Object getAttribValue(Attrib attrib) {
			return this.map.get(attrib.name());
		}

		public final String getAttribValueAsString(Attrib attrib) {
			Object o;
			if ((o = this.getAttribValue(attrib)) == null) return null;
			return o.toString();
		}

		/**
		 * Copies every stored attribute into the given map as a string, keeping null values as
		 * null and overwriting keys that already exist there.
		 */
		public final void getAttributes(Map<String, String> attributes) {
			for (Map.Entry<String, Object> e : this.map.entrySet())
				attributes.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
		}

		// setup
		public final void setSubTagParser(ITagParser<?, ?> subTagParser) {
			this.subTagParser = subTagParser;
		}

		public final ITagParser<?, ?> getSubTagParser() {
			return this.subTagParser;
		}
	}
}
