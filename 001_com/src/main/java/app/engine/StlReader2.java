/*
 * Holds the state of a binary STL read (faces, a vertex builder, solid data and three scratch
 * vertices) and provides a size check and a vertex read helper for the little-endian binary
 * layout.
 */
package app.engine;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.VertexDataBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public final class StlReader2 {
    public final GeometryIndexed.FaceStorage faces = new GeometryIndexed.FaceStorage();
    public VertexDataBuilder vertices;
    public int solidCount;
    public String solidName;
    public final Vec3 vertex0 = new Vec3();
    public final Vec3 vertex1 = new Vec3();
    public final Vec3 vertex2 = new Vec3();

    /**
     * Checks if the stream size matches a binary STL file with the triangle count of its header.
     */
    public static boolean isValidStl(Stream stream) throws IOException {
        try {
            try (InputStream inputStream = stream.open();
                 IByteInputStream input = IByteInputStream.of(inputStream, ByteOrder.LITTLE_ENDIAN)
            ) {
                input.readString(80);        // Header
                int triangleCount = input.readInt(); // Triangle count

                // Binary STL is an 80-byte header, a 4-byte count and 50 bytes per triangle (a
                // normal, three vertices and two attribute bytes), so 2 triangles give 184 bytes.
                int expectedLength =
                        80
                                + 4
                                + 50 * triangleCount;

                return stream.getInputStreamSize() == expectedLength;
            }
        } finally {
            // The stream is closed even when reading the header fails.
            stream.close();
        }
    }

    /**
     * Reads three floats into <code>vec</code>; returns true if the read vector is not valid.
     */
    public static boolean readVertex(IByteInputStream ds, Vec3 vec) throws IOException {
        vec.set(
                ds.readFloat(),
                ds.readFloat(),
                ds.readFloat());

        // The result is inverted: true signals an invalid vector, false a usable one.
        if (!MathFunc.isVectorValid(vec)) {
            return true;
        }
        return false;
    }
}
