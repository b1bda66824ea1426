/*
 * Parses a brace-structured text scene whose keywords start with an asterisk, reading each block
 * from one shared FileTokenizer. readMaterials adds MaterialStandard objects to the model and
 * records, for each (material key, submaterial index) pair, the model index the material received.
 * readMesh later uses that map to turn a node's material references into model material indices.
 * readSplines hands shape lines to an IExtraAsset. Every reader counts braces and stops at the
 * brace that closes its own block. The scratch vectors and the color buffer are shared across
 * calls, so one instance must not run reads at the same time.
 */
package parser;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.GeometryIndexed.FaceDescription;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.StringTokenizer;

public final class AseParser
{
    // Internal
    public final FileTokenizer            tokenizer;
    public final ModelReaderSettings      settings;
    /**
     * These scratch values are reused by every vertex, texture coordinate and knot read.
     */
    private final Vec3                    tmpPosition        = new Vec3();
    private final Vec2                    tmpTexCoord        = new Vec2();
    /**
     * The alpha byte is set to 255 here and never changed; readVertexColor overwrites only bytes 0
     * to 2, so every vertex color is opaque.
     */
    private final byte[]                  defaultColorBytes  = new byte[] { 0, 0, 0, (byte)255 };

    public AseParser(ModelReaderSettings settings, FileTokenizer tokenizer)
    {
        this.settings = settings;
        this.tokenizer = tokenizer;
    }

    public final void readMaterials(Model model, HashMap<Integer[], Integer> materialKeys) throws IOException
    {
        String token;
        // Each block reader counts depth the same way: the opening brace lifts it to 1 and the
        // matching close drops it to 0 and ends the loop. A close before any open gives -1, which
        // is logged and also ends the loop.
        int depth = 0;
        while (tokenizer.hasMoreTokens())
        {
            token = tokenizer.nextString();
            if ("*MATERIAL".equals(token))
            {
                // readMaterial consumes the material's whole brace block, so its inner braces
                // never reach this counter. Each material is keyed (n, -1).
                readMaterial(model, materialKeys, tokenizer.nextInt(), -1);
            }
            else if (token.equals("{"))
            {
                depth++;
            }
            else if (token.equals("}"))
            {
                if (--depth <= 0)
                {
                    if (depth < 0)
                    {
                        Log.println("Missing bracket");
                    }
                    break;
                }
            }
        }
    }

    /**
     * index is -1 for a top-level material and the submaterial number otherwise; the enclosing
     * material's key is passed down unchanged.
     */
    private void readMaterial(Model model, HashMap<Integer[], Integer> materialKeys, int materialKey, int index) throws IOException
    {
        MaterialStandard material = new MaterialStandard();
        SurfaceStandard surface = material.getSurfaceDefault();
        String token;
        int depth = 0;
        // Defaults to 1, so specular stays as read when no *MATERIAL_SHINESTRENGTH is given.
        float shineStrength = 1.0f;

        while (tokenizer.hasMoreTokens())
        {
            token = tokenizer.nextString();
            if (token.equals("*MATERIAL_NAME"))
            {
                material.setName(ModelReaderSettings.materialName(readName()));
            }
            else if (token.equals("*MATERIAL_AMBIENT"))
            {
                surface.ambient.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
            }
            else if (token.equals("*MATERIAL_DIFFUSE"))
            {
                surface.diffuse.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
            }
            else if (token.equals("*MATERIAL_SPECULAR"))
            {
                surface.specular.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
            }
            else if (token.equals("*MATERIAL_SHINE"))
            {
                // Scaled from the file's fraction; for example, 0.25 becomes 32.
                surface.setShininess(128.0f * tokenizer.nextFloat());
            }
            else if (token.equals("*MATERIAL_SHINESTRENGTH"))
            {
                shineStrength = tokenizer.nextFloat();
            }
            else if (token.equals("*MATERIAL_TWOSIDED"))
            {
                surface.setTwoSided(true);
            }
            else if (token.equals("*MATERIAL_TRANSPARENCY"))
            {
                surface.setTransparency(tokenizer.nextFloat());
            }
            else if (token.equals("*MAP_DIFFUSE"))
            {
                readMap(model, material, MapType.Diffuse);
            }
            else if (token.equals("*MAP_BUMP"))
            {
                // readMap has already put the height map on the surface; a clone typed Normal is
                // then added as well, its texture name suffixed before settings.textureName
                // resolves it, so both maps end up in the list.
                Map map = readMap(model, material, MapType.Height);
                if (map != null)
                {
                    // Compute the normal map
                    map = map.clone();
                    map.type = MapType.Normal;
                    map.setTexture(model.assets, settings.textureName(map.getTextureName() + "#DOT3#"));
                    surface.getMapList().put(map);
                }
            }
            else if (token.equals("*MAP_REFLECT"))
            {
                readMap(model, material, MapType.Reflect);
            }
            else if (token.equals("*MAP_OPACITY"))
            {
                readMap(model, material, MapType.Opacity);
            }
            else if (token.equals("*SUBMATERIAL"))
            {
                // The recursion registers the submaterial before its parent closes, so a
                // submaterial gets a lower model index than the material that contains it.
                readMaterial(model, materialKeys, materialKey, tokenizer.nextInt());
            }
            else if (token.equals("{"))
            {
                depth++;
            }
            else if (token.equals("}"))
            {
                // At the closing brace, specular is scaled by shineStrength and clamped to 0..1
                // (0.9 with strength 2 gives 1.0). The key array then maps to the index that
                // addMaterial is about to use, which is read from getNumMaterials first.
                if (--depth <= 0)
                {
                    if (depth < 0)
                    {
                        Log.println("Missing bracket");
                    }

                    // Adapt specular
                    surface.specular
                    .multiply(surface.specular, shineStrength)
                    .clamp(0.0f, 1.0f);

                    // Add material
                    materialKeys.put(new Integer[] { materialKey, index }, model.getNumMaterials());
                    model.addMaterial(material);
                    return;
                }
            }
        }
    }

    private Map readMap(Model model, MaterialStandard material, MapType mapType) throws IOException
    {
        Map map = new Map(mapType);
        String token;
        int depth = 0;

        while (tokenizer.hasMoreTokens())
        {
            token = tokenizer.nextString();
            if (token.equals("*BITMAP"))
            {
                map.setTexture(model.assets, settings.textureName(readName()));
            }
            else if (token.equals("*UVW_U_TILING"))
            {
                map.uTile = tokenizer.nextFloat();
            }
            else if (token.equals("*UVW_V_TILING"))
            {
                map.vTile = tokenizer.nextFloat();
            }
            else if (token.equals("*UVW_U_OFFSET"))
            {
                map.uOffset = tokenizer.nextFloat();
            }
            else if (token.equals("*UVW_V_OFFSET"))
            {
                map.vOffset = tokenizer.nextFloat();
            }
            else if (token.equals("{"))
            {
                depth++;
            }
            else if (token.equals("}"))
            {
                if (--depth <= 0)
                {
                    if (depth < 0)
                    {
                        Log.println("Missing bracket");
                    }
                    break;
                }
            }
        }
        // A map with no *BITMAP is not added to the surface and null is returned, which also skips
        // the normal-map copy for bump maps.
        if (map.getTextureName() == null)
        {
            return null;
        }
        material.getSurfaceDefault().getMapList().put(map);
        return map;
    }

    /**
     * parentName is an out parameter: each *NODE_PARENT appends its name to it. The method returns
     * null when the input ends before the node's block closes.
     */
    public final Mesh readMesh(StringBuilder parentName, HashMap<Integer[], Integer> materialKeys) throws IOException
    {
        FaceDescription face;

        int materialKey = -1;
        Mesh mesh = new Mesh();
        VertexData vertex;
        String token;
        int depth = 0;

        while (tokenizer.hasMoreTokens())
        {
            token = tokenizer.nextString();
            if (token.equals("*NODE_NAME"))
            {
                mesh.name = readName();
            }
            if (token.equals("*NODE_PARENT"))
            {
                parentName.append(readName());
            }
            else if (token.equals("*MESH"))
            {
                // Each *MESH sub-block starts from fresh vertex data and no face description; its
                // inner loop keeps its own depth, so the outer counter is untouched.
                vertex = new VertexData();
                face = null;
                int meshDepth = 0;
                while (tokenizer.hasMoreTokens())
                {
                    token = tokenizer.nextString();
                    if (token.equals("*MESH_NUMVERTEX"))
                    {
                        final int numVertex = tokenizer.nextInt();
                        // Arrays are allocated only for positive counts, so a list block that
                        // comes before its count, or after a count of 0, has no array to fill.
                        if (numVertex > 0)
                        {
                            vertex.positions = new Vec3Array(numVertex);
                        }
                    }
                    else if (token.equals("*MESH_NUMFACES"))
                    {
                        // The face list blocks below write into this description, indexed by face
                        // number.
                        face = new FaceDescription(tokenizer.nextInt());
                    }
                    else if (token.equals("*MESH_NUMTVERTEX"))
                    {
                        final int numTexCoord = tokenizer.nextInt();
                        if (numTexCoord > 0)
                        {
                            vertex.texCoords = new Vec2Array(numTexCoord);
                        }
                    }
                    else if (token.equals("*MESH_NUMCVERTEX"))
                    {
                        final int numColor = tokenizer.nextInt();
                        if (numColor > 0)
                        {
                            vertex.colors = new VecByteArray(4, numColor);
                        }
                    }
                    else if (token.equals("*MESH_VERTEX_LIST"))
                    {
                        // The element keyword passed in decides whether readMeshBlock fills vertex
                        // data or the face description.
                        readMeshBlock(vertex, face, "*MESH_VERTEX");
                    }
                    else if (token.equals("*MESH_TVERTLIST"))
                    {
                        readMeshBlock(vertex, face, "*MESH_TVERT");
                    }
                    else if (token.equals("*MESH_CVERTLIST"))
                    {
                        readMeshBlock(vertex, face, "*MESH_VERTCOL");
                    }
                    else if (token.equals("*MESH_FACE_LIST"))
                    {
                        readMeshBlock(vertex, face, "*MESH_FACE");
                    }
                    else if (token.equals("*MESH_TFACELIST"))
                    {
                        readMeshBlock(vertex, face, "*MESH_TFACE");
                    }
                    else if (token.equals("*MESH_CFACELIST"))
                    {
                        readMeshBlock(vertex, face, "*MESH_CFACE");
                    }
                    else if (token.equals("{"))
                    {
                        meshDepth++;
                    }
                    else if (token.equals("}"))
                    {
                        if (--meshDepth <= 0)
                        {
                            if (meshDepth < 0)
                            {
                                Log.println("Missing bracket");
                            }
                            break;
                        }
                    }
                }

                // Lighting mode
                LightingMode lighting = settings.lighting;
                // Default lighting becomes smoothing groups plus angle when a positive smooth
                // angle is set, and smoothing groups alone otherwise.
                if (lighting == LightingMode.Default)
                {
                    lighting = settings.lightingSmoothAngle > 0.0f ? LightingMode.SmoothGroupAndAngle : LightingMode.SmoothGroup;
                }

                // Add geometry
                final GeometryIndexed geometryIndexed = new GeometryIndexed(lighting, settings.lightingSmoothAngle);
                geometryIndexed.setFaces(face);
                // Geometries are appended, so a node with several *MESH blocks accumulates all of
                // them.
                mesh.getGeometries().addAll(geometryIndexed.buildGeometry(vertex, false));
            }
            else if (token.equals("*MATERIAL_REF"))
            {
                // Stays -1 when the node has no *MATERIAL_REF.
                materialKey = tokenizer.nextInt();
            }
            else if (token.equals("{"))
            {
                depth++;
            }
            else if (token.equals("}"))
            {
                if (--depth <= 0)
                {
                    if (depth < 0)
                    {
                        Log.println("Missing bracket");
                    }

                    // When materials were read, geometry keys are translated into model indices
                    // for this mesh and its children; when none were read, every geometry simply
                    // takes the node's reference.
                    if (!materialKeys.isEmpty())
                    {
                        // Remap material keys
                        remapMaterialKeys(mesh, materialKey, materialKeys);
                        for (Mesh child : mesh.getChilds())
                        {
                            remapMaterialKeys(child, materialKey, materialKeys);
                        }
                    }
                    else
                    {
                        // Apply default material key
                        for (GeometryData geometry : mesh.getGeometries())
                        {
                            geometry.setMaterialKey(materialKey);
                        }
                    }

                    return mesh;
                }
            }
        }

        // Mesh block was not closed
        return null;
    }

    /**
     * Array keys hash by identity, so the map cannot be looked up by value; each geometry scans
     * all entries, first for (mesh key, geometry key) and then for the top-level (mesh key, -1).
     * For example, reference 2 with geometry key 1 uses {2, 1} when present and {2, -1} otherwise.
     */
    private static void remapMaterialKeys(Mesh mesh, int meshMaterialKey, HashMap<Integer[], Integer> materialKeys)
    {
        Integer[] mapKey;

        nextGeometry:
        for (GeometryData geometry : mesh.getGeometries())
        {
            // Remap material with mesh key and geometry key -> material key
            for (Entry<Integer[], Integer> mapping : materialKeys.entrySet())
            {
                mapKey = mapping.getKey();
                if ((mapKey[0] == meshMaterialKey) && (mapKey[1] == geometry.getMaterialKey()))
                {
                    geometry.setMaterialKey(mapping.getValue());
                    continue nextGeometry;
                }
            }

            // Remap material with mesh key only -> material key
            for (Entry<Integer[], Integer> mapping : materialKeys.entrySet())
            {
                mapKey = mapping.getKey();
                if ((mapKey[0] == meshMaterialKey) && (mapKey[1] == -1))
                {
                    geometry.setMaterialKey(mapping.getValue());
                    continue nextGeometry;
                }
            }
            // With neither entry, the geometry keeps its key and only a message is logged.
            Log.printf("Material map not found for %s (%d)\n", mesh.toString(), geometry.getMaterialKey());
        }
    }

    /**
     * which is compared with ==, which works because readMesh passes the same string literals, and
     * literals are interned; any other string matches none of the branches. Tokens other than
     * which and braces are skipped, so unread trailing values on a line are passed over.
     */
    private void readMeshBlock(VertexData vertex, FaceDescription face, String which) throws IOException
    {
        String token;
        int depth = 0;

        while (tokenizer.hasMoreTokens())
        {
            token = tokenizer.nextString();
            if (token.equals(which))
            {
                if (which == "*MESH_VERTEX")
                {
                    readVertex(vertex);
                }
                else if (which == "*MESH_TVERT")
                {
                    readTexCoord(vertex);
                }
                else if (which == "*MESH_VERTCOL")
                {
                    readVertexColor(vertex);
                }
                else if (which == "*MESH_FACE") // tri mesh
                {
                    readFace(face);
                }
                else if (which == "*MESH_TFACE") // tri mesh
                {
                    readFaceTexCoords(face);
                }
                else if (which == "*MESH_CFACE") // tri mesh
                {
                    readFaceColor(face);
                }
            }
            else if (token.equals("{"))
            {
                depth++;
            }
            else if (token.equals("}"))
            {
                if (--depth <= 0)
                {
                    if (depth < 0)
                    {
                        Log.println("Missing bracket");
                    }
                    break;
                }
            }
        }
    }

    private int readVertex(VertexData vertex) throws IOException
    {
        final int index = tokenizer.nextInt();
        // positions is filled by index, so the vertex count must already have been read and must
        // cover the index.
        vertex.positions.set(index, readVector(tmpPosition));
        return index;
    }

    /** Reads a position, swapping the Y and Z axes and negating the file's Y */
    private Vec3 readVector(Vec3 vec3) throws IOException
    {
        // For example, the file's (1, 2, 3) becomes (1, 3, -2).
        final float x = tokenizer.nextFloat();
        final float z = -tokenizer.nextFloat();
        final float y = tokenizer.nextFloat();
        return vec3.set(x, y, z);
    }

    private void readTexCoord(VertexData vertex) throws IOException
    {
        final int index = tokenizer.nextInt();
        // Only u and v are read; any further value on the line is skipped by readMeshBlock.
        vertex.texCoords.set(index, tmpTexCoord.set(tokenizer.nextFloat(), tokenizer.nextFloat()));
    }

    private void readVertexColor(VertexData vertex) throws IOException
    {
        final int index = tokenizer.nextInt();
        // Each float channel is converted to a byte by Color4.floatToByte.
        defaultColorBytes[0] = Color4.floatToByte(tokenizer.nextFloat()); // r
        defaultColorBytes[1] = Color4.floatToByte(tokenizer.nextFloat()); // g
        defaultColorBytes[2] = Color4.floatToByte(tokenizer.nextFloat()); // b
        vertex.colors.set(index, defaultColorBytes); // a = 1.0
    }

    /** Read the face definition
     * 
     * @param face
     * @throws IOException
     */
    private void readFace(FaceDescription face) throws IOException
    {
        // The face number carries a trailing colon, as in 12:, which is stripped before parsing;
        // each corner label is then skipped before its vertex index.
        final int index = ParserUtils.parseInt(tokenizer.nextString().replace(":", ""));
        tokenizer.ignoreToken(); // a:

        final int v1 = tokenizer.nextInt(); // a1

        tokenizer.ignoreToken(); // b:
        final int v2 = tokenizer.nextInt(); // b1

        tokenizer.ignoreToken(); // c:
        final int v3 = tokenizer.nextInt(); // c1

        String token = null;
        long smoothing = 0;

        // At this point different 3ds exporters have extra stuff
        // Try to detect smoothing and material ID
        int materialId = -1;

        // The loop ends only when *MESH_MTLID is followed by an integer, or when the tokens run
        // out; every other token is skipped. token holds a token still to be examined, and null
        // means the next token is read.
        do
        {
            if (token == null && tokenizer.hasMoreTokens()) token = tokenizer.nextString();
            if (token == null) break;

            // A keyword that is the last token of the input is treated as an ordinary token and
            // skipped.
            if (tokenizer.hasMoreTokens() && token.equals("*MESH_MTLID"))
            {
                token = tokenizer.nextString();
                try
                {
                    // Override materialID
                    materialId = ParserUtils.parseInt(token);
                    // A non-integer after *MESH_MTLID stays in token and is examined again on the
                    // next pass.
                    token = null;
                }
                catch (NumberFormatException ex)
                {
                    // Next token is not an int, process it as a regular token
                    continue;
                }

                // Material ID found, face is complete
                break;
            }
            else if (tokenizer.hasMoreTokens() && token.equals("*MESH_SMOOTHING"))
            {
                // Read smoothing info
                token = tokenizer.nextString();
                // A list such as 1,3 is split on commas and spaces, and the bits that
                // addSmoothGroup returns for each group are or-ed into smoothing.
                final StringTokenizer tok = new StringTokenizer(token, ", ");
                boolean smoothingParsed = false;

                // Process smoothing data
                while (tok.hasMoreTokens())
                {
                    try
                    {
                        int rawSmooth = ParserUtils.parseInt(tok.nextToken());

                        // Convert to bitmask
                        smoothing |= face.addSmoothGroup(rawSmooth);
                        smoothingParsed = true;
                    }
                    catch (NumberFormatException ex)
                    {
                    }
                }
                // When no number parsed, the token just read is kept for the next pass, so a
                // keyword that follows an empty smoothing list, such as *MESH_MTLID, is still
                // handled.
                if (smoothingParsed) token = null; // next token
            }
            else
            {
                // Skip unwanted token
                token = null;
            }
        }
        while (true);
        // materialId stays -1 when none was found, and smoothing stays 0 when no group was given.
        face.setFace(index, v1, v2, v3, smoothing, materialId);
    }

    private void readFaceTexCoords(FaceDescription face) throws IOException
    {
        // The face number followed by three texture-coordinate indices, one per corner.
        final int index = tokenizer.nextInt();
        final int tv1 = tokenizer.nextInt();
        final int tv2 = tokenizer.nextInt();
        final int tv3 = tokenizer.nextInt();

        face.setFaceTexCoords(index, tv1, tv2, tv3);
    }

    private void readFaceColor(FaceDescription face) throws IOException
    {
        final int index = tokenizer.nextInt();
        final int tv1 = tokenizer.nextInt();
        final int tv2 = tokenizer.nextInt();
        final int tv3 = tokenizer.nextInt();

        face.setFaceColor(index, tv1, tv2, tv3);
    }

    private final String readName() throws IOException
    {
        return tokenizer.nextStringWithSpace(null);
    }

    /**
     * Collects every *SHAPE_LINE in the node's block and hands the splines to assets only after
     * the block closes, named after the node's *NODE_NAME.
     */
    public final void readSplines(IExtraAsset assets) throws IOException
    {
        final Array<Spline> splines = new Array<>();
        String meshName = null;
        String token;
        long depth = 0;
        while (tokenizer.hasMoreTokens())
        {
            token = tokenizer.nextString();
            if (token.equals("*NODE_NAME"))
            {
                meshName = readName();
            }
            else if (token.equals("*SHAPE_LINE"))
            {
                // The stated knot count is discarded; the spline grows from the knot entries
                // actually present.
                tokenizer.nextInt(); // Knot count
                String nodeToken;
                int depth2 = 0;
                final Spline spline = new Spline();
                while (tokenizer.hasMoreTokens())
                {
                    nodeToken = tokenizer.nextString();
                    if (nodeToken.equals("*SHAPE_VERTEX_KNOT") || (nodeToken.equals("*SHAPE_VERTEX_INTERP")))
                    {
                        // Knot and interpolated vertices are both added at their stated index,
                        // with the same axis swap as mesh vertices and no rotation.
                        final int knot = tokenizer.nextInt();
                        final Vec3 knotPosition = new Vec3();
                        readVector(knotPosition);
                        final Transform transform = new Transform();
                        transform.setPosition(knotPosition);
                        spline.add(new ControlPoint(transform, null), knot);
                    }
                    else if (nodeToken.equals("{"))
                    {
                        depth2++;
                    }
                    else if (nodeToken.equals("}"))
                    {
                        depth2--;
                        if (depth2 <= 0)
                        {
                            if (depth2 < 0)
                            {
                                Log.println("Missing bracket");
                            }
                            break;
                        }
                    }
                }
                // Orientation is computed once the line's block has closed, from all the knots
                // collected.
                spline.computeOrientation();
                splines.add(spline);
            }
            else if (token.equals("{"))
            {
                depth++;
            }
            else if (token.equals("}"))
            {
                depth--;
                if (depth <= 0)
                {
                    if (depth < 0)
                    {
                        Log.println("Missing bracket");
                    }
                    break;
                }
            }
        }

        // Without a node name the splines are dropped. The first is named after the node and later
        // ones get _1, _2 and so on, as in Path, Path_1.
        if (meshName != null)
        {
            for (int i = 0; i < splines.size(); i++)
            {
                final Spline spline = splines.get(i);
                final String name = i == 0 ? meshName : meshName + "_" + i;
                try
                {
                    assets.onReadSpline(name, spline);
                }
                catch (Throwable ex)
                {
                    // A failing callback is logged, and the remaining splines are still delivered.
                    Log.printStack(ex);
                }
            }
        }
    }
}
