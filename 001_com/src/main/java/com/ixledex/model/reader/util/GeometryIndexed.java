/*
 * Turns per-material indexed triangle lists into flat GeometryData, one per material, in which
 * every face corner becomes its own output vertex. Faces arrive through the setFaces overloads,
 * directly or via FaceDescription and FaceStorage, and each call replaces the stored materials and
 * face lists. buildGeometry then runs NormalCalculator over them and copies each vertex attribute
 * by the corner's own index. fillTargets calls buildGeometry again without release, once per morph
 * target, against the same faces. fixNormalOrientation is a separate static pass that negates
 * vertex normals pointing against their triangles.
 */
package com.ixledex.model.reader.util;

import app.engine.NormalCalculator;

import com.ixledex.io.log.Check;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.MorphTargets;
import com.ixledex.model.SkinData;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class GeometryIndexed
{
    protected final LightingMode lighting;
    protected final float lightingSmoothAngle;
    protected Object[] materials;
    protected FacesIndexed[] facesByMaterials;
    /**
     * One identity index list per material, shared by every build after the first. Null means no
     * build has happened since the last setFaces.
     */
    protected Faces[] facesBuilded;
    /**
     * Kept across builds of the same faces and recreated whenever facesBuilded is null.
     */
    protected NormalCalculator normalGenerator;
    
    public GeometryIndexed(final LightingMode lighting, final float lightingSmoothAngle) {
        // The constructor rejects LightingMode.Default, so callers must pick a concrete mode
        // first.
        Check.checkArgument(lighting != LightingMode.Default);
        this.lighting = lighting;
        this.lightingSmoothAngle = lightingSmoothAngle;
    }
    
    public final void setFaces(final FaceStorage storage) {
        storage.storeTo(this);
    }
    
    public final void setFaces(final FaceDescription faceDescription) {
        faceDescription.store(this);
    }
    
    /**
     * The material order in the output follows the HashMap's iteration order. Each value lists the
     * face indices that belong to that material.
     */
    public final void setFaces(final int[] positionIndices, final int[] texCoordIndices, final int[] colorIndices, final long[] smoothGroups, final HashMap<Object, int[]> facesByMaterial) {
        final Object[] materialList = new Object[facesByMaterial.size()];
        final FacesIndexed[] facesList = new FacesIndexed[facesByMaterial.size()];
        int n = 0;
        for (final Map.Entry<Object, int[]> entry : facesByMaterial.entrySet()) {
            final int[] selectedFaces = entry.getValue();
            materialList[n] = entry.getKey();
            facesList[n] = FacesIndexed.fromSelectedFaces(positionIndices, texCoordIndices, colorIndices, smoothGroups, selectedFaces);
            ++n;
        }
        this.setFaces(materialList, facesList);
    }
    
    public final void setFaces(final int[] positionIndices, final int[] texCoordIndices, final int[] colorIndices, final int[] skinIndices, final Object material) {
        this.setFaces(material, FacesIndexed.fromVertices(positionIndices, texCoordIndices, colorIndices, skinIndices));
    }
    
    public final void setFaces(final int[] positionIndices, final int[] texCoordIndices, final int[] colorIndices, final int[] skinIndices, final long[] smoothGroups, final Object material) {
        this.setFaces(material, FacesIndexed.fromVerticesWithSmoothGroups(positionIndices, texCoordIndices, colorIndices, skinIndices, smoothGroups));
    }
    
    /**
     * Clearing facesBuilded makes the next buildGeometry a first build, which also rebuilds the
     * normal generator for the new faces.
     */
    public final void setFaces(final Object[] materials, final FacesIndexed[] facesByMaterials) {
        this.materials = materials;
        this.facesByMaterials = facesByMaterials;
        this.facesBuilded = null;
    }
    
    protected final void setFaces(final Object material, final FacesIndexed facesIndexed) {
        this.materials = new Object[] { material };
        this.facesByMaterials = new FacesIndexed[] { facesIndexed };
        this.facesBuilded = null;
    }
    
    public final Array<GeometryData> buildGeometry(final VertexDataBuilder vertexDataBuilder) {
        return this.buildGeometry(vertexDataBuilder.build(), vertexDataBuilder.positionHasNoDuplicate());
    }
    
    public final Array<GeometryData> buildGeometry(final VertexData vertexData, final boolean positionsUnique) {
        return this.buildGeometry(vertexData, positionsUnique, true);
    }
    
    /**
     * With release true, materials, face lists and built faces are dropped once the build is done,
     * so a second call returns an empty array until setFaces runs again.
     */
    public final Array<GeometryData> buildGeometry(final VertexData vertexData, final boolean positionsUnique, final boolean release) {
        // An empty result covers both missing positions and a missing or empty face set.
        if (vertexData == null || vertexData.positions == null) {
            return new Array<GeometryData>(0);
        }
        if (this.facesByMaterials == null || this.facesByMaterials.length == 0) {
            return new Array<GeometryData>(0);
        }
        final boolean firstBuild = this.facesBuilded == null;
        if (this.normalGenerator == null || firstBuild) {
            this.normalGenerator = new NormalCalculator(this.facesByMaterials, this.lighting, this.lightingSmoothAngle);
        }
        // The flag is false on the first build and true on every later build over the same faces,
        // such as the calls made by fillTargets.
        this.normalGenerator.compactNormals = (this.facesBuilded != null);
        final Vec3Array computeNormals = this.normalGenerator.computeNormals(vertexData, positionsUnique, release);
        if (firstBuild) {
            // Vertices are unrolled per face, so each face list is simply 0..n-1
            this.facesBuilded = new Faces[this.facesByMaterials.length];
            for (int i = 0; i < this.facesByMaterials.length; ++i) {
                this.facesBuilded[i] = new Faces(this.facesByMaterials[i].getNumFaces());
                for (int length = this.facesBuilded[i].raw().length, j = 0; j < length; ++j) {
                    this.facesBuilded[i].raw()[j] = j;
                }
            }
        }
        final Array<GeometryData> geometries = new Array<GeometryData>();
        for (int k = 0; k < this.facesByMaterials.length; ++k) {
            final Object material;
            final Faces faces;
            final FacesIndexed facesIndexed;
            // Nulling the slot lets the input face list go right after its material is processed;
            // the local variable keeps it alive for this iteration.
            if (release) {
                facesIndexed = this.facesByMaterials[k];
                faces = this.facesBuilded[k];
                material = this.materials[k];
                this.facesByMaterials[k] = null;
            }
            else {
                faces = this.facesBuilded[k];
                facesIndexed = this.facesByMaterials[k];
                material = this.materials[k];
            }
            // One output vertex per corner, so 4 faces give 12 vertices.
            final int vertexCount = facesIndexed.getNumFaces() * 3;
            // Computed normals win over any normals already in vertexData, which are used only
            // when the calculator returns null.
            final Vec3Array sourceNormals = (computeNormals != null) ? computeNormals : vertexData.normals;
            // A channel is written only when the source array exists and this material's face
            // indices carry that channel. Otherwise the output array stays null.
            final boolean hasTexCoords = vertexData.texCoords != null && facesIndexed.indices.hasUV;
            final boolean hasTexCoords2 = vertexData.texCoords2 != null && facesIndexed.indices.hasUV2;
            final boolean hasNormals = sourceNormals != null && facesIndexed.indices.hasN;
            final boolean hasColors = vertexData.colors != null && facesIndexed.indices.hasC;
            // Skinning depends only on vertexData, not on a per-face flag. Each corner still reads
            // its own skinID.
            final boolean hasSkinning = vertexData.hasSkinning();
            final VertexData output = new VertexData();
            output.positions = new Vec3Array(vertexCount);
            if (hasTexCoords) {
                output.texCoords = new Vec2Array(vertexCount);
            }
            if (hasTexCoords2) {
                output.texCoords2 = new Vec2Array(vertexCount);
            }
            if (hasNormals) {
                output.normals = new Vec3Array(vertexCount);
            }
            if (hasColors) {
                output.colors = new VecByteArray(4, vertexCount);
            }
            if (hasSkinning) {
                output.skin = new SkinData(vertexCount);
            }
            final VertexIndexed vertexIndexed = new VertexIndexed();
            for (int l = 0; l < vertexCount; ++l) {
                // getVertex fills the per-attribute source indices for corner l, and output slot l
                // receives those entries.
                facesIndexed.indices.getVertex(l, vertexIndexed);
                output.positions.set(vertexData.positions, vertexIndexed.positionID, l);
                if (hasTexCoords) {
                    output.texCoords.set(vertexData.texCoords, vertexIndexed.texCoordID, l);
                }
                if (hasTexCoords2) {
                    output.texCoords2.set(vertexData.texCoords2, vertexIndexed.texCoord2ID, l);
                }
                if (hasNormals) {
                    output.normals.set(sourceNormals, vertexIndexed.normalID, l);
                }
                if (hasColors) {
                    output.colors.set(vertexData.colors, vertexIndexed.colorID, l);
                }
                if (hasSkinning) {
                    output.skin.skinVertices.set(vertexData.skin.skinVertices, vertexIndexed.skinID, l);
                }
            }
            // When release is false, later builds hand out this same Faces instance for this
            // material.
            geometries.add(new GeometryData(new FaceData(faces, output), material));
        }
        if (release) {
            this.materials = null;
            this.facesByMaterials = null;
            this.facesBuilded = null;
        }
        return geometries;
    }
    
    /**
     * Rebuilds the mesh's faces from each named target's vertex data and stores target minus base
     * as a morph target. Geometry j of the mesh is paired with material j here, so the mesh must
     * come from this object with the same material order.
     */
    public final void fillTargets(final Mesh mesh, final HashMap<String, VertexData> hashMap) {
        final Array<GeometryData> geometries = mesh.getGeometries();
        // Every geometry gets a fresh MorphTargets first, so calling this again replaces earlier
        // targets instead of adding to them.
        for (int i = 0; i < geometries.size(); ++i) {
            ((GeometryData)geometries.get(i)).getVertices().morphTargets = new MorphTargets();
        }
        for (final Map.Entry<String, VertexData> entry : hashMap.entrySet()) {
            final Array<GeometryData> buildGeometry = this.buildGeometry(entry.getValue(), false, false);
            final Array<GeometryData> meshGeometries = mesh.getGeometries();
            for (int j = 0; j < meshGeometries.size(); ++j) {
                final GeometryData geometryData = meshGeometries.get(j);
                final GeometryData targetGeometry = buildGeometry.get(j);
                final VertexData vertices = geometryData.getVertices();
                final VertexData targetVertices = targetGeometry.getVertices();
                // Texture coordinates are dropped, so the subtraction and the stored target leave
                // them out.
                targetVertices.texCoords = null;
                // The target's own vertex data is changed in place to hold the difference from the
                // base.
                targetVertices.subtract(vertices);
                vertices.morphTargets.addTarget(entry.getKey(), targetVertices);
            }
        }
    }
    
    /**
     * A vertex is marked when its normal has a negative dot product with any triangle that uses
     * it. Marked normals are then negated once each. For example, a normal of (0,0,1) on a face
     * whose normal is (0,0,-1) gives a dot of -1 and is flipped. The mesh's normals must be
     * present.
     */
    public static final void fixNormalOrientation(final Mesh mesh) {
        final int[] indices = new int[3];
        final Vec3 p0 = new Vec3();
        final Vec3 p1 = new Vec3();
        final Vec3 p2 = new Vec3();
        final Vec3 faceNormal = new Vec3();
        final Vec3 normal = new Vec3();
        final Array<GeometryData> geometries = mesh.getGeometries();
        for (int i = 0; i < geometries.size(); ++i) {
            final GeometryData geometryData = geometries.get(i);
            final Faces faces = geometryData.getFaceData().faces;
            final VertexData vertices = geometryData.getVertices();
            // The flags are collected before any change, so a vertex shared by several disagreeing
            // faces is flipped only once.
            final boolean[] flipped = new boolean[vertices.normals.length];
            for (int j = 0; j < faces.getNumFaces(); ++j) {
                faces.get(j, indices);
                vertices.positions.get(indices[0], p0);
                vertices.positions.get(indices[1], p1);
                vertices.positions.get(indices[2], p2);
                faceNormal.triangleNormal(p0, p1, p2);
                for (int k = 0; k < 3; ++k) {
                    final int vertex = indices[k];
                    vertices.normals.get(vertex, normal);
                    final float dot = normal.dot(faceNormal);
                    flipped[vertex] |= (dot < 0.0f);
                }
            }
            for (int l = 0; l < flipped.length; ++l) {
                if (flipped[l]) {
                    vertices.normals.get(l, normal);
                    normal.multiply(-1.0f);
                    vertices.normals.set(l, normal);
                }
            }
        }
    }
    
    /**
     * Faces are set one index at a time. Positions and texture coordinates always hold 3 entries
     * per face, colors are allocated only on first use, and store converts everything to
     * per-material FacesIndexed.
     */
    public static final class FaceDescription extends SmoothGroupHelper
    {
        protected final int numFaces;
        protected final int[] positions;
        protected final int[] texCoords;
        protected int[] colors;
        protected final long[] smoothGroups;
        protected final HashMap<Object, Array<Integer>> facesByMaterials;
        protected boolean skinned;
        
        public FaceDescription(final int numFaces) {
            this.facesByMaterials = new HashMap<Object, Array<Integer>>();
            this.numFaces = numFaces;
            this.positions = new int[numFaces * 3];
            this.texCoords = new int[numFaces * 3];
            this.smoothGroups = new long[numFaces];
        }
        
        public final void setFace(final int face, final int p0, final int p1, final int p2, final long smoothGroup, final Object material) {
            this.positions[face * 3] = p0;
            this.positions[face * 3 + 1] = p1;
            this.positions[face * 3 + 2] = p2;
            this.smoothGroups[face] = smoothGroup;
            Array<Integer> faces = this.facesByMaterials.get(material);
            if (faces == null) {
                // The first capacity guess is numFaces divided by (materials so far + 1). With 100
                // faces, the first material gets 100 and the second gets 50.
                faces = new Array<Integer>(this.numFaces / (this.facesByMaterials.size() + 1));
                this.facesByMaterials.put(material, faces);
            }
            // Faces are listed in call order. Calling setFace twice for one face with different
            // materials lists it under both.
            faces.add(face);
        }
        
        public final void setFaceTexCoords(final int face, final int t0, final int t1, final int t2) {
            this.texCoords[face * 3] = t0;
            this.texCoords[face * 3 + 1] = t1;
            this.texCoords[face * 3 + 2] = t2;
        }
        
        public final void setFaceColor(final int face, final int c0, final int c1, final int c2) {
            if (this.colors == null) {
                this.colors = new int[this.numFaces * 3];
            }
            this.colors[face * 3] = c0;
            this.colors[face * 3 + 1] = c1;
            this.colors[face * 3 + 2] = c2;
        }
        
        public final void setSkinned(final boolean skinned) {
            this.skinned = skinned;
        }
        
        protected final void store(final GeometryIndexed geometryIndexed) {
            // verifySmoothGroups runs first, so more than 64 registered groups throw before
            // anything is stored.
            this.verifySmoothGroups();
            final Object[] materialList = new Object[this.facesByMaterials.size()];
            final FacesIndexed[] facesList = new FacesIndexed[this.facesByMaterials.size()];
            int n = 0;
            for (final Map.Entry<Object, Array<Integer>> entry : this.facesByMaterials.entrySet()) {
                final Array<Integer> selectedFaces = entry.getValue();
                materialList[n] = entry.getKey();
                // When skinned, the position indices double as skin indices.
                facesList[n] = FacesIndexed.fromSelectedFaceList(this.positions, this.texCoords, this.colors, this.skinned ? this.positions : null, this.smoothGroups, selectedFaces);
                ++n;
            }
            geometryIndexed.setFaces(materialList, facesList);
        }
    }
    
    /**
     * Callers fill one FacesIndexed per material through getStorage, and can set a smooth angle
     * per material. storeTo hands the non-empty ones to a GeometryIndexed.
     */
    public static final class FaceStorage extends SmoothGroupHelper
    {
        protected final HashMap<Object, FacesIndexed> facesByMaterials;
        protected final HashMap<Object, Float> smoothAngleByMaterials;
        
        public FaceStorage() {
            this.facesByMaterials = new HashMap<Object, FacesIndexed>();
            this.smoothAngleByMaterials = new HashMap<Object, Float>();
        }
        
        public final FacesIndexed getStorage(final Object material) {
            // getStorage returns the existing list for a known material; the capacity only applies
            // when a new one is created.
            return this.getStorage(material, 1000);
        }
        
        public final FacesIndexed getStorage(final Object material, final int capacity) {
            FacesIndexed facesIndexed;
            if ((facesIndexed = this.facesByMaterials.get(material)) == null) {
                facesIndexed = new FacesIndexed(capacity);
                this.facesByMaterials.put(material, facesIndexed);
            }
            return facesIndexed;
        }
        
        protected final void storeTo(final GeometryIndexed geometryIndexed) {
            this.verifySmoothGroups();
            final Iterator<Map.Entry<Object, FacesIndexed>> iterator = this.facesByMaterials.entrySet().iterator();
            while (iterator.hasNext()) {
                // Materials that never received a face are dropped, so they produce no geometry.
                if (iterator.next().getValue().getNumFaces() == 0) {
                    iterator.remove();
                }
            }
            final Object[] materialList = new Object[this.facesByMaterials.size()];
            final FacesIndexed[] facesList = new FacesIndexed[this.facesByMaterials.size()];
            int n = 0;
            for (final Map.Entry<Object, FacesIndexed> entry : this.facesByMaterials.entrySet()) {
                final FacesIndexed facesIndexed = entry.getValue();
                // Each material's angle is the one given to setSmoothAngle for it.
                facesIndexed.smoothAngleRadians = this.smoothAngleByMaterials.get(entry.getKey());
                materialList[n] = entry.getKey();
                facesList[n] = facesIndexed;
                ++n;
            }
            geometryIndexed.setFaces(materialList, facesList);
        }
        
        public final void setSmoothAngle(final Object material, final float angle) {
            this.smoothAngleByMaterials.put(material, angle);
        }
        
        public final Array<GeometryData> convertGeometry(final LightingMode lightingMode, final float smoothAngle, final VertexDataBuilder vertexDataBuilder) {
            return this.convertGeometry(lightingMode, smoothAngle, vertexDataBuilder.build(), vertexDataBuilder.positionHasNoDuplicate());
        }
        
        /**
         * Builds with the default release of true, so the temporary GeometryIndexed drops its
         * faces once the result is made.
         */
        public final Array<GeometryData> convertGeometry(final LightingMode lightingMode, final float smoothAngle, final VertexData vertexData, final boolean positionsUnique) {
            final GeometryIndexed geometryIndexed = new GeometryIndexed(lightingMode, smoothAngle);
            this.storeTo(geometryIndexed);
            return geometryIndexed.buildGeometry(vertexData, positionsUnique);
        }
    }
}
