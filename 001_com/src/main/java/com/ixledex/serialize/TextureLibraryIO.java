/*
 * Holds a named list of texture parameters and loads or saves it as XML or JSON through
 * TextureLibraryParser, passing two saving flags along when writing.
 */
package com.ixledex.serialize;

import app.engine.TextureLibraryParser;
import app.engine.XmlEntryList;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.texture.TextureParam;

import java.io.IOException;
import java.io.OutputStream;

public final class TextureLibraryIO extends XmlEntryList<TextureParam>{
	
	public static final String XML_EXT = "texture.xml";
	public static final String JSON_EXT = "texture.json";
	
	//Saving
	private boolean writeDefaultValues = false;
	/**
	 * Both flags are read only by write, which hands them to TextureLibraryParser.writeLibrary;
	 * they start as false and true.
	 */
	private boolean ignoreTarget = true;
	
	public TextureLibraryIO(String id){
		super(id);
	}
	
	public TextureLibraryIO(String id, TextureLibrary library){
		super(id, library);
	}
	
	public final boolean isWriteDefaultValues() {
		return writeDefaultValues;
	}

	public final void setWriteDefaultValues(boolean writeDefaultValues) {
		this.writeDefaultValues = writeDefaultValues;
	}

	public final void setIgnoreTarget(boolean ignoreTarget) {
		this.ignoreTarget = ignoreTarget;
	}

	public final boolean isIgnoreTarget() {
		return ignoreTarget;
	}

	public final void load(TextureLibrary library){
		super.load(library);
	}
	
	public static TextureLibraryIO read(Stream stream) throws IOException{
		TextureLibraryParser parser = new TextureLibraryParser();
		try{
			// A path ending in texture.json, in any case, is parsed as JSON, and every other path
			// as XML.
			if(stream.getPath().toLowerCase().endsWith(JSON_EXT)){
				JsonTagParser.parse(parser, stream.open());
			}else{
				XmlTagParser.parse(parser, stream.open());
			}
		}finally{
			stream.close();
		}
		return parser.library;
	}

	@Override
	public final void write(OutputStream out, String fileExt) throws IOException{
		boolean xml;
		// The extension must equal XML_EXT or JSON_EXT exactly; anything else throws
		// IllegalArgumentException.
		if(XML_EXT.equals(fileExt)) xml = true;
		else if(JSON_EXT.equals(fileExt)) xml = false;
		else throw new IllegalArgumentException("Bad format: "+fileExt);
		TextureLibraryParser.writeLibrary(out, xml, this, writeDefaultValues, ignoreTarget);
	}
}
