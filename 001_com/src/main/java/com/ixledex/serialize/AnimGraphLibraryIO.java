package com.ixledex.serialize;

import app.engine.AnimGraphLibraryParser;
import app.engine.XmlEntryList;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.model.asset.AnimGraphLibrary;

import java.io.IOException;
import java.io.OutputStream;

public final class AnimGraphLibraryIO
  extends XmlEntryList<AnimGraph>
{
	public final static String XML_EXT = "anim.xml";
	public final static String JSON_EXT = "anim.json";

	private boolean writeDefaultValues = false;

	public AnimGraphLibraryIO(String name) {
		super(name);
	}

	public AnimGraphLibraryIO(String name, AnimGraphLibrary library) {
		super(name, library);
	}

	public final boolean isWriteDefaultValues() {
		return writeDefaultValues;
	}

	public final void setWriteDefaultValues(boolean write) {
		writeDefaultValues = write;
	}

	/**
	 * Load entries from the anim graph library
	 * @param library  The library to load from.
	 */
	public final void load(AnimGraphLibrary library) {
		super.load(library);
	}

	/**
	 * Read anim graphs from the input stream.
	 *
	 * @param stream  The Stream.
	 * @return Returns the read anim graph library.
	 * @throws IOException  If the data could not be loaded.
	 */
	public static final AnimGraphLibraryIO read(Stream stream)
		throws IOException
	{
		AnimGraphLibraryParser parser = new AnimGraphLibraryParser();
		try {
			// The suffix test ignores case. Any path not ending in anim.json, including an unknown
			// suffix, is parsed as XML.
			if (stream.getPath().toLowerCase().endsWith(JSON_EXT))
			{
				JsonTagParser.parse(parser, stream.open());
			}
			else {
				XmlTagParser.parse(parser, stream.open());
			}
		}
		finally {
			// The stream is closed even when parsing throws.
			stream.close();
		}

		return parser.library;
	}


	/**
	 * Write anim graphs to output stream.
	 *
	 * @param stream  The output stream.
	 * @param format  Extension as format: one of "anim.xml", "anim.json".
	 */
	@Override
	public final void write(OutputStream stream, String format)
		throws IOException
	{
		boolean asXml;
		if (XML_EXT.equals(format)) {
			asXml = true;
		}
		else if (JSON_EXT.equals(format)){
			asXml = false;
		}
		else {
			// Unlike read, only the exact lower-case extensions are accepted here.
			throw new IllegalArgumentException("Bad format: "+format);
		}


		AnimGraphLibraryParser.writeLibrary(stream, asXml, this);
	}


}
