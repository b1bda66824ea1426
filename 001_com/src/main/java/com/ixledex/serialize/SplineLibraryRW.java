/*
 * Parses and writes a spline library. The root tag creates the SplineLibraryIO, and each spline
 * tag hands its contents to a fresh SplineRW sub-parser. At the spline end tag, that parser's
 * Spline is added under the tag's name attribute. writeLibrary produces the same structure in
 * reverse.
 */
package com.ixledex.serialize;

import app.engine.ModelLibraryParser;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.serialize.api.Serializer.Attrib;
import com.ixledex.spline.Spline;

import java.io.IOException;
import java.io.OutputStream;

public final class SplineLibraryRW implements ITagParser{
	/**
	 * Set by the spline_library tag and read directly by SplineLibraryIO.read; null until then.
	 */
	SplineLibraryIO library;
	
	SplineLibraryRW(){
		
	}
	
	@Override
	public Class[] getAttributeClasses() {
		return new Class[]{Attrib.class};
	}
	
	public static final void writeLibrary(OutputStream out, boolean xml, SplineLibraryIO library) throws IOException{
		ITagWriter w = ModelLibraryParser.createWriter(out, xml);
		try{ 
			w.writeTag(Tag.spline_library);{
				w.writeTagAttribute(Attrib.name, library.getName());
				
				for(XmlEntry<Spline> s: library.getEntries()){
					w.writeTag(Tag.spline);{
						w.writeTagAttribute(Attrib.name, s.name);
						SplineRW.writeSpline(w, s.value);
					} w.endTag();
				}
				
			} w.endTag();
		} finally{
			// Closed in finally, so the writer is released even when writing a spline fails.
			w.close();
		}
	}

	@Override
	public void parseEnd() {
		
	}

	@Override
	public void parseTagEnd(Enum tag, TagAttributes att) {
		switch((Tag)tag){
		case spline:{
			String name = att.getAttribValueAsString(Attrib.name);
			// The sub-parser installed in parseTag has received every nested tag by now, so its
			// spline is complete. Adding it needs a spline_library tag to have come first.
			Spline s = ((SplineRW) att.getSubTagParser()).get();
			library.add(new XmlEntry<Spline>(name, s));
		}break;
		}
	}

	@Override
	public void parseTagContains(Enum tag, TagContains contains) {
		
	}

	@Override
	public void parseTag(Enum tag, TagAttributes att) {
		switch((Tag)tag){
		case spline_library:
			String name = att.getAttribValueAsString(Attrib.name);
			library = new SplineLibraryIO(name);
			break;
		case spline: att.setSubTagParser(new SplineRW());
			break;
		}
	}

	@Override
	public Enum getTag(String tag) {
		return Tag.findTag(tag);
	}

	public enum Tag{
		spline_library,
		spline;
		
		public static Tag findTag(String val){
			try {
				return Tag.valueOf(val);
			} catch (Throwable e) {
				return null;
			}
		}
	}
}
