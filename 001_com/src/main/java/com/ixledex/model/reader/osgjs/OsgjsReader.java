/*
 * Reads an OSGJS model: the model takes the settings id as its name, the stream location is
 * registered, and the JSON is streamed through JsonTagParser into an OsgjsModelReader. After the
 * stream is closed, meshes are built from the parsed root node and the settings post-processing
 * runs. Meshes can only be built once parsing has finished, because the node tree is incomplete
 * until then.
 */
package com.ixledex.model.reader.osgjs;

import app.engine.OsgjsModelReader;

import com.ixledex.io.Stream;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;

public class OsgjsReader implements IModelReader {

    /*-------------------------------------------
        Constructor(s)
     -------------------------------------------*/
    public OsgjsReader() {}

    /*-------------------------------------------
        Methods
     -------------------------------------------*/
    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        Stream stream = settings.stream;

        model.name = settings.getId();
        settings.registerPath(model.assets, stream.getLocation());

        OsgjsModelReader reader = new OsgjsModelReader(settings);

        InputStream is = stream.open();
        settings.fireStreamAccess_(stream);
        try {
            // parse JSON nodes into usable struct objects
            JsonTagParser.parse(reader, is);
        }
        finally {
            // Closed in a finally block, so a parse failure does not leave the stream open.
            stream.close();
        }

        // build meshes starting from the root node
        reader.buildMeshes(model, null, reader.rootNode);
        settings.postProcess(model);
    }

    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        // Only the file extension decides support, compared without case, so "OSGJS" is accepted
        // as well.
        return "osgjs".equalsIgnoreCase(settings.getFormatExtension());
    }

}
