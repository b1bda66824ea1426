/*
 * Holds a list of world descriptions and reads or writes them as XML or JSON. On read the stream
 * path's suffix picks the format; on write an exact format string does. All tag handling lives in
 * WorldLibraryRW.
 */
package com.ixledex.tutorial.util.io;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Objects;

public class WorldLibraryIO{

	/**
	 * These suffixes are also the only format strings write accepts.
	 */
	public static final String XML_EXT  = "world.xml";
	public static final String JSON_EXT = "world.json";
	
	/**
	 * Constant names are matched to file tag names through valueOf, so renaming one breaks reading
	 * files that use it.
	 */
	enum Tag{
		worlds,
		world,
		model_library,
		spline_library,
		animgraph_library,
		materialgraph_library,
		texture_library,
	    instance,
	    model,
	    transform,
	    pos, rot, scl,
		@Deprecated
	    animation,
	    ;

		public static Tag findTag(String s){
			try{
				// Unknown or null names give null instead of an exception.
				return valueOf(s);
			}catch(Throwable t){
				return null;
			}
		}
	}
	
	private final Array<WorldIO> worlds;
	
	public WorldLibraryIO()
	{
		this.worlds = new Array<>();
	}
	
	public final void add(WorldIO world)
	{
		this.worlds.add(world);
	}
	
	public final Array<WorldIO> getEntries()
	{
		return this.worlds;
	}
	
	public final WorldIO find(String name)
	{
		for(WorldIO world: this.worlds){
			if(Objects.equals(name, world.getName())){
				return world;
			}
		}
		return null;
	}
	
	public final void sort()
	{
		Collections.sort(this.worlds);
		for(WorldIO world: this.worlds){
			world.sort();
		}
	}
	
	public static final WorldLibraryIO read(Stream stream) throws IOException
	{
		WorldLibraryRW parser = new WorldLibraryRW();
		try{
			// The suffix check ignores case, and any path not ending in the JSON suffix is parsed
			// as XML.
			if(stream.getPath().toLowerCase().endsWith(JSON_EXT)){
				JsonTagParser.parse(parser, stream.open());
			}else{
				XmlTagParser.parse(parser, stream.open());
			}
		}finally{
			// The stream is closed even when parsing throws.
			stream.close();
		}
		
		WorldLibraryIO worldLibrary = new WorldLibraryIO();
		// The new library's list is replaced by the parsed worlds.
		worldLibrary.worlds.set(parser.get());
		return worldLibrary;
	}
	
	public final void write(OutputStream os, String format) throws IOException
	{
		boolean xml = false;
		// Case-sensitive: only "world.xml" or "world.json" exactly is accepted.
		if(WorldLibraryIO.XML_EXT.equals(format)){
			xml = true;
		}else if(WorldLibraryIO.JSON_EXT.equals(format)){
			xml = false;
		}else{
			throw new IllegalArgumentException("Bad format: " + format);
		}
		WorldLibraryRW.writeWorldLibrary(os, xml, this);
	}
}
