/*
 * Reads STL models in either the binary or the ASCII layout. A validity check on the stream
 * chooses the binary path. That path reads an 80-byte header and a triangle count, then one
 * fixed-size record per triangle, adding three positions and one face for each triangle it
 * accepts, before converting the faces into a single mesh with a default material. Otherwise
 * StlAsciiReader fills the model. Both paths end with the settings post-processing, and any
 * throwable is rethrown unchanged.
 */
package com.ixledex.model.reader.stl;

import engine.StlAsciiReader;
import app.engine.StlReader2;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.FacesIndexed;
import com.ixledex.model.reader.util.VertexDataBuilder;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * STL model reader.
 */
public class StlReader implements IModelReader {

    /*-------------------------------------------
        Static constants
     -------------------------------------------*/
    /**
     * STL reader format extension
     */
    public static final String STL_EXT = "stl";

    /*-------------------------------------------
        Constructor(s)
     -------------------------------------------*/
    public StlReader() {}

    /*-------------------------------------------
        Methods
     -------------------------------------------*/
    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        // Every failure, including checked exceptions from the helper readers, reaches the caller
        // as it was thrown, through sneakyThrow.
        try {
            Stream stream = settings.stream;

            model.name = settings.getId();
            settings.registerPath(model.assets, stream.getLocation());

            try {
                new StlReader2();
                // Only streams that pass the binary check take this branch, and every other stream
                // goes to the ASCII reader.
                if (StlReader2.isValidStl(stream)) {
                    StlReader2 reader = new StlReader2();
                    LightingMode lighting = settings.lighting;
                    // Default lighting is resolved to per-vertex here, so the later conversion
                    // never receives Default.
                    if (lighting == LightingMode.Default) {
                        lighting = LightingMode.PerVertex;
                    }
                    try {
                        try (InputStream input = stream.open();
                             IByteInputStream in = IByteInputStream.of(input, ByteOrder.LITTLE_ENDIAN)) {
                            settings.fireStreamAccess_(stream);
                            reader.solidName = "solid-name-" + reader.solidCount++;
                            // 80 byte header
                            in.readString(80);
                            // Read as a little-endian int right after the header, as the byte
                            // order given to IByteInputStream requires.
                            int triangleCount = in.readInt();
                            // The builder is sized at three positions per triangle, so the count
                            // must not overflow when multiplied by 3. For example, 715827882 gives
                            // 2147483646 and passes, while 715827883 would exceed
                            // Integer.MAX_VALUE and is rejected. Negative counts are rejected as
                            // well.
                            if (triangleCount < 0 || triangleCount > Integer.MAX_VALUE / 3) {
                                throw new IOException("Invalid STL triangle count: " + triangleCount);
                            }
                            FacesIndexed faces = reader.faces.getStorage(0);
                            // Only PerFace lighting turns off the per-vertex flag of the builder,
                            // and both PerVertex and Smooth modes keep it on.
                            boolean perVertexLighting = lighting != LightingMode.PerFace;
                            reader.vertices = new VertexDataBuilder(triangleCount * 3, perVertexLighting, false, false);
                            for (int i = 0; i < triangleCount; i++) {
                                // facet normal, not used
                                in.readFloat();
                                in.readFloat();
                                in.readFloat();
                                boolean invalid0 = StlReader2.readVertex(in, reader.vertex0);
                                boolean invalid1 = StlReader2.readVertex(in, reader.vertex1);
                                boolean invalid2 = StlReader2.readVertex(in, reader.vertex2);
                                // attribute byte count
                                in.readShort();
                                // A triangle is kept only when none of the three readVertex calls
                                // reports an invalid vertex. A rejected triangle adds no positions
                                // and no face, but its whole record has already been consumed, so
                                // the next record still starts at the right offset.
                                if (!(invalid0 | invalid1 | invalid2)) {
                                    int position0 = reader.vertices.addPosition(reader.vertex0);
                                    int position1 = reader.vertices.addPosition(reader.vertex1);
                                    int position2 = reader.vertices.addPosition(reader.vertex2);
                                    // Only the position index is set, and -1 marks every other
                                    // attribute of the corner as absent.
                                    faces.addVertex(position0, -1, -1, -1, -1, -1);
                                    faces.addVertex(position1, -1, -1, -1, -1, -1);
                                    faces.addVertex(position2, -1, -1, -1, -1, -1);
                                }
                            }
                        }
                    }
                    finally {
                        stream.close();
                    }
                    // STL carries no material data, so the model gets one default
                    // MaterialStandard.
                    model.addMaterial(new MaterialStandard());
                    Mesh mesh = new Mesh();
                    mesh.name = reader.solidName;
                    Array geometries = reader.faces.convertGeometry(lighting, settings.lightingSmoothAngle, reader.vertices);
                    mesh.getGeometries().addAll(geometries);
                    model.getMeshes().add(mesh);
                }
                else {
                    new StlAsciiReader().read(model, settings, stream);
                }
            }
            finally {
                stream.close();
            }
            settings.postProcess(model);
        }
        catch (Throwable th) {
            // The helper declares RuntimeException as its return type only so this line can use
            // throw. It never returns normally.
            throw sneakyThrow(th);
        }
    }

    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return STL_EXT.equalsIgnoreCase(settings.getFormatExtension());
    }

    /**
     * Rethrows the given throwable unchanged, checked or not.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the generic type parameter is unchecked, so the original throwable
        // propagates without being wrapped, even when it is a checked exception.
        throw (T) thrown;
    }

}
