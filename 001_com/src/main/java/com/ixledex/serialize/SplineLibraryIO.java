/*
 * Holds a named list of splines and loads or saves it as XML or JSON, leaving the tag handling to
 * SplineLibraryRW.
 */
package com.ixledex.serialize;

import app.engine.XmlEntryList;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.model.asset.SplineLibrary;
import com.ixledex.spline.Spline;

import java.io.IOException;
import java.io.OutputStream;

public final class SplineLibraryIO extends XmlEntryList<Spline>{
	
	public static final String XML_EXT = "spline.xml";
	public static final String JSON_EXT = "spline.json";
	
	public SplineLibraryIO(String id){
		super(id);
	}
	
	public SplineLibraryIO(String id, SplineLibrary buffer){
		super(id, buffer);
	}
	
	public final void load(SplineLibrary buffer){
		super.load(buffer);
	}
	
	public static SplineLibraryIO read(Stream stream) throws IOException{
		SplineLibraryRW parser = new SplineLibraryRW();
		try{
			// The format is picked from the path, ignoring case: a path ending in spline.json is
			// read as JSON, and any other path as XML.
			if(stream.getPath().toLowerCase().endsWith(JSON_EXT)){
				JsonTagParser.parse(parser, stream.open());
			}else{
				XmlTagParser.parse(parser, stream.open());
			}
		}finally{
			stream.close();
		}
		// Null if the input held no spline_library tag.
		return parser.library;
	}

	@Override
	public final void write(OutputStream out, String fileExt) throws IOException{
		boolean xml;
		// Unlike read, the extension must match exactly; for example "SPLINE.XML" is rejected with
		// IllegalArgumentException.
		if(XML_EXT.equals(fileExt)) xml = true;
		else if(JSON_EXT.equals(fileExt)) xml = false;
		else throw new IllegalArgumentException("Bad format: "+fileExt);
		SplineLibraryRW.writeLibrary(out, xml, this);
	}
}
