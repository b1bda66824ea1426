/*
 * Reads and writes a named library of material graphs as tags, in XML or JSON. The materialGraphs
 * tag creates the library. Each materialGraph tag resets the single MaterialGraphRW with an empty
 * graph and passes nested tags to it. When that tag closes, the completed graph is added under its
 * name attribute, so the outer tag has to be parsed first. writeLibrary writes the same nesting
 * through ModelLibraryParser.createWriter and closes the writer in every case.
 */
package app.engine;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.serialize.MaterialGraphLibraryIO;
import com.ixledex.serialize.MaterialGraphRW;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public final class MaterialGraphLibraryParser implements ITagParser{

    /**
     * Parse result read by the caller. Each materialGraphs tag replaces it with a new library.
     */
    public MaterialGraphLibraryIO library;
    /**
     * Shared across all entries. Only its graph field changes between entries.
     */
    private final MaterialGraphRW materialGraphRW = new MaterialGraphRW();

    @Override
    public final Class[] getAttributeClasses(){
        return new Class[]{Serializer.Attrib.class};
    }

    @Override
    public final void parseTag(final Enum tag,final TagAttributes attributes){
        switch ((MaterialGraphTag)tag){
            case materialGraphs:
                library = new MaterialGraphLibraryIO(attributes.getAttribValueAsString(Serializer.Attrib.name));
                break;

            case materialGraph:
                // A fresh graph per entry keeps one entry's nodes from leaking into the next.
                materialGraphRW.materialGraph = new MaterialGraph();
                attributes.setSubTagParser(materialGraphRW);
                break;

        }
    }

    @Override
    public final void parseTagEnd(Enum tag, TagAttributes attributes){
        switch((MaterialGraphTag)tag){
            case materialGraph:
                final String animGraphName = attributes.getAttribValueAsString(Serializer.Attrib.name);
                // The name attribute is fetched at tag end and stored with the graph the reader
                // produced.
                library.add(new XmlEntry<>(animGraphName, materialGraphRW.get()));
                break;
        }
    }

    @Override
    public final void parseTagContains(Enum tag, TagContains tagContains){
    }

    @Override
    public final Enum getTag(String name){
        // Names that match no constant give null rather than an exception.
        return MaterialGraphTag.fromName(name);
    }

    @Override
    public final void parseEnd(){

    }

    public static final void writeLibrary(final OutputStream output,final boolean xml,final MaterialGraphLibraryIO library) throws IOException{
        final ITagWriter writer = ModelLibraryParser.createWriter(output,xml);
        try{
            // A single map serves every graph written by this call.
            final HashMap datas = new HashMap<>();
            final MaterialGraphRW rw = new MaterialGraphRW();
            writer.writeTag(MaterialGraphTag.materialGraphs);
            writer.writeTagAttribute(Serializer.Attrib.name,library.getName());

            for(final XmlEntry<MaterialGraph> e : library.getEntries()){
                writer.writeTag(MaterialGraphTag.materialGraph);
                writer.writeTagAttribute(Serializer.Attrib.name,e.name);
                // Each graph body is written inside its own materialGraph tag, and the library's
                // write-default-values setting is passed through.
                rw.write(writer,e.value,datas,library.isWriteDefaultValues());
                writer.endTag();
            }
            writer.endTag();
        }finally{
            // Closing in finally releases the writer even after a failed write.
            writer.close();
        }
    }

    enum MaterialGraphTag{
        materialGraphs,
        materialGraph;

        public static MaterialGraphTag fromName(String s){
            // Matches constant names exactly. A null or unknown name is caught and turned into
            // null.
            try{
                return valueOf(s);
            }catch(Throwable t){
                return null;
            }
        }
    }
}
