/*
 * Stores triangulated faces as a flat list of vertex index entries, three per face, plus one
 * smooth-group value per face at the same face index. Polygons are fed in through storePolygon,
 * which runs ear-clipping triangulation and receives each triangle back through storeTriangle.
 * storeTriangle records the smooth group before adding the three corners. The static builders fill
 * the same two arrays directly from per-corner index arrays. convertGeometry hands the filled
 * store to GeometryIndexed to produce geometry.
 */
package com.ixledex.model.reader.util;

import com.ixledex.math.IndexedData;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.util.Array;

import java.util.Arrays;

/**
 * Indexed faces storage.
 */
public final class FacesIndexed implements EarClippingTriangulation.TriangleStorage {

    /*--------------------------------------------------------------
        Public attributes
       --------------------------------------------------------------*/
    public Float smoothAngleRadians;

    /*--------------------------------------------------------------
        Protected attributes
       --------------------------------------------------------------*/
    protected long[] smoothGroups;
    /**
     * Face f occupies entries 3f to 3f+2, so every face-and-corner accessor maps to one flat
     * index.
     */
    protected VertexIndexed.Array indices;

    /*--------------------------------------------------------------
        Constructor(s)
       --------------------------------------------------------------*/
    public FacesIndexed(final int faceCapacity) {
        // Three index entries are reserved per face, matching the capacity of the smooth-group
        // array.
        this.indices = new VertexIndexed.Array(faceCapacity * 3);
        this.smoothGroups = new long[faceCapacity];
        Arrays.fill(this.smoothGroups, 0);
    }

    /*--------------------------------------------------------------
        Methods
       --------------------------------------------------------------*/
    /**
     * Get number of faces.
     */
    public final int getNumFaces() {
        // Counts only complete faces, so a face whose corners are still being added is not yet
        // counted.
        return this.indices.size() / 3;
    }

    /**
     * Get face vertex position index.
     */
    public final int getVertexPosition(final int faceIndex, final int corner) {
        // For example, face 4 with corner 2 maps to flat entry 14.
        return this.getVertexPosition(faceIndex * 3 + corner);
    }

    public final int getVertexPosition(final int index) {
        return this.indices.getVertexPosition(index);
    }

    /**
     * Get face vertex normal index.
     */
    public final int getVertexNormal(final int faceIndex, final int corner) {
        return this.getVertexNormal(faceIndex * 3 + corner);
    }

    public final int getVertexNormal(final int index) {
        return this.indices.getVertexNormal(index);
    }

    /**
     * Set face vertex normal index.
     */
    public final void setVertexNormal(final int faceIndex, final int corner, final int index) {
        this.setVertexNormal(
                faceIndex * 3 + corner, index
        );
    }

    public final void setVertexNormal(final int index, final int value) {
        this.indices.setVertexNormal(index, value);
    }

    /**
     * Set smooth group value of the next face.
     */
    public final void setSmoothGroups(final long value) {
        // Writes the slot of the face about to be added, so it must be called before that face's
        // corners are added. Once the corners are added, the face count moves on to the next slot.
        final int faceIndex = this.getNumFaces();
        this.ensureSmoothGroupCapacity(faceIndex);
        this.smoothGroups[faceIndex] = value;
    }

    public final long getSmoothGroups(final int index) {
        return this.smoothGroups[index];
    }

    /**
     * Set default smooth group value of the next face.
     */
    public final void setDefaultSmoothGroups(final boolean smooth) {
        final int faceIndex = this.getNumFaces();
        this.ensureSmoothGroupCapacity(faceIndex);
        this.smoothGroups[faceIndex] = smooth ? 0x01 : 0x00;
    }


    private void ensureSmoothGroupCapacity(final int faceIndex) {
        if (faceIndex >= this.smoothGroups.length) {
            // Doubles the array when the next face index reaches its length. For example, with a
            // length of 4 and four faces stored, face index 4 grows the array to 8.
            this.smoothGroups = Arrays.copyOf(this.smoothGroups, this.smoothGroups.length << 1);
        }
    }

    /**
     * Add vertex.
     */
    public final void addVertex(final int v, final int n, final int c, final int t, final int m, final int e) {
        this.indices.addVertex(v, n, c, t, m, e);
    }

    /**
     * Store polygon.
     */
    public final void storePolygonWithOrientation(
            final long smoothGroup,
            final VertexIndexed.Array polygon,
            final Vec3 expectedNormal,
            final IndexedData<Vec3> vertices) {
        EarClippingTriangulation.triangulate(this, smoothGroup, polygon, expectedNormal, vertices);
        // Cleared here as well, because triangulation returns early for polygons of two or fewer
        // vertices without clearing, and callers reuse the polygon buffer.
        polygon.clear();
    }

    public final void storePolygon(
            final long smoothGroup,
            final VertexIndexed.Array polygon,
            final IndexedData<Vec3> vertices) {
        this.storePolygonWithOrientation(smoothGroup, polygon, null, vertices);
    }


    @Override
    public final void storeTriangle(
            final long smoothGroup,
            final VertexIndexed.Array polygon,
            final int i0, final int i1, final int i2
    ) {
        // Set before the corners are added, so the smooth group lands on the index of this new
        // face.
        this.setSmoothGroups(smoothGroup);

        this.indices.addVertex(polygon, i0);
        this.indices.addVertex(polygon, i1);
        this.indices.addVertex(polygon, i2);
    }

    /**
     * Convert faces to geometry and return the first geometry.
     */
    public final GeometryData convertGeometry(
            final Object nameHint,
            final LightingMode lighting,
            final float smoothAngle,
            final VertexData vertexData,
            final boolean allowMultipleGeometry) {
        // An empty store yields null rather than a geometry.
        if (this.getNumFaces() == 0) {
            return null;
        }

        GeometryIndexed geometry;

        geometry = new GeometryIndexed(lighting, smoothAngle);
        geometry.setFaces(nameHint, this);

        // Only the first built geometry is returned, even when multiple geometries are allowed.
        return geometry.buildGeometry(vertexData, allowMultipleGeometry).get(0);
    }

    /**
     * Build faces from per-vertex index arrays, all faces in smooth group 1.
     */
    static FacesIndexed fromVertices(
            final int[] vertices,
            final int[] normals,
            final int[] textCoord,
            final int[] colors
    ) {
        // Entries beyond a multiple of three are ignored. For example, 7 vertex indices give 2
        // faces built from the first 6 entries.
        final int faceCount = vertices.length / 3;
        final FacesIndexed faces = new FacesIndexed(faceCount);

        // Set indexed data
        faces.indices.allocate(faceCount * 3);
        // Replaced with an exactly sized array, which the loop below fills to smooth group 1 after
        // all corners are set.
        faces.smoothGroups = new long[faceCount];

        // A null array marks that attribute as absent, and each of its corners gets -1.
        final boolean hasNormals = normals != null;
        final boolean hasColors = colors != null;
        final boolean hasUV = textCoord != null;

        for (int i = 0, len = 3 * faceCount; i < len; i++) {
            // Entries are written by position into slots reserved by allocate, not appended.
            faces.indices.setVertex(
                    i,
                    vertices[i],
                    hasNormals ? normals[i] : -1,
                    -1,
                    hasUV ? textCoord[i] : -1,
                    -1,
                    hasColors ? colors[i] : -1
            );
        }

        // Set smooth group of all faces
        Arrays.fill(faces.smoothGroups, 1);
        // Return object
        return faces;
    }

    /**
     * Build faces from per-vertex index arrays and per-face smooth groups.
     */
    static FacesIndexed fromVerticesWithSmoothGroups(
            final int[] vertices,
            final int[] normals,
            final int[] textCoord,
            final int[] colors,
            final long[] smoothGroups
    ) {
        // Normals and colors are read for every corner, so both must be non-null and at least as
        // long as the vertex array. Only texture coordinates may be null.
        final int faceCount = vertices.length / 3;
        final FacesIndexed faces = new FacesIndexed(faceCount);

        faces.indices.allocate(faceCount * 3);
        faces.smoothGroups = new long[faceCount];

        final boolean hasUV = textCoord != null;

        for (int i = 0; i < faceCount; i++) {
            for (int j = 0; j < 3; j++) {
                final int index = i * 3 + j;
                faces.indices.setVertex(
                        index,
                        vertices[index],
                        normals[index],
                        -1,
                        hasUV ? textCoord[index] : -1,
                        -1,
                        colors[index]
                );
            }
            // Each face copies its smooth group from the source at the same face index, so the
            // array needs at least faceCount entries.
            faces.smoothGroups[i] = smoothGroups[i];
        }
        return faces;
    }

    /**
     * Build faces from the selected face indices only.
     */
    static FacesIndexed fromSelectedFaces(
            final int[] vertices,
            final int[] normals,
            final int[] textCoord,
            final long[] smoothGroups,
            final int[] selectedFaces
    ) {
        // The output holds one face per selected index, packed in selection order, so a source
        // face listed twice is copied twice.
        final int faceCount = selectedFaces.length;
        final FacesIndexed faces = new FacesIndexed(faceCount);

        faces.indices.allocate(faceCount * 3);
        faces.smoothGroups = new long[faceCount];

        final boolean hasUV = textCoord != null;
        final boolean hasSmoothGroups = smoothGroups != null;

        for (int i = 0; i < faceCount; i++) {
            final int index = selectedFaces[i];
            for (int j = 0; j < 3; j++) {
                // Selected source face f reads source corners 3f to 3f+2. For example, face 5
                // reads entries 15, 16 and 17 and writes them to the next free output face.
                final int k = index * 3 + j;
                faces.indices.setVertex(
                        i * 3 + j,
                        vertices[k],
                        normals[k],
                        -1,
                        hasUV ? textCoord[k] : -1,
                        -1,
                        -1
                );
            }
            if (hasSmoothGroups) {
                faces.smoothGroups[i] = smoothGroups[index];
            }
        }

        // Without source smooth groups, every selected face is placed in smooth group 1.
        if (!hasSmoothGroups) {
            Arrays.fill(faces.smoothGroups, 1);
        }
        return faces;
    }

    /**
     * Build faces from the selected face indices only.
     */
    static FacesIndexed fromSelectedFaceList(
            final int[] vertices,
            final int[] normals,
            final int[] textCoord,
            final int[] colors,
            final long[] smoothGroups,
            final Array<Integer> selectedFaces
    ) {
        // Same selection scheme as the array form, taking face indices from a list and also
        // copying colors when they are given.
        final int faceCount = selectedFaces.size();
        final FacesIndexed faces = new FacesIndexed(faceCount);

        faces.indices.allocate(faceCount * 3);
        faces.smoothGroups = new long[faceCount];

        final boolean hasUV = textCoord != null;
        final boolean hasColor = colors != null;
        final boolean hasSmoothGroups = smoothGroups != null;

        for (int i = 0; i < faceCount; i++) {
            final int index = selectedFaces.get(i);
            for (int j = 0; j < 3; j++) {
                final int k = index * 3 + j;
                faces.indices.setVertex(
                        i * 3 + j,
                        vertices[k],
                        normals[k],
                        -1,
                        -1,
                        hasUV ? textCoord[k] : -1,
                        hasColor ? colors[k] : -1
                );
            }
            if (hasSmoothGroups) {
                faces.smoothGroups[i] = smoothGroups[index];
            }
        }
        // Without source smooth groups, every selected face is placed in smooth group 1.
        if (!hasSmoothGroups) {
            Arrays.fill(faces.smoothGroups, 1);
        }
        return faces;
    }

}
