/*
 * Reads an ASCII STL model line by line and adds its triangles to a Model as meshes with one
 * standard material. Each call to read replaces the mesh storage, the vertex builder and the index
 * list, but solidCount carries over from call to call. A "vertex" line adds a position and an
 * index entry. An "endfacet" line stores the collected vertices as one polygon under the current
 * solid name. Once the stream has been closed, the stored faces are converted into meshes using
 * the chosen lighting mode and smoothing angle.
 */
package engine;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.MeshStorage;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.VertexDataBuilder;
import com.ixledex.model.reader.util.VertexIndexed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * @hidden
 * Reads text-based STL model files.
 */
public final class StlAsciiReader {
    private MeshStorage meshes;
    private VertexDataBuilder vertexBuilder;
    private VertexIndexed.Array vertexIndexed;
    private String solidName;
    /**
     * Numbers the generated names of unnamed solids; it is never reset, so it keeps counting
     * across read calls on the same instance.
     */
    private int solidCount;
    private final Vec3 tmpPosition = new Vec3();

    public StlAsciiReader() {
    }

    public final void read(Model model, ModelReaderSettings settings, Stream stream) throws IOException {
        LightingMode lighting = settings.lighting;
        // A Default mode is swapped for PerVertex, so convert always receives a concrete mode.
        if (lighting == LightingMode.Default) {
            lighting = LightingMode.PerVertex; // Normals in the file are not read.
        }
        meshes = new MeshStorage();
        vertexBuilder = new VertexDataBuilder(false, false, false);
        vertexIndexed = new VertexIndexed.Array();
        InputStream input = stream.open();
        try {
        // Runs inside the try block, so the input stream is still closed if this call throws.
        settings.fireStreamAccess_(stream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        String line;

        while ((line = reader.readLine()) != null) {
            // The tokenizer splits on whitespace, so indentation is dropped, and a blank line
            // gives no tokens and is skipped.
            StringTokenizer tokens = new StringTokenizer(line);

            if (tokens.hasMoreTokens()) {
                // Keywords without a case, and the facet, outer, endloop and endsolid lines, leave
                // the state unchanged; the numbers on a "facet normal" line are never read.
                switch (tokens.nextToken()) {
                    case "solid":
                        solidName = null;
                        if (tokens.hasMoreTokens()) {
                            solidName = tokens.nextToken();
                        }
                        // A "solid" line with no name gets a generated one: the first such solid
                        // is "solid-name-0", the next "solid-name-1".
                        if (solidName == null) {
                            solidName = "solid-name-" + (solidCount++);
                        }
                        break;
                    case "facet":
                        break;
                    case "outer":
                        break;
                    case "vertex":
                        // Each vertex line must carry three numbers; nextToken throws
                        // NoSuchElementException if fewer follow.
                        float x = ParserUtils.parseFloat(tokens.nextToken());
                        float y = ParserUtils.parseFloat(tokens.nextToken());
                        float z = ParserUtils.parseFloat(tokens.nextToken());
                        final int posIdx = vertexBuilder.addPosition(tmpPosition.set(x, y, z));
                        // Only the position index is given; the other five slots are -1 because
                        // the reader reads nothing besides positions.
                        vertexIndexed.addVertex(posIdx, -1, -1, -1, -1, -1);
                        break;
                    case "endloop":
                        break;
                    case "endfacet":
                        // Faces are grouped by solid name, so each solid's triangles go to their
                        // own entry in the storage.
                        meshes.getFacesIndexed(solidName, 0).storePolygon(-1L, vertexIndexed, vertexBuilder.positions);
                        break;
                    case "endsolid":
                        break;
                }
            }
        }
        } finally {
            input.close();
        }

        model.addMaterial(new MaterialStandard());
        model.getMeshes().addAll(meshes.convert(vertexBuilder, lighting, settings.lightingSmoothAngle));
        // The storage and the index list are cleared after conversion.
        meshes.clear();
        vertexIndexed.clear();
    }
}
