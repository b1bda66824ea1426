/*
 * Reads and writes a named library of model reader settings, and supplies the writer factory that
 * the graph library parsers also use. While parsing, model_library creates the library and each
 * model tag gets its own ModelRW sub-parser. At the end of that tag, the settings are taken back
 * from the sub-parser, given the tag's name as id, and added. writeLibrary writes one model tag
 * per entry, delegating the body to ModelRW.writeModel.
 */
package app.engine;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.serialize.ModelRW;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;

public final class ModelLibraryParser implements ITagParser {

    /**
     * Filled during parsing and read by the caller afterwards. Each model_library tag replaces it.
     */
    public ModelLibraryIO library;

    @Override
    public final Class[] getAttributeClasses(){
        return new Class[]{Serializer.Attrib.class};
    }

    @Override
    public final void parseTag(final Enum tag, final TagAttributes attributes){
        switch((ModelLibraryTag)tag){
            case model_library:
                library = new ModelLibraryIO(attributes.getAttribValueAsString(Serializer.Attrib.name));
                break;

            case model:
                // A new reader per model. At tag end it is fetched back through getSubTagParser
                // rather than kept in a field.
                attributes.setSubTagParser(new ModelRW());
                break;

        }
    }

    @Override
    public final void parseTagEnd(Enum tag,TagAttributes attributes){
        switch((ModelLibraryTag)tag){
            case model:
                final ModelRW rw = (ModelRW)attributes.getSubTagParser();
                final ModelReaderSettings settings = rw.get();
                // The id comes from the tag's name attribute and is set after the reader finishes,
                // replacing any id the reader produced.
                settings.id = attributes.getAttribValueAsString(Serializer.Attrib.name);
                library.add(settings);
                break;
        }
    }

    @Override
    public final void parseTagContains(Enum tag, TagContains tagContains){
    }

    @Override
    public final Enum getTag(final String name){
        return ModelLibraryTag.fromName(name);
    }

    @Override
    public final void parseEnd(){

    }

    public static final void writeLibrary(final OutputStream output,final boolean xml,final ModelLibraryIO library) throws IOException{
        final ITagWriter writer = createWriter(output,xml);
        try{
            writer.writeTag(ModelLibraryTag.model_library);
            writer.writeTagAttribute(Serializer.Attrib.name,library.getName());

            for(final ModelReaderSettings e : library.getEntries()){
                writer.writeTag(ModelLibraryTag.model);
                writer.writeTagAttribute(Serializer.Attrib.name,e.getId());
                // Writes the model body inside the model tag, honouring the library's
                // write-default-values setting.
                ModelRW.writeModel(writer, e,library.isWriteDefaultValues());
                writer.endTag();
            }
            writer.endTag();
        }finally{
            // The writer is closed whether or not writing succeeds.
            writer.close();
        }
    }

    public static final ITagWriter createWriter(final OutputStream output,final boolean xml) throws IOException{
        // Returns an XmlWriter when xml is true and a JsonWriter otherwise.
        return ((ITagWriter)((xml)?(new XmlWriter(output)):(new JsonWriter(output))));
    }

    enum ModelLibraryTag{
        model_library,
        model;

        public static ModelLibraryTag fromName(String s){
            // Exact, case-sensitive match. Unknown or null names give null.
            try{
                return valueOf(s);
            }catch(Throwable t){
                return null;
            }
        }
    }
}
