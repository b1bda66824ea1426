/*
 * Reads a LightWave object file into a model. The stream is wrapped as a big-endian IFF reader,
 * and the leading FORM chunk and its four-byte form type are checked. An LWO2 form is parsed into
 * a mesh and converted, with an optional motion loaded from a separate animation stream. The
 * parser's reader and file name are set for the parse and cleared afterwards, and the stream is
 * closed before postProcess runs on the finished model.
 */
package com.ixledex.model.reader.lwo;

import app.engine.IffReader;
import app.engine.LwoAnimationLoader;
import app.engine.LwoFormReader;
import app.engine.LwoLoader;
import app.engine.LwoParser;
import app.engine.LwsScene;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public final class LwoReader implements IModelReader {

    protected static final boolean DEBUG = false;

    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {

        Stream stream = settings.stream;
        model.name = settings.getId();
        // Registers the file's folder with the model's assets before any parsing starts.
        settings.registerPath(model.assets, stream.getLocation());
        try {
            try (InputStream in = stream.open();
                 IByteInputStream is = IByteInputStream.of(in, ByteOrder.BIG_ENDIAN)) {
                settings.fireStreamAccess_(stream);
                LwoParser parser = new LwoParser();
                parser.reader = new IffReader(is);
                try {
                    parser.fileName = settings.stream.getName();

                    // -- the file must start with a FORM chunk
                    IffReader.IffChunk form = parser.reader.readFileHeader();
                    LwoLoader.FormTag chunkId;
                    try {
                        // Any failure to map the chunk id to a FormTag is reported as an
                        // IOException.
                        chunkId = LwoLoader.FormTag.valueOf(form.id);
                    } catch (Throwable e) {
                        throw new IOException("Unable to read FORM chunk.");
                    }
                    if (chunkId != LwoLoader.FormTag.FORM) {
                        throw new RuntimeException();
                    }

                    // -- form type
                    byte[] type = new byte[4];
                    // The first four bytes of the FORM payload name the form type, for example
                    // LWO2.
                    parser.reader.readBytes(form, type);
                    LwoLoader.FormatTag formType;
                    try {
                        // An unknown type name makes valueOf throw, and that is turned into an
                        // IOException that quotes the type.
                        formType = LwoLoader.FormatTag.valueOf(new String(type));
                    } catch (Throwable e) {
                        throw new IOException("LWO format not supported: " + new String(type));
                    }
                    switch (formType) {
                        case LWO2: {
                            LwoFormReader object = parser.readMesh(form);
                            LwsScene.Motion motion = null;
                            // A motion is loaded only when animation is requested and an animation
                            // stream is given; otherwise toModel receives null and the mesh is
                            // converted without motion.
                            if (settings.animated && settings.animationStream != null) {
                                Stream animationStream = settings.animationStream;
                                motion = new LwoAnimationLoader().load(animationStream, settings);
                            }
                            object.toModel(motion, model, settings);
                            break;
                        }
                        // Other recognised form types add no mesh data from this file, but
                        // postProcess still runs on the model.
                        default:
                            break;
                    }
                } finally {
                    // Clears the parser's reader and file name even when parsing throws, before
                    // the try-with-resources closes the wrapped streams.
                    parser.reader.close();
                    parser.reader = null;
                    parser.fileName = null;
                }
            }
        } finally {
            stream.close();
        }
        settings.postProcess(model);
    }

    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return "lwo".equalsIgnoreCase(settings.getFormatExtension());
    }

}
