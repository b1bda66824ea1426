/*
 * Reads and writes a named library of animation graphs as tags, in XML or JSON. While parsing, an
 * animGraphs tag creates the library. Each animGraph tag then gives the shared AnimGraphRW a fresh
 * graph and hands its sub-tags to it, and the end of that tag stores the built graph under its
 * name attribute. Because of this, an animGraphs tag must come before any animGraph. writeLibrary
 * emits the same layout and closes the writer even when writing fails.
 */
package app.engine;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.serialize.AnimGraphLibraryIO;
import com.ixledex.serialize.AnimGraphRW;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public final class AnimGraphLibraryParser implements ITagParser{

    /**
     * Holds the parse result for the caller. A new library replaces it each time an animGraphs tag
     * opens.
     */
    public AnimGraphLibraryIO library;
    /**
     * A single reader is reused for every graph entry. Its graph is replaced when each entry
     * starts.
     */
    private final AnimGraphRW animGraphRW = new AnimGraphRW();

    @Override
    public final Class[] getAttributeClasses(){
        return new Class[]{Serializer.Attrib.class};
    }

    @Override
    public final void parseTag(final Enum tag, final TagAttributes attributes){
        switch((AnimGraphTag)tag){
            case animGraphs:
                library = new AnimGraphLibraryIO(attributes.getAttribValueAsString(Serializer.Attrib.name));
                break;

            case animGraph:
                // Creates a new graph before delegating, so entries never share a graph object.
                animGraphRW.animGraph = new AnimGraph();
                attributes.setSubTagParser(animGraphRW);
                break;

        }
    }

    @Override
    public final void parseTagEnd(Enum tag, TagAttributes attributes){
        switch((AnimGraphTag)tag){
            case animGraph:
                final String animGraphName = attributes.getAttribValueAsString(Serializer.Attrib.name);
                // The name is read from the same tag's attributes when the tag ends, and the
                // finished graph is paired with it.
                library.add(new XmlEntry<>(animGraphName, animGraphRW.get()));
                break;
        }
    }

    @Override
    public final void parseTagContains(Enum tag, TagContains tagContains){
    }

    @Override
    public final Enum getTag(String name){
        // Unknown tag names map to null instead of throwing.
        return AnimGraphTag.fromName(name);
    }

    @Override
    public final void parseEnd(){

    }

    public static final void writeLibrary(final OutputStream output,final boolean xml,final AnimGraphLibraryIO library) throws IOException{
        final ITagWriter writer = ModelLibraryParser.createWriter(output,xml);
        try{
            // One map is shared across every graph written in this call and is passed to each
            // rw.write.
            final HashMap datas = new HashMap<>();
            final AnimGraphRW rw = new AnimGraphRW();
            writer.writeTag(AnimGraphTag.animGraphs);
            writer.writeTagAttribute(Serializer.Attrib.name,library.getName());

            for(final XmlEntry<AnimGraph> e : library.getEntries()){
                writer.writeTag(AnimGraphTag.animGraph);
                writer.writeTagAttribute(Serializer.Attrib.name,e.name);
                rw.write(writer,e.value,datas,library.isWriteDefaultValues());
                writer.endTag();
            }
            writer.endTag();
        }finally{
            writer.close();
        }
    }

    enum AnimGraphTag{
        animGraphs,
        animGraph;

        public static AnimGraphTag fromName(String s){
            try{
                // Requires an exact, case-sensitive constant name. Any failure, including a null
                // name, yields null.
                return valueOf(s);
            }catch(Throwable t){
                return null;
            }
        }
    }



}
