/*
 * Reads and writes a named texture library as tags. Parsing a texture_library tag creates the
 * library; each texture tag installs a TextureParamRW as sub-parser, and at its end the parsed
 * TextureParam is added under the tag's name attribute. Texture entries therefore need the
 * texture_library tag to be parsed first. writeLibrary emits the same structure, so its output
 * matches what the parser expects.
 */
package app.engine;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.serialize.TextureLibraryIO;
import com.ixledex.serialize.TextureParamRW;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.texture.TextureParam;

import java.io.IOException;
import java.io.OutputStream;

public final class TextureLibraryParser implements ITagParser {
	
	public TextureLibraryIO library;
	
	enum TextureTag {
		texture_library,
		texture;
		
		/**
		 * Unknown names make valueOf throw, which is caught here so that getTag returns null for
		 * them.
		 */
		public static TextureTag fromName(final String name) {
			try {
				return TextureTag.valueOf(name);
			} catch(Throwable t) {}
			return null;
		}
	}
	
	@Override
	public final Class[] getAttributeClasses() {
		return new Class[] {
			Serializer.Attrib.class,
		};
	}

	@Override
	public final Enum getTag(final String name) {
		return TextureTag.fromName(name);
	}
	
	@Override
	public final void parseTag(final Enum tag, final TagAttributes tagAttributes) {
		final TextureTag textureTag = (TextureTag)tag;
		switch(textureTag) {
			case texture_library: {
				library = new TextureLibraryIO(tagAttributes.getAttribValueAsString(Serializer.Attrib.name));
				break;
			}
			case texture: {
				// pass attribute tag parser down
				tagAttributes.setSubTagParser(new TextureParamRW());
				break;
			}
		}
	}
	
    @Override
    public final void parseTagContains(final Enum tag, final TagContains tagCont) {
    }
	
	@Override
	public final void parseTagEnd(final Enum tag, final TagAttributes tagAttributes) {
		final TextureTag textureTag = (TextureTag)tag;
		// Only texture end tags do work; the end of texture_library needs nothing more, since the
		// library was created at its start.
		switch(textureTag) {
			case texture: {
				final String textureName = tagAttributes.getAttribValueAsString(Serializer.Attrib.name);
				final TextureParam textureParam = ((TextureParamRW)tagAttributes.getSubTagParser()).get();
				library.add(new XmlEntry<>(textureName, textureParam));
				break;
			}
		}
	}

	@Override
	public final void parseEnd() {
	}
	
	/**
	 * The writer is closed in the finally block even when writing fails; writeDefault and
	 * ignoreTarget are passed on unchanged to the per-texture parameter writer.
	 */
	public final static void writeLibrary(final OutputStream out, final boolean compressXml, final TextureLibraryIO library, final boolean writeDefault, final boolean ignoreTarget) throws IOException {
		final ITagWriter tw = ModelLibraryParser.createWriter(out, compressXml);
		try {
			tw.writeTag(TextureTag.texture_library);
			tw.writeTagAttribute(Serializer.Attrib.name, library.getName());
			for(final XmlEntry<TextureParam> xmlEntry : library.getEntries()) {
		    	tw.writeTag(TextureTag.texture);
	    		tw.writeTagAttribute(Serializer.Attrib.name, xmlEntry.name);
				TextureParamRW.writeTextureParam(tw, xmlEntry.value, writeDefault, ignoreTarget);
		    	tw.endTag();
			}
	    	tw.endTag();
		}
		finally {
			tw.close();
		}
	}
}
