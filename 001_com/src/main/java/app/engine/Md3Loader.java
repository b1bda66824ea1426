/*
 * Reads little-endian MD3 model files into a Model, then applies textures, tag attachments and
 * animation ranges to it. loadMd3 validates the header and skips the frame records. It then stores
 * a frame-by-tag table of Tag transforms in the caller's map and walks the surfaces one after
 * another. Each surface is read by seeking to offsets relative to its own start and is passed to
 * buildSurface, which adds one Mesh with base geometry and, when animated, morph frames. attachTag
 * depends on the tag table that loadMd3 put in the same map, so loadMd3 must run on the parent
 * model first. The texture-file and skin-file readers assign materials to meshes that already
 * exist, and readAnimationConfig splits a text animation list between a torso model and a legs
 * model.
 */
package app.engine;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphData;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.md3.Md3Animation;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Loads MD3 models.
 */
public final class Md3Loader {
    /**
     * Rejects negative counts and counts above max, so arrays sized from them cannot get a
     * negative or overflowing length; for example, max is Integer.MAX_VALUE / 3 for triangles,
     * which keeps count * 3 within int range.
     */
    private static void checkCount(int count, int max, String what) throws IOException {
        if (count < 0 || count > max) {
            throw new IOException("Invalid MD3 " + what + ": " + count);
        }
    }

    /**
     * Reads numTriangles triples of int indices and stores each one as a, c, b, which flips its
     * winding; file indices 0, 1, 2 become 0, 2, 1. The result holds 3 * numTriangles ints.
     */
    private static final int[] readTriangles(IByteInputStream stream, int numTriangles) throws IOException {
        checkCount(numTriangles, Integer.MAX_VALUE / 3, "triangle count");
        int[] mesh = new int[numTriangles * 3];
        int io = 0;
        for (int i = 0; i < numTriangles; i++) {
            int a = stream.readInt();
            int b = stream.readInt();
            int c = stream.readInt();
            // Reverse the winding order
            mesh[io++] = a;
            mesh[io++] = c;
            mesh[io++] = b;
        }
        return mesh;
    }

    /**
     * Each vertex record is three signed shorts followed by two bytes, and the coordinates are
     * divided by 64, so a stored x of 128 becomes 2.0. A Vec3Array is built for one frame of one
     * surface.
     */
    private static final Vec3Array readVertices(IByteInputStream stream, int numVertices) throws IOException {
        checkCount(numVertices, Integer.MAX_VALUE / 3, "vertex count");
        Vec3Array vertices = new Vec3Array(numVertices);
        Vec3 tmpVertex = new Vec3();
        for (int i = 0; i < numVertices; i++) {
            int x = stream.readShort();
            int y = stream.readShort();
            int z = stream.readShort();
            tmpVertex.set(x, y, z);
            tmpVertex.divide(tmpVertex, 64f);
            vertices.set(i, tmpVertex);
            // These two bytes complete the vertex record and are consumed so the next iteration
            // starts at the following vertex.
            int normalEnc = stream.readByte();
            int normalEnc2 = stream.readByte();
        }
        return vertices;
    }

    /**
     * Reads one u, v float pair per vertex and flips v to 1 - v, so a stored v of 0.25 becomes
     * 0.75.
     */
    private static final Vec2Array readTexCoords(IByteInputStream stream, int numCoords) throws IOException {
        checkCount(numCoords, Integer.MAX_VALUE / 2, "texture coordinate count");
        Vec2 tmpTexCoord = new Vec2();
        Vec2Array texCoords = new Vec2Array(numCoords);
        for (int i = 0; i < numCoords; i++) {
            float u = stream.readFloat();
            float v = stream.readFloat();
            tmpTexCoord.set(u, 1 - v);
            texCoords.set(i, tmpTexCoord);
        }
        return texCoords;
    }

    /**
     * Controls the animated flag, lighting mode, smoothing angle, texture and material naming, and
     * stream-access notification for every method of this loader.
     */
    public final ModelReaderSettings settings;

    public Md3Loader(ModelReaderSettings settings) {
        this.settings = settings;
    }

    /**
     * Reads the whole file and adds one mesh per surface to the model. It throws IOException on a
     * wrong magic or version, on negative counts, or on surfaces with too few frames. md3Url is
     * closed in the finally block on every path.
     */
    public final void loadMd3(
            Model model,
            Stream md3Url,
            HashMap<Model, Tag[][]> tagsMap) throws IOException {
        Md3Header header;
        try (IByteInputStream.Seekable stream = IByteInputStream.ofSeekable(md3Url, ByteOrder.LITTLE_ENDIAN)) {
            settings.fireStreamAccess_(md3Url);

            // Read header
            header = new Md3Header(stream);
            // Accepts only magic "IDP3" with version 15. Anything else aborts before any frame,
            // tag or surface data is read.
            if (!header.magic.equals("IDP3") || header.version != 15) {
                throw new IOException("Invalid MD3 format: " + header.magic + ", " + header.version);
            }
            // The three header counts size the loops and the tag array below, so a negative value
            // is rejected here.
            checkCount(header.frameCount, Integer.MAX_VALUE, "frame count");
            checkCount(header.tagCount, Integer.MAX_VALUE, "tag count");
            checkCount(header.surfaceCount, Integer.MAX_VALUE, "surface count");

            // Read frames
            for (int i = 0; i < header.frameCount; i++) {
                // Bounds
                Vec3 min = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
                Vec3 max = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
                Vec3 localOrigin = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
                float radius = stream.readFloat();
                // The frame values are not kept. Reading them sequentially moves the stream past
                // the frame block to where the tag records are read next.
                String frameName = stream.readStringNullTerminatedFixedLength(16);
            }

            // Read tags
            Tag[][] tags = new Tag[header.frameCount][header.tagCount];
            // Tags are stored frame-major as tags[frame][tag]. attachTag searches names in row 0
            // and reads one transform per frame down a column.
            for (int i = 0; i < header.frameCount; i++) {
                for (int j = 0; j < header.tagCount; j++) {
                    tags[i][j] = new Tag(stream);
                }
            }
            // A null map skips storing the tags. Otherwise the table is keyed by this model for a
            // later attachTag call.
            if (tagsMap != null) {
                tagsMap.put(model, tags);
            }

            // Read surfaces
            long offset = stream.tell();
            // offset always holds the start of the current surface. Every block of the surface is
            // located relative to it, so the loop seeks back to it before parsing the surface
            // header.
            for (int i = 0; i < header.surfaceCount; i++) {
                // Read surface
                stream.seek(offset);
                Surface2 surface = new Surface2(stream);
                checkCount(surface.shaderCount, Integer.MAX_VALUE, "shader count");
                // Requires only the frames that buildSurface will index. A non-animated load, or a
                // file with one frame, needs one surface frame; an animated load of a 20-frame
                // file needs surface.frameCount of at least 20, or IOException is thrown.
                int requiredFrames = settings.animated && header.frameCount > 1 ? header.frameCount : 1;
                if (surface.frameCount < requiredFrames) {
                    throw new IOException("Invalid MD3 surface frame count: " + surface.frameCount);
                }

                // Read polygon triangle indices
                stream.seek(offset + surface.triangleOffset);
                surface.triangles = Md3Loader.readTriangles(stream, surface.triangleCount);

                // Read shader names
                stream.seek(offset + surface.shaderOffset);
                // Each shader entry is a 64-byte name followed by an int. The int is read only to
                // advance to the next entry.
                surface.shaderNames = new String[surface.shaderCount];
                for (int j = 0; j < surface.shaderCount; j++) {
                    String shaderName = stream.readStringNullTerminatedFixedLength(64);
                    int index = stream.readInt();
                    surface.shaderNames[j] = shaderName;
                }

                // Read texCoords
                stream.seek(offset + surface.texCoordOffset);
                // Texture coordinates are read once per surface, one per vertex, and are shared by
                // all frames.
                surface.surfaceTexCoords = Md3Loader.readTexCoords(stream, surface.vertexCount);

                // Read vertices...
                stream.seek(offset + surface.vertexOffset);
                // All surface.frameCount frames are read from consecutive records, even when
                // buildSurface uses only frame 0.
                surface.frameVertices = new Vec3Array[surface.frameCount];
                for (int j = 0; j < surface.frameCount; j++) {
                    surface.frameVertices[j] = Md3Loader.readVertices(stream, surface.vertexCount);
                }

                // Build bonzai visual model based on current surface...
                buildSurface(model, header, surface);

                // Advances to the next surface by this surface's declared size. The next iteration
                // seeks there.
                offset += surface.surfaceSize;
            }
        } finally {
            md3Url.close();
        }
    }

    /**
     * Adds one Mesh per surface. Frame 0 creates the GeometryIndexed from the triangles and builds
     * the base parts. Each later frame reuses that same GeometryIndexed with new positions, and
     * the resulting parts are added as morph frames to the matching base parts by index.
     */
    private void buildSurface(Model model, Md3Header header, Surface2 surface) {
        boolean isAnimated = settings.animated;
        LightingMode lighting = settings.lighting;
        // Default lighting becomes SmoothAngle when lightingSmoothAngle is positive and PerVertex
        // otherwise; an angle of 0 gives PerVertex.
        if (lighting == LightingMode.Default) {
            if (settings.lightingSmoothAngle > 0) {
                lighting = LightingMode.SmoothAngle;
            } else {
                lighting = LightingMode.PerVertex;
            }
        }

        boolean isNonAnimMorph = false;

        // Single mesh containing all the geometry and morphs
        Mesh mesh = new Mesh();
        mesh.name = surface.name;
        model.getMeshes().add(mesh);

        // Uses the same rule as requiredFrames in loadMd3, so frameVertices[frameIndex] is always
        // within the length checked there.
        int numFrames = isAnimated && header.frameCount > 1 ? header.frameCount : 1;

        // Morph data from frames > 0
        GeometryIndexed geom = null;
        // Frame 0 must be processed first because it creates geom, which the later frames use.
        for (int frameIndex = 0; frameIndex < numFrames; frameIndex++) {
            VertexData vertexSource = new VertexData();
            vertexSource.positions = surface.frameVertices[frameIndex];

            if (frameIndex > 0) {
                // MORPH frames
                Array<GeometryData> geomList = geom.buildGeometry(vertexSource, false, isNonAnimMorph);
                Array<GeometryData> meshGeomsList = mesh.getGeometries();
                // Pairs base part gi with new part gi. This relies on buildGeometry producing the
                // same number and order of parts for every frame of the same faces.
                for (int gi = 0; gi < meshGeomsList.size(); gi++) {
                    VertexData vpd = meshGeomsList.get(gi).getVertices();
                    VertexData gvd = geomList.get(gi).getVertices();
                    VertexData vertexTarget = gvd;
                    vertexTarget.texCoords = vpd.texCoords;
                    // Later frames occur only when the mesh is animated with more than one frame,
                    // which is exactly when the base frame gave each part a MorphData; the target
                    // reuses the base texture coordinates.
                    vpd.morph.addFrame(frameIndex, vertexTarget);
                }
            } else {
                // BASE frame
                int materialKey = -1;
                // Only the first shader name is used, and only when it contains a '/'. Otherwise
                // materialKey stays -1.
                if (surface.shaderNames.length > 0) {
                    String skinPath = surface.shaderNames[0];
                    if (skinPath.contains("/")) {
                        Map map = new Map(Map.MapType.Diffuse);
                        map.setTexture(model.assets, settings.textureName(skinPath));
                        MaterialStandard m = new MaterialStandard(ModelReaderSettings.materialName(skinPath, true, true));
                        m.getSurfaceDefault().getMapList().put(map);
                        // An equal material already in the model is reused, and the new one
                        // releases its asset references. A new material is appended, so its index
                        // equals the material count before adding.
                        int presentMaterialIndex = model.indexOfMaterial(m);
                        if (presentMaterialIndex >= 0) {
                            materialKey = presentMaterialIndex;
                            m.unreferenceAssets();
                        } else {
                            materialKey = model.getNumMaterials();
                            model.addMaterial(m);
                        }
                    }
                }

                vertexSource.texCoords = surface.surfaceTexCoords;
                geom = new GeometryIndexed(lighting, settings.lightingSmoothAngle);
                geom.setFaces(surface.triangles, surface.triangles, null, null, materialKey);

                Array<GeometryData> data = geom.buildGeometry(vertexSource, false, isNonAnimMorph);

                mesh.getGeometries().addAll(data);

                // For animated meshes, each base part is replaced by a copy whose vertex data
                // holds only the texture coordinates and a MorphData. That MorphData keeps the
                // original base vertices as frame 0, and later frames add to it.
                if (isAnimated && numFrames > 1) {
                    Array<GeometryData> meshGeomsList = mesh.getGeometries();
                    for (int gi = 0; gi < meshGeomsList.size(); gi++) {
                        VertexData geomPartVertex = meshGeomsList.get(gi).getVertices();
                        VertexData vertexTarget = new VertexData();
                        vertexTarget.texCoords = geomPartVertex.texCoords;
                        vertexTarget.morph = new MorphData();
                        vertexTarget.morph.addFrame(0, geomPartVertex);
                        meshGeomsList.set(gi, meshGeomsList.get(gi).with(vertexTarget));
                    }
                }
            }
        }
    }

    /**
     * Looks up tagName among frame 0's tags for model, which requires loadMd3 to have filled
     * tagsMap for that model. When the name is not found, nothing is changed.
     */
    public final void attachTag(Model model, Model tagModel, String tagName, HashMap<Model, Tag[][]> tagsMap) {
        // Attach item mesh to tag-point
        int tagIndex = -1;
        Tag[][] tags = tagsMap.get(model);
        for (int i = 0; i < tags[0].length; i++) {
            if (tags[0][i].name.equals(tagName)) {
                tagIndex = i;
                break;
            }
        }
        if (0 <= tagIndex) {
            model.addChild(tagModel);
            // An animated load writes one transform per file frame; otherwise only frame 0 is
            // written. A KeyFrame container is created only when tagModel has none yet.
            int numFrames = settings.animated ? tags.length : 1;
            if (tagModel.getTransforms() == null) {
                tagModel.setTransforms(new KeyFrame<Transform>(numFrames));
            }
            for (int i = 0; i < numFrames; i++) {
                Tag tag = tags[i][tagIndex];
                Transform frame = new Transform();
                frame.set(tag.transform);
                tagModel.getTransforms().insert(i, frame);
            }
            tagModel.onAnimationChanged();
        }
    }

    /**
     * Builds a diffuse material from texturePath, reuses an equal material already in the model if
     * there is one, and sets the resulting index as the material key of every geometry part of the
     * mesh.
     */
    private void applyTexture(Model model, Mesh m, String texturePath) {
        Map map = new Map(Map.MapType.Diffuse);
        map.setTexture(model.assets, settings.textureName(texturePath));
        MaterialStandard pgMat = new MaterialStandard(ModelReaderSettings.materialName(texturePath, true, true));
        pgMat.getSurfaceDefault().getMapList().put(map);
        int materialIndex;
        int presentMaterialIndex = model.indexOfMaterial(pgMat);
        if (presentMaterialIndex < 0) {
            materialIndex = model.getNumMaterials();
            model.addMaterial(pgMat);
        } else {
            materialIndex = presentMaterialIndex;
            pgMat.unreferenceAssets();
        }
        Array<GeometryData> ms = m.getGeometries();
        for (GeometryData part : ms) {
            final GeometryData mp = part;
            mp.setMaterialKey(materialIndex);
        }
    }

    /**
     * Each non-empty trimmed line goes to the next mesh in model order; the lines "a.tga", blank,
     * "b.tga" texture meshes 0 and 1. Any failure, including more lines than meshes, ends the loop
     * silently, and meshes already textured keep their materials.
     */
    public final void applyTextureFile(Model model, String textureFile) {
        // One texture per non-empty line, applied to the meshes in order
        Stream txStream = new Stream(textureFile);
        try {
            BufferedReader textureBuff = new BufferedReader(new InputStreamReader(txStream.open()));
            settings.fireStreamAccess_(txStream);
            String textureLine;
            int meshIndex = 0;
            while ((textureLine = textureBuff.readLine()) != null) {
                textureLine = textureLine.trim();
                if (textureLine.length() == 0) {
                    continue;
                }
                Mesh m = model.getMeshes().get(meshIndex++);
                applyTexture(model, m, textureLine);
            }
        } catch (Throwable ignore) {
            // Failures are ignored
        } finally {
            txStream.close();
        }
    }

    /**
     * Reads lines of the form mesh name, comma, texture path; lines whose first comma is missing
     * or at index 0 are skipped. The first mesh whose name matches exactly, or matches with
     * modelName removed, is textured. The texture name is the text after the last '/' or after the
     * comma, whichever comes later, so "u_head,models/a/head.tga" gives "head.tga".
     */
    public final void applySkinFile(Model model, String skinFile, String modelName) throws IOException {
        Stream skinInputStream = new Stream(skinFile);
        try {
            BufferedReader skinBuff = new BufferedReader(new InputStreamReader(skinInputStream.open()));
            settings.fireStreamAccess_(skinInputStream);
            String skinLine;
            while ((skinLine = skinBuff.readLine()) != null) {
                skinLine = skinLine.trim();
                int v = skinLine.indexOf(",");
                if (0 < v) {
                    String meshName = skinLine.substring(0, v).trim();
                    for (Mesh m : model.getMeshes()) {
                        if (m.name.equals(meshName) || m.name.replace(modelName, "").equals(meshName)) {
                            // Found the right mesh
                            try {
                                skinLine = skinLine.substring(Math.max(skinLine.lastIndexOf("/"), v) + 1).trim();
                            } catch (IndexOutOfBoundsException ignore) {
                            }
                            applyTexture(model, m, skinLine);
                            break;
                        }
                    }
                }
            }
        } finally {
            skinInputStream.close();
        }
    }

    /**
     * Parses lines that start with a digit, using the tokens first frame, frame count, looping
     * frames, fps, an ignored token and a name. Each parsed line fills the next slot of
     * animationConfig, so Md3Animation ordinals refer to animations by their position in the file.
     */
    public static void readAnimationConfig(BufferedReader animationBuf, Model torso, Model legs) throws IOException {
        Animation[] animationConfig = new Animation[Md3Animation.values().length];
        int knownOffsets = 0;
        int animationCount = 0;

        // Line format: first frame, numFrames, loopingFrames, fps, skipped token, name
        String animationLine;
        while ((animationLine = animationBuf.readLine()) != null) {
            animationLine = animationLine.trim();
            if (animationLine.length() == 0 || !Character.isDigit(animationLine.charAt(0))) {
                continue;
            }
            StringTokenizer values = new StringTokenizer(animationLine);
            int first = Integer.parseInt(values.nextToken());
            int numFrames = Integer.parseInt(values.nextToken());
            int loop = Integer.parseInt(values.nextToken());
            int fps = Integer.parseInt(values.nextToken());
            values.nextToken();
            String animationName = values.nextToken();

            Animation animation = new Animation();
            animation.name = animationName;
            animation.start = first;
            // The end frame is inclusive; first 30 with 10 frames gives end 39.
            animation.end = first + (numFrames - 1);
            animation.speed = (float) fps;
            animationConfig[animationCount++] = animation;

            // Routing searches the whole line for a substring, checking BOTH first, then TORSO,
            // then LEGS. A line matching none of them is still parsed and counted but added to
            // neither model.
            if (animationLine.indexOf("BOTH") >= 0) {
                torso.addAnimation(animation);
                legs.addAnimation(animation);
            } else if (animationLine.indexOf("TORSO") >= 0) {
                torso.addAnimation(animation);
            } else if (animationLine.indexOf("LEGS") >= 0) {
                // The offset is computed once, at the first LEGS line, from slots that must
                // already be filled. For example, LEGS_WALKCR starting at 153 and TORSO_GESTURE at
                // 90 give 63, so that legs animation is shifted to start at 90.
                if (knownOffsets == 0) {
                    // Offset between the first legs-only and the first torso-only animation
                    int LEGS_WALKCR = (int) animationConfig[Md3Animation.LEGS_WALKCR.ordinal()].start;
                    int TORSO_GESTURE = (int) animationConfig[Md3Animation.TORSO_GESTURE.ordinal()].start;
                    knownOffsets = LEGS_WALKCR - TORSO_GESTURE;
                }
                // Shift legs frames back by that offset
                animation.start = animation.start - knownOffsets;
                animation.end = animation.end - knownOffsets;
                legs.addAnimation(animation);
            }

            // Calculate loop start
            if (loop == 0) {
                // One-shot animation
                animation.loop = animation.end;
            } else if (loop >= numFrames) {
                // When the looping frame count covers the whole animation or more, looping
                // restarts at the start frame. Legs animations use their shifted start and end
                // here.
                animation.loop = animation.start;
            } else {
                // Otherwise the last loop frames repeat; end 39 with loop 4 gives a loop start of
                // 36.
                animation.loop = animation.end - loop + 1;
            }
            // Loop 0, loop 1 (39 - 1 + 1 = 39) and any one-frame animation all end up with loop
            // equal to end and therefore get loopDuration 0.
            if (animation.loop == animation.end) {
                // single-shot animation
                animation.loopDuration = 0;
            } else {
                // looped.
                animation.loopDuration = 1;
            }
        }
    }

    // Named attachment transform of one frame
    static final class Tag {
        final String name;
        final Transform transform;

        /**
         * Reads a 64-byte name, then three floats into matrix slots 12 to 14, then three groups of
         * three floats into slots 0 to 2, 4 to 6 and 8 to 10. The other slots keep their identity
         * values.
         */
        public Tag(IByteInputStream stream) throws IOException {
            this.name = stream.readStringNullTerminatedFixedLength(64);
            Mat4x4 matrix = Mat4x4.identity();
            matrix.m[12] = stream.readFloat();
            matrix.m[13] = stream.readFloat();
            matrix.m[14] = stream.readFloat();
            for (int i = 0; i < 3; i++) {
                matrix.m[i * 4] = stream.readFloat();
                matrix.m[i * 4 + 1] = stream.readFloat();
                matrix.m[i * 4 + 2] = stream.readFloat();
            }
            this.transform = new Transform();
            this.transform.setMatrix(matrix);
        }
    }

    /**
     * Holds one surface's counts and relative offsets from its header; loadMd3 later fills the
     * four data fields from those offsets.
     */
    static final class Surface2 {
        final String name;
        final int frameCount;
        final int shaderCount;
        final int vertexCount;
        final int triangleCount;
        String[] shaderNames;
        Vec3Array[] frameVertices; // One Vec3Array per frame
        int[] triangles;
        Vec2Array surfaceTexCoords;

        // Offsets and sizes to read the geometry chunks later,
        // in bytes, relative to the surface start.
        final int triangleOffset;
        final int shaderOffset;
        final int texCoordOffset;
        final int vertexOffset;
        final int surfaceSize;

        /**
         * Reads the header fields in file order. Magic and flags are consumed to keep the
         * following fields aligned.
         */
        Surface2(IByteInputStream stream) throws IOException {
            String magic = stream.readStringNullTerminatedFixedLength(4);
            this.name = stream.readStringNullTerminatedFixedLength(64);
            int flags = stream.readInt();
            this.frameCount = stream.readInt();
            this.shaderCount = stream.readInt();
            this.vertexCount = stream.readInt();
            this.triangleCount = stream.readInt();
            this.triangleOffset = stream.readInt();
            this.shaderOffset = stream.readInt();
            this.texCoordOffset = stream.readInt();
            this.vertexOffset = stream.readInt();
            this.surfaceSize = stream.readInt();
        }
    }

    /**
     * Reads the file header sequentially and keeps only magic, version and the three counts,
     * leaving the stream just after the header, where loadMd3 starts reading frames.
     */
    static final class Md3Header {
        final String magic;
        final int version;
        final int frameCount;
        final int tagCount;
        final int surfaceCount;

        Md3Header(IByteInputStream stream) throws IOException {
            magic = stream.readStringNullTerminatedFixedLength(4);
            version = stream.readInt();
            String filename = stream.readStringNullTerminatedFixedLength(64);
            int flags = stream.readInt();
            frameCount = stream.readInt();
            tagCount = stream.readInt();
            surfaceCount = stream.readInt();
            int skinCount = stream.readInt();
            int frameOffset = stream.readInt();
            int tagOffset = stream.readInt();
            int surfaceOffset = stream.readInt();
            int eofOffset = stream.readInt();
        }
    }
}
