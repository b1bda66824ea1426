/*
 * Turns the sections of a binary model file into an engine Model, with one mesh, an optional
 * material and name-grouped animations. The nested constructors each parse one section from an
 * IByteInputStream: Header first, since the others take their counts from it, then TexCoords,
 * Triangles and one Frame per frame. Their results go into the public fields of the builder, and
 * build reads all of them. In build, frame 0 makes the base geometry and the material. Later
 * frames reuse the same GeometryIndexed face layout to add morph targets.
 */
package app.engine;

import com.ixledex.animation.Animation;
import com.ixledex.io.IByteInputStream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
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
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.util.Array;

import java.io.IOException;

/**
 * Helper class to build a "Model" from parsed model file content.
 */
public final class BinaryModelBuilder {
    /**
     * build reads header, skins, texCoords, triangles and frames without null checks, so each must
     * be assigned before it is called.
     */
    public Header header;
    public String[] skins;
    public TexCoords texCoords;
    public Triangles triangles;

    /**
     * Frame 0 is read even when the model is not animated, so this array needs at least one entry.
     */
    public Frame[] frames;

    public final void build(
            Model model,
            ModelReaderSettings config) {
        model.setCullBackFace(true, true);

        // Create animation entries from frame names
        boolean isAnimated = config.animated;
        if (isAnimated) {
            int frameCount = header.numFrames;
            Animation currentAnimation = null;
            String lastAnimationName = null;
            for (int i = 0; i < frameCount; i++) {
                // Frame times advance 0.2 per frame; for example, frame 7 sits at 1.4.
                float frameNumber = i / 5.0f; // five frames per time unit
                String frameName = frames[i].name;
                // Animation name is the frame name without its trailing digits
                String animationName = frameName;
                // Only the last two characters are checked, and the first digit found cuts the
                // name there: "run12" gives "run" and "walk3" gives "walk".
                int start = frameName.length() - 2;
                for (int ci = start; ci < frameName.length(); ++ci) {
                    if (Character.isDigit(frameName.charAt(ci))) {
                        animationName = frameName.substring(0, ci);
                        break;
                    }
                }
                // Only consecutive frames merge, so a name that comes back after a different one
                // starts a second animation with the same name.
                if (lastAnimationName != null && animationName.equals(lastAnimationName)) {
                    currentAnimation.end = frameNumber;
                } else {
                    currentAnimation = new Animation();
                    currentAnimation.name = animationName;
                    currentAnimation.start = frameNumber;
                    currentAnimation.end = frameNumber;
                    currentAnimation.loop = frameNumber;
                    currentAnimation.loopDuration = 0.2f;
                    model.addAnimation(currentAnimation);
                }
                lastAnimationName = animationName;
            }

            // Start the model on the first animation
            if (model.getNumAnimations() > 0) {
                Animation firstAnimation = model.getAnimation(0);
                model.getAnimationContext().setAnimation(firstAnimation);
            }
        }

        LightingMode lighting = config.lighting;
        // Default becomes SmoothAngle when a positive smooth angle is set, and PerVertex
        // otherwise.
        if (lighting == LightingMode.Default) {
            if (config.lightingSmoothAngle > 0) {
                lighting = LightingMode.SmoothAngle;
            } else {
                lighting = LightingMode.PerVertex;
            }
        }

        // Single mesh containing all the geometry and morphs
        Mesh mesh = new Mesh();
        mesh.name = "morph";
        model.getMeshes().add(mesh);

        boolean isNonAnimMorph = !isAnimated;

        // A static model, or an animated one with a single frame, builds from frame 0 alone, with
        // no morph data.
        int numFrames = isAnimated && header.numFrames > 1 ? header.numFrames : 1;

        // Morph data from frames > 0
        GeometryIndexed geom = null;
        for (int frameIndex = 0; frameIndex < numFrames; frameIndex++) {
            VertexData vertexSource = new VertexData();
            vertexSource.positions = frames[frameIndex].positions;

            // geom is created in the frame-0 branch, so the later branch depends on frame 0 always
            // being handled first.
            if (frameIndex > 0) {
                // MORPH frames
                Array<GeometryData> geomList = geom.buildGeometry(vertexSource, isAnimated, isNonAnimMorph);
                Array<GeometryData> meshGeomsList = mesh.getGeometries();
                // Geometries are paired by index, which assumes buildGeometry yields the same
                // pieces in the same order for every frame, since it reuses one face set.
                for (int gi = 0; gi < meshGeomsList.size(); gi++) {
                    VertexData vpd = meshGeomsList.get(gi).getVertices();
                    VertexData gvd = geomList.get(gi).getVertices();
                    VertexData vertexTarget = gvd;
                    // The morph target borrows the base texture coordinates, so only positions and
                    // derived data differ between frames.
                    vertexTarget.texCoords = vpd.texCoords;
                    // vpd.morph exists here only because the base pass wrapped every geometry when
                    // animated with more than one frame.
                    vpd.morph.addFrame((frameIndex) / 5.0f, vertexTarget);
                }
            } else {
                // BASE frame
                int materialKey = -1;
                // Only the first skin becomes a material; materialKey stays -1 when there are
                // none.
                if (header.numSkins > 0) {
                    String skinPath = skins[0];
                    Map map = new Map(Map.MapType.Diffuse);
                    map.setTexture(model.assets, config.textureName(skinPath));
                    MaterialStandard m = new MaterialStandard(ModelReaderSettings.materialName(skinPath, true, true));
                    // Anything from the last dot on is dropped, so "knight.pcx" becomes "knight".
                    if (m.getName().contains(".")) {
                        m.setName(m.getName().substring(0, m.getName().lastIndexOf(".")));
                    }
                    m.getSurfaceDefault().getMapList().put(map);
                    // The key is the index the material takes once added, so it is read before
                    // addMaterial.
                    materialKey = model.getNumMaterials();
                    model.addMaterial(m);
                }

                vertexSource.texCoords = texCoords.texCoords;
                geom = new GeometryIndexed(lighting, config.lightingSmoothAngle);
                // The face arrays come from Triangles, whose winding is already reversed.
                geom.setFaces(triangles.vertexIndices, triangles.normalIndices, null, null, materialKey);

                Array<GeometryData> data = geom.buildGeometry(vertexSource, isAnimated, isNonAnimMorph);
                mesh.getGeometries().addAll(data);

                // Each base geometry is swapped for a copy whose morph data holds the original
                // vertices as frame 0 at time 0, which the later frames then extend.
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
     * Texture coordinates are scaled into the 0–1 range by the texture size from the header.
     */
    public static final class TexCoords {
        final Vec2Array texCoords;

        public TexCoords(IByteInputStream stream, Header header) throws IOException {
            int numCoord = header.numTexCoords;
            // The upper bound keeps the count small enough to size a two-component array.
            if (numCoord < 0 || numCoord > Integer.MAX_VALUE / 2) {
                throw new IOException("Invalid vertex count: " + numCoord);
            }
            Vec2 tmpTexCoord = new Vec2();
            texCoords = new Vec2Array(numCoord);
            for (int i = 0; i < numCoord; i++) {
                float u = (float) stream.readShort() / header.textureWidth;
                // V is flipped; for example, t=64 on a 256-high texture gives 1 - 0.25 = 0.75.
                float v = 1 - (float) stream.readShort() / header.textureHeight;
                tmpTexCoord.set(u, v);
                texCoords.set(i, tmpTexCoord);
            }
        }
    }

    /**
     * Each face is six shorts, three vertex indices followed by three more indices, stored as flat
     * triples.
     */
    public static final class Triangles {
        final int[] vertexIndices;
        final int[] normalIndices;

        public Triangles(IByteInputStream stream, int numFaces) throws IOException {
            // Limiting numFaces to MAX_VALUE/3 keeps numFaces * 3 from overflowing when the arrays
            // are sized.
            if (numFaces < 0 || numFaces > Integer.MAX_VALUE / 3) {
                throw new IOException("Invalid face count: " + numFaces);
            }
            vertexIndices = new int[numFaces * 3];
            normalIndices = new int[numFaces * 3];
            int io = 0;
            for (int i = 0; i < numFaces; i++) {
                int aVi = stream.readShort();
                int bVi = stream.readShort();
                int cVi = stream.readShort();

                int aNi = stream.readShort();
                int bNi = stream.readShort();
                int cNi = stream.readShort();

                // The second and third corners are stored swapped (a, c, b), which reverses the
                // winding of every face.
                vertexIndices[io] = aVi;
                vertexIndices[io + 1] = cVi;
                vertexIndices[io + 2] = bVi;
                normalIndices[io] = aNi;
                normalIndices[io + 1] = cNi;
                normalIndices[io + 2] = bNi;
                io += 3;
            }
        }
    }

    /**
     * A frame holds a scale and offset, a 16-byte name and a compressed position for each vertex.
     */
    public static final class Frame {
        String name;
        Vec3Array positions;

        public Frame(IByteInputStream stream, int numVerts) throws IOException {
            if (numVerts < 0 || numVerts > Integer.MAX_VALUE / 3) {
                throw new IOException("Invalid vertex count: " + numVerts);
            }
            // Despite the names, the first three floats act as a per-axis scale and the next three
            // as a per-axis offset in the decode below.
            float[] fbmin = new float[3];
            float[] fbmax = new float[3];
            fbmin[0] = stream.readFloat();
            fbmin[1] = stream.readFloat();
            fbmin[2] = stream.readFloat();
            fbmax[0] = stream.readFloat();
            fbmax[1] = stream.readFloat();
            fbmax[2] = stream.readFloat();
            // The name field takes 16 bytes whatever the length of the text, so the vertex data
            // always starts at the same place.
            name = stream.readStringNullTerminatedFixedLength(16);
            Vec3 tmpVertex = new Vec3();
            positions = new Vec3Array(numVerts);
            for (int i = 0; i < numVerts; i++) {
                int x = stream.readByte();
                int y = stream.readByte();
                int z = stream.readByte();
                int normalEncoding = stream.readByte();
                // Axes are reordered: the file's z becomes the second component, and the file's y,
                // negated, becomes the third. For example, x=10 with scale 0.5 and offset -2 gives
                // 3.
                tmpVertex.set(x * fbmin[0] + fbmax[0],
                        z * fbmin[2] + fbmax[2],
                        -(y * fbmin[1] + fbmax[1]));
                positions.set(i, tmpVertex);
            }
        }
    }

    /**
     * Counts and offsets are read but not checked here; the section constructors check the counts
     * they use.
     */
    public static final class Header {
        public int version;
        int textureWidth;
        int textureHeight;
        public int numSkins;
        public int numVertices;
        int numTexCoords;
        public int numTriangles;
        public int numFrames;
        public int offsetSkins;
        public int offsetTexCoords;
        public int offsetTriangles;
        public int offsetFrames;

        /**
         * Seventeen ints are read in fixed order, including ones kept only as locals, so the
         * stream ends up just past the header.
         */
        public Header(IByteInputStream stream) throws IOException {
            int ident = stream.readInt();
            this.version = stream.readInt();
            this.textureWidth = stream.readInt();
            this.textureHeight = stream.readInt();
            int frameSize = stream.readInt();
            this.numSkins = stream.readInt();
            this.numVertices = stream.readInt();
            this.numTexCoords = stream.readInt();
            this.numTriangles = stream.readInt();
            int numGlCommands = stream.readInt();
            this.numFrames = stream.readInt();
            this.offsetSkins = stream.readInt();
            this.offsetTexCoords = stream.readInt();
            this.offsetTriangles = stream.readInt();
            this.offsetFrames = stream.readInt();
            int offsetGlCommands = stream.readInt();
            int fileSize = stream.readInt();
        }
    }
}
