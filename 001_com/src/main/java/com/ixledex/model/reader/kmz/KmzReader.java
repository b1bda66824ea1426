/*
 * Reads a KMZ archive as a model. It parses doc.kml inside the zip to get the path of the embedded
 * COLLADA file, then passes that file to ColladaReader with settings changed so textures resolve
 * inside the archive.
 */
package com.ixledex.model.reader.kmz;

import app.engine.KmlModelParser;

import com.ixledex.io.Stream;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.dae.ColladaReader;

import java.io.IOException;

public final class KmzReader implements IModelReader {

    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        Stream stream = settings.stream;
        // For a stream path of /m/car.kmz this gives zip:/m/car.kmz!/, so doc.kml is addressed as
        // zip:/m/car.kmz!/doc.kml.
        String zipPath = "zip:" + stream.getPath() + "!/";

        // -- read kml file, containing reference to model collada file
        Stream kml = new Stream(zipPath + "doc.kml");
        KmlModelParser parser = new KmlModelParser();
        try {
            XmlTagParser.parse(parser, kml.open());
        } finally {
            kml.close();
        }
        String modelPath = parser.modelHref;

        // -- read collada file
        ModelReaderSettings settings2 = settings.clone();
        // The href read from doc.kml is taken relative to the archive root.
        settings2.stream = new Stream(zipPath + modelPath);
        settings2.addPathInTextureFinder = false;
        settings2.prependTexturePath = settings2.stream.getLocation();
        // Ensures a texture name can be appended directly to the location.
        if (!settings2.prependTexturePath.endsWith("/")) {
            settings2.prependTexturePath += "/";
        }
        // The name comes from the outer KMZ settings, not from the inner COLLADA file.
        model.name = settings.getId();
        ColladaReader reader = new ColladaReader();
        reader.read(model, settings2, true);
    }

    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return "kmz".equalsIgnoreCase(settings.getFormatExtension());
    }

}
