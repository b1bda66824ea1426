/*
 * Bridges json-simple's streaming ContentHandler callbacks to an ITagParser. First the callbacks
 * build an in-memory tree of JsonObject, ObjectEntry and Array values, using valueStack. When the
 * outermost object closes, that tree is walked: each entry whose value contains objects becomes a
 * tag, and the leaf entries of each such object become that tag's attributes. parseTag, the
 * children, and then parseTagEnd run in that order, while nodeStack supplies the enclosing tags. A
 * sub-tag parser set on an open tag is pushed onto parsers for the child names it recognises, and
 * popped afterwards. parseEnd then goes to the root parser.
 */
package com.ixledex.io.format;

import com.ixledex.io.ParserUtils;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.JSONParser;

/**
 * Json tag parsing support.<page> Depending on {@linkplain ContentHandler} for parsing raw json trees and implementing an {@linkplain ITagParser} on top of json entities.</page>
 */
public class JsonTagParser implements ContentHandler {

	/**
	 * A stack of parsers: the bottom entry is the parser given to parse, and sub-tag parsers sit
	 * above it only while their tags are being walked.
	 */
	private final Array<ITagParser<?, ?>> parsers = new Array<>();

	/**
	 * The tags that are currently open during the walk; each TagNode reads its ancestors from this
	 * shared array.
	 */
	private final Array<TagNode> nodeStack = new Array<>();

	/**
	 * The containers still being filled while tokens arrive: open objects, arrays and object
	 * entries.
	 */
	private final Array<Object> valueStack = new Array<>();

	/**
	 * Every failure, including the IllegalStateException thrown by this handler, reaches the
	 * caller as an IOException. The reader uses the platform's default charset.
	 */
	public static void parse(ITagParser<?, ?> parser, InputStream stream) throws IOException {
		try {
			JsonTagParser handler = new JsonTagParser(parser);
			new JSONParser().parse(new InputStreamReader(stream), handler);
		} catch (Throwable th) {
			throw ParserUtils.toIOException(th);
		}
	}

	private JsonTagParser(ITagParser<?, ?> parser) {
		this.parsers.add(parser);
	}

	@Override
	public final void startJSON() {
		this.valueStack.clear();
	}

	@Override
	public final boolean startObject() {
		JsonObject o = new JsonObject();
		// A nested object is attached to its enclosing array or entry before it is pushed, while
		// the outermost object has no container and lives only on the stack.
		if (!this.valueStack.isEmpty()) this.addValue(o);
		this.valueStack.push(o);
		return true;
	}

	@Override
	public final boolean startObjectEntry(String key) {
		ObjectEntry entry;
		entry = new ObjectEntry();
		entry.key = key;
		((JsonObject) this.valueStack.peek()).entries.add(entry);
		// The entry has already been appended to the object on top of the stack and stays pushed
		// until its single value arrives.
		this.valueStack.push(entry);
		return true;
	}

	@Override
	public final boolean primitive(Object value) {
		this.addValue(value);
		return true;
	}

	@Override
	public final boolean endObjectEntry() {
		this.valueStack.pop();
		return true;
	}

	@Override
	public final boolean endObject() {
		// When popping leaves the stack empty, this was the root object, so the tree is complete
		// and the tag callbacks run at this point rather than in endJSON.
		JsonObject o = (JsonObject) this.valueStack.pop();
		if (this.valueStack.isEmpty()) {
			this.parseObjectTags(o, 0);
			// Every sub-tag push in parseEntryTags is matched by a pop, so only the root parser
			// may remain here.
			if (this.parsers.size() != 1) throw new IllegalStateException();
			this.parsers.peek().parseEnd();
		}
		return true;
	}

	@Override
	public final boolean startArray() {
		Array<Object> a = new Array<>();
		this.addValue(a);
		this.valueStack.push(a);
		return true;
	}

	@Override
	public final boolean endArray() {
		this.valueStack.pop();
		return true;
	}

	@Override
	public final void endJSON() {
		// Every object, entry and array must have been closed.
		if (!this.valueStack.isEmpty()) throw new IllegalStateException();
	}

	/**
	 * With an array on top, the value is appended; with an entry on top, the value is set, and a
	 * second value throws because an entry holds exactly one. Any other top is left unchanged.
	 */
	private void addValue(Object value) {
		Object top;
		if ((top = this.valueStack.peek()) instanceof Array) {
			((Array<Object>) top).add(value);
		} else if (top instanceof ObjectEntry) {
			ObjectEntry entry;
			if ((entry = (ObjectEntry) top).value != null) throw new IllegalStateException();
			entry.value = value;
		}
	}

	private final void parseObjectTags(JsonObject object, int parentTagDepth) {
		// Leaf entries are skipped here because copyAttributes has already stored them as
		// attributes.
		for (ObjectEntry e : object.entries) if (!e.isLeaf()) this.parseEntryTags(e, parentTagDepth);
	}

	/**
	 * For example, "item": [{..}, {..}] produces two separate item tags, each with its own
	 * attributes and children, reported one after the other.
	 */
	private final void parseEntryTags(ObjectEntry entry, int parentTagDepth) {

		// sub tag parser?
		ITagParser subTagParser = null;
		Enum tag = null;
		boolean subTag = false;
		// The innermost open tag's sub-tag parser gets the first chance at the key; it is pushed
		// only if it recognises the key.
		if (!this.nodeStack.isEmpty()) {
			if ((subTagParser = this.nodeStack.peek().attributes.getSubTagParser()) != null && (tag = subTagParser.getTag(entry.key)) != null) {
				this.parsers.push(subTagParser);
				subTag = true;
			}
		}

		// Otherwise the parser on top of the stack resolves the key, replacing any sub-tag parser
		// that did not recognise it; if it also returns null, the entry and its whole subtree are
		// skipped.
		if (tag == null && (tag = (subTagParser = this.parsers.peek()).getTag(entry.key)) == null) return;
		for (JsonObject object : this.getObjects(entry)) {
			// At this point nodeStack.size() equals parentTagDepth, so the node is pushed at an
			// index equal to its depth, which getTagAt relies on.
			TagNode node = new TagNode(this.nodeStack, tag, parentTagDepth);
			// Attributes are copied before parseTag, so the parser sees all of them at once.
			JsonTagParser.copyAttributes(object, subTagParser, node);
			this.nodeStack.push(node);
			subTagParser.parseTag(tag, node.attributes);
			this.parseObjectTags(object, parentTagDepth + 1);
			subTagParser.parseTagEnd(tag, node.attributes);
			this.nodeStack.pop();
		}

		// clean?
		if (subTag) this.parsers.pop();
	}

	/**
	 * A single object gives a one-element list, an array gives every object found at any depth in
	 * document order (other elements are dropped), and any other value gives an empty list.
	 */
	private Array<JsonObject> getObjects(ObjectEntry entry) {
		if (entry.value instanceof JsonObject) {
			return Array.of(new JsonObject[]{(JsonObject) entry.value});
		} else if (entry.value instanceof Array) {
			Array<JsonObject> list = new Array<>();
			this.collectObjects(list, (Array<Object>) entry.value);
			return list;
		}
		return new Array<>();
	}

	private void collectObjects(Array<JsonObject> list, Array<Object> value) {
		for (Object o : value) {
			if (o instanceof JsonObject) {
				list.add((JsonObject) o);
			} else if (o instanceof Array) {
				this.collectObjects(list, (Array<Object>) o);
			}
		}
	}

	/**
	 * Only leaf entries are considered, and an entry is dropped when getAttributeId returns null
	 * for its key; otherwise its raw value is stored under the returned id.
	 */
	private static final void copyAttributes(Object object, ITagParser<?, ?> parser, TagNode tag) {
		if (object instanceof JsonObject) {
			for (ObjectEntry e : ((JsonObject) object).entries) {
				if (e.isLeaf()) {
					String id;
					if ((id = XmlTagParser.getAttributeId(parser, e.key)) != null) tag.attributes.map.put(id, e.value);
				}
			}
		}
	}

	/**
	 * Uses the shared nodeStack as its list of ancestors instead of holding its own parent link.
	 */
	final static class TagNode implements ITagParser.TagHierarchy {

		private final Array<TagNode> parent;

		private Object value;

		private int depth;

		final ITagParser.TagAttributes attributes;

		TagNode(Array<TagNode> parent, Object value, int depth) {
			this.parent = parent;
			this.value = value;
			this.depth = depth;
			this.attributes = new ITagParser.TagAttributes(this);
		}

		@Override
		public final Object getTagAt(int depth) {
			// Depth 0 is this node and 1 is its parent: a child stored at index 1 maps getTagAt(1)
			// to index 0, the top-level tag. Depth must lie between 0 and this node's own depth,
			// while the node is on the stack.
			return this.parent.get(this.depth - depth).value;
		}
	}

	final static class ObjectEntry {

		String key;

		Object value;

		/**
		 * An entry is a leaf unless its value is an object or an array that holds an object at any
		 * nesting level; for example [1, [2]] is a leaf, but [1, [{}]] is not.
		 */
		public final boolean isLeaf() {
			if (this.value instanceof JsonObject) return false;
			else if (this.value instanceof Array) return ObjectEntry.containsNoObject((Array<Object>) this.value);
			return true;
		}

		private static boolean containsNoObject(Array<Object> list) {
			for (Object o : list) {
				if (o instanceof JsonObject) return false;
				else if (o instanceof Array && !ObjectEntry.containsNoObject((Array<Object>) o)) return false;
			}
			return true;
		}
	}

	final static class JsonObject {

		Array<ObjectEntry> entries;

		JsonObject() {
			this.entries = new Array<>();
		}
	}
}
