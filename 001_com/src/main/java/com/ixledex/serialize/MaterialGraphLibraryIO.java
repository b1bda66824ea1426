package com.ixledex.serialize;

import app.engine.MaterialGraphLibraryParser;
import app.engine.XmlEntryList;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.model.asset.MaterialGraphLibrary;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Write/Read a library as XML or JSON.
 *
 */
public final class MaterialGraphLibraryIO
  extends XmlEntryList<MaterialGraph>
{
	public final static String XML_EXT = "material.xml";
	public final static String JSON_EXT = "material.json";

	private boolean writeDefaultValues = false;

	public MaterialGraphLibraryIO(String name) {
		super(name);
	}

	public MaterialGraphLibraryIO(String name, MaterialGraphLibrary library) {
		super(name, library);
	}

	public final boolean isWriteDefaultValues() {
		return writeDefaultValues;
	}

	public final void setWriteDefaultValues(boolean write) {
		writeDefaultValues = write;
	}

	/**
	 * Load entries from the material graph library
	 * @param library  The library to load from.
	 */
	public final void load(MaterialGraphLibrary library) {
		super.load(library);
	}

	/**
	 * Read material graphs from the input stream.
	 *
	 * @param stream  The Stream.
	 * @return Returns the read material graph library.
	 * @throws IOException  If the data could not be loaded.
	 */
	public static final MaterialGraphLibraryIO read(Stream stream)
		throws IOException
	{
		MaterialGraphLibraryParser parser = new MaterialGraphLibraryParser();
		try {
			// The suffix test ignores case. Any path not ending in material.json, including an
			// unknown suffix, is parsed as XML.
			if (stream.getPath().toLowerCase().endsWith(JSON_EXT))
			{
				JsonTagParser.parse(parser, stream.open());
			}
			else {
				XmlTagParser.parse(parser, stream.open());
			}
		}
		finally {
			// The stream is closed even when parsing throws, so the caller must not close it
			// again.
			stream.close();
		}

		// The caller receives the library the parser filled.
		return parser.library;
	}


	/**
	 * Write material graphs to output stream.
	 *
	 * @param stream  The output stream.
	 * @param format  Extension as format: one of "material.xml", "material.json".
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
			// Unlike read, only the exact lower-case extensions are accepted here, and anything
			// else is rejected before any output is written.
			throw new IllegalArgumentException("Bad format: "+format);
		}


		MaterialGraphLibraryParser.writeLibrary(stream, asXml, this);
	}

}
