/*
 * Drives a tag-parser callback interface from a SAX stream. Element names are looked up as enum
 * tags, known attributes are collected, and start, text and end events are forwarded to the active
 * parser. Two stacks work together: tags holds one entry per open element, or null for an
 * unrecognised one whose whole subtree is then skipped. parsers holds the root parser plus any
 * sub-tag parser an enclosing tag supplied. Text is gathered in one shared buffer for the
 * innermost tag, and parsing must end with only the root parser left.
 */
package com.ixledex.io.format;

import com.ixledex.io.ParserUtils;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlTagParser extends DefaultHandler {

    public static void parse(ITagParser<?, ?> pars, InputStream in) throws IOException {
        try {
            var factory = SAXParserFactory.newInstance();
            try {
                // External DTD loading and external entities are turned off. Each feature is set
                // in its own try because a given SAX implementation may not support it, and one
                // unsupported feature must not stop the others or the parse.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                        false);
            } catch (Throwable t) {
            }
            // Do not resolve external entities
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (Throwable t) {
            }
            try {
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Throwable t) {
            }
            var parser = factory.newSAXParser();
            var reader = new XmlTagParser(pars);
            parser.parse(new InputSource(in), reader);
        } catch (SAXException e) {
            // Both checked parser exceptions become IOException, so callers handle one type.
            throw ParserUtils.toIOException(e);
        } catch (ParserConfigurationException e) {
            throw ParserUtils.toIOException(e);
        }
    }

    private final Array<ITagParser<?, ?>> parsers = new Array<>();
    protected final Array<OpenTag> tags = new Array<>();
    /**
     * Shared by all open tags, but only the innermost one buffers at a time, which is why
     * startElement flushes the parent first.
     */
    private final char[] textBuffer = new char[1024];

    private XmlTagParser(ITagParser<?, ?> parser) {
        this.parsers.add(parser);
    }

    @Override
    public final void startElement(String uri, String localName, String name, Attributes in)
            throws SAXException {
        Enum<?> tag = null;
        ITagParser parser = null;
        boolean pushed = false;

        // Text buffered for the enclosing tag is delivered before a child can reuse the buffer.
        if (!tags.isEmpty() && tags.peek() != null) {
            flushText(tags.peek());
        }

        // Leaving tag null here keeps the whole subtree of an unrecognised element unknown, since
        // a null entry is pushed below.
        if (!tags.isEmpty() && tags.peek() == null) {
            // Inside an unknown tag: ignore its children
        } else {
            if (name == null || name.length() <= 0) {
                name = localName;
            }

            if (!tags.isEmpty()) {
                // An enclosing tag may hand over a sub-tag parser. It is used only if it
                // recognises the name, and it is pushed so that events up to this element's end go
                // to it.
                parser = tags.peek().attributes.getSubTagParser();
                if (parser != null) {
                    tag = parser.getTag(name);
                    if (tag != null) {
                        parsers.push(parser);
                        pushed = true;
                    }
                }
            }

            if (tag == null) {
                parser = parsers.peek();
                tag = parser.getTag(name);
            }
        }

        if (tag == null) {
            tags.push(null);
            return;
        }

        var newTag = new OpenTag(tag, tags.size(), pushed);
        for (int a = 0; a < in.getLength(); a++) {
            localName = in.getLocalName(a);
            if (localName.length() == 0) {
                localName = in.getQName(a);
            }
            // An attribute is kept only if one of the parser's attribute enums has a constant of
            // that name; all others are dropped.
            name = getAttributeId(parser, localName);

            if (name != null) {
                var value = in.getValue(a);
                newTag.attributes.map.put(name, value);
            }
        }

        // The tag is pushed before parseTag, so its hierarchy view already resolves this tag at
        // level 0.
        tags.push(newTag);
        parser.parseTag(tag, newTag.attributes);
    }

    @Override
    public final void characters(char[] ch, int start, int length) throws SAXException {
        var tag = tags.peek();
        if (tag != null) {
            // A value of -1 means nothing has been buffered since the last flush.
            if (tag.textLength < 0) {
                tag.textLength = 0;
            }
            // On overflow the buffered text is delivered first; for example, 1000 buffered chars
            // plus 100 new ones send the 1000 and start a fresh buffer with the 100. A single
            // chunk larger than the buffer, say 2000 chars, is then passed straight from ch.
            if (tag.textLength + length > textBuffer.length) {
                flushText(tag);

                tag.textLength = 0;
                if (tag.textLength + length > textBuffer.length) {
                    ((ITagParser) parsers.peek()).parseTagContains(tag.tag,
                            new ITagParser.TagContains(tag.attributes, ch, start, length));
                    return;
                }
            }

            System.arraycopy(ch, start, textBuffer, tag.textLength, length);
            tag.textLength += length;
        }
    }

    @Override
    public final void endElement(String uri, String localName, String name) throws SAXException {
        var tag = tags.peek();
        if (tag != null) {
            // Remaining text goes out before parseTagEnd. The end event goes to the parser that
            // received the start, which is popped afterwards only if this tag pushed it.
            flushText(tag);
            ((ITagParser) parsers.peek()).parseTagEnd(tag.tag, tag.attributes);
            if (tag.pushedParser) {
                parsers.pop();
            }
        }
        // Null entries are popped as well, so the stack stays in step with the XML nesting.
        tags.pop();
    }

    @Override
    public final void endDocument() throws SAXException {
        // A sub-tag parser still on the stack means pushes and pops did not balance, reported
        // before parseEnd is called.
        if (parsers.size() != 1) {
            throw new IllegalStateException();
        }
        parsers.peek().parseEnd();
    }

    private final void flushText(OpenTag tag) {
        if (tag.textLength > 0) {
            ((ITagParser) parsers.peek()).parseTagContains(tag.tag, new ITagParser.TagContains(tag.attributes, textBuffer, 0, tag.textLength));
        }
        // Reset to -1 even when nothing was sent, so the next characters call restarts at the
        // buffer start.
        tag.textLength = -1;
    }

    static String getAttributeId(ITagParser<?, ?> parser, String name) {
        for (Class clazz : parser.getAttributeClasses()) {
            try {
                // The first attribute enum class with a constant of that exact name wins, and its
                // canonical name is returned. valueOf throws for the other classes, which moves
                // the loop on; the method returns null if none match.
                return Enum.valueOf(clazz, name).name();
            } catch (Throwable t) {
                continue;
            }
        }
        return null;
    }

    final class OpenTag implements ITagParser.TagHierarchy {

        final Enum<?> tag;
        private int depth;
        final boolean pushedParser;
        final ITagParser.TagAttributes<?, ?> attributes;
        protected int textLength;
        private XmlTagParser owner = XmlTagParser.this;

        OpenTag(Enum<?> tag, int depth, boolean pushedParser) {
            this.tag = tag;
            // depth is this tag's index in the tags stack.
            this.depth = depth;
            this.pushedParser = pushedParser;
            this.attributes = new ITagParser.TagAttributes<>(this);
            this.textLength = -1;
        }

        @Override
        public final Object getTagAt(int up) {
            // up counts levels above this tag: 0 is this tag and 1 is its parent. Ancestors are
            // never null entries, because children of unknown elements are skipped.
            return owner.tags.get(depth - up).tag;
        }
    }
}
