/*
 * Derives normals for a mesh split into face sets by material, following the configured lighting
 * mode, and writes the chosen normal index back into each face corner. computeNormals first
 * computes one normal per triangle in a flat order: materials in array order, then their faces,
 * with faceOffsets giving each material's start. Per-face mode uses those normals directly. The
 * other modes map positions to unique ones and then either sum face normals per unique position or
 * start each corner with its face normal and add neighbours' normals found through vertex
 * connections. Face normals, the position mapper and the connections are kept in fields between
 * calls and reused when present.
 */
package app.engine;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.util.FacesIndexed;
import com.ixledex.model.reader.util.VertexConnection;

public final class NormalCalculator {
    /**
     * One FacesIndexed per material; its array position is the materialID used by VertexIdentifier
     * and faceOffsets.
     */
    private final FacesIndexed[] faces;
    private final LightingMode lightingMode;
    /**
     * Copied into every face set that has no smooth angle of its own during computeNormals.
     */
    private final float       defaultSmoothAngleRadians;
    /**
     * Maps a position index to its unique position index; it is built lazily and dropped when
     * releaseCaches is set.
     */
    private       Vec3Array.Mapper positionMapper;
    /**
     * faceNormals holds one normal per face in flat order; vertexNormals holds either one per
     * unique position (PerVertex) or three per face, one per corner.
     */
    private       Vec3Array   faceNormals, vertexNormals;
    /**
     * Each connection holds VertexIdentifier entries whose pairs are compared when smoothing;
     * built lazily and dropped with releaseCaches.
     */
    private       VertexConnection[] connections;
    /**
     * faceOffsets[m] is the number of faces in materials before m; with 4, 2 and 5 faces it is [0,
     * 4, 6] and totalFaces is 11.
     */
    private int[] faceOffsets;
    private int   totalFaces;
    /** If 'true', only the used normals are stored. If 'false' a normal slot is allocated for every face vertex */
    public        boolean compactNormals;

    /**
     * Creates an <code>NormalCalculator</code> object for the given {@link FacesIndexed}.
     * @param faces     All the face structures for the mesh
     * @param lightingMode      How the vertex normals should be handled: <ul>
     *                          <li><code>None</code>: No normals
     *                          <li><code>PerFace</code>: Per Face normals
     *                          <li><code>PerVertex</code>: Per Vertex normals
     *                          <li><code>SmoothAngle</code>: Smooth by angle
     *                          <li><code>SmoothGroup</code>: Smooth by Smoothing Groups
     *                          <li><code>SmoothGroupAndAngle</code>: Smooth by Smoothing Groups and angle
     *                          </ul>
     * @param defaultSmoothAngleRadians  The default maximal angle (in radian) between two faces to interpolate normals,
     *                                   used for faces without their own smooth angle.
     */
    public NormalCalculator(FacesIndexed[] faces, LightingMode lightingMode, float defaultSmoothAngleRadians) {
        this.faces                     = faces;
        this.lightingMode              = lightingMode;
        this.defaultSmoothAngleRadians = defaultSmoothAngleRadians;
    }

    /** Get the maximal normal index or -1 */
    private final int maxNormalIndex() {
        // Starting at -1 makes a mesh without faces give an array size of 0 where this result plus
        // one is used.
        int maxNormalIndex = -1;
        for (FacesIndexed fd : faces) {
            // Normal indices are read per corner, numFaces*3 of them per material.
            for (int i = 0, len = fd.getNumFaces() * 3; i < len; i++) {
                maxNormalIndex = MathFunc.max(maxNormalIndex, fd.getVertexNormal(i));
            }
        }
        return maxNormalIndex;
    }

    private void getFaceNormal(VertexConnection.VertexIdentifier vi, Vec3 result) {
        // With offsets [0, 4, 6], face 1 of material 2 maps to flat face 7.
        int idx = faceOffsets[vi.materialID] + vi.faceID;
        faceNormals.get(idx, result);
    }

    private final void addToVertexNormal(VertexConnection.VertexIdentifier vi, Vec3 normal) {
        // The layout has three slots per flat face, so corner 2 of flat face 7 is slot 23.
        int idx = (faceOffsets[vi.materialID] + vi.faceID)*3 + vi.vertexID;
        vertexNormals.add(idx, normal);
    }

    private final void normalizeVertexNormal(VertexConnection.VertexIdentifier vi) {
        int idx = (faceOffsets[vi.materialID] + vi.faceID)*3 + vi.vertexID;
        vertexNormals.normalize(idx);
    }

    /**
     * Calculates the normals for the faces and stores the normal indices in the faces.
     * Returns <code>null</code> for <code>LightingMode.None</code> and the existing normals
     * if <code>data</code> already contains normals or has no positions.
     *
     * @param data       A {@link VertexData} containing the vertex coordinates
     * @param noDuplicates  If 'true', the positions are mapped one to one without searching for duplicates.
     * @param releaseCaches If 'true', the position mapper and the vertex connections are released afterwards.
     */
    public final Vec3Array computeNormals(VertexData data, boolean noDuplicates, boolean releaseCaches) {
        Vec3Array coordinates = data.positions;

        // Skip when no normals are wanted, no positions exist or normals are already present
        if (lightingMode == LightingMode.None || coordinates == null || data.normals != null) {
            // A mesh that has normals keeps them untouched, and a mesh without positions returns
            // data.normals, which may be null.
            return (lightingMode == LightingMode.None) ? null : data.normals;
        }

        /*- Calculate offsets for the materialIDs */
        totalFaces = 0;
        faceOffsets = new int[faces.length];
        for (int i = 0; i < faces.length; i++) {
            FacesIndexed faces1 = faces[i];
            // From here on every face set has a non-null smooth angle, which the angle tests below
            // rely on.
            faces1.smoothAngleRadians = (faces1.smoothAngleRadians == null) ? defaultSmoothAngleRadians : faces1.smoothAngleRadians;
            faceOffsets[i] = totalFaces;
            totalFaces += faces1.getNumFaces();
        }

        /*- Fill the face normals */
        Vec3Array coords = coordinates;
        // Computed only when not cached from an earlier call; the compact and per-face paths clear
        // it, while the non-compact smooth paths keep it.
        if (faceNormals == null) {
            Vec3 v1 = new Vec3(), v2 = new Vec3(), v3 = new Vec3(), faceNormal = new Vec3();
            int faceNormalIdx = 0;
            faceNormals = new Vec3Array(totalFaces);
            for (FacesIndexed fd : faces) {
                int numFaces = fd.getNumFaces();
                for (int ii = 0; ii < numFaces; ii++) {
                    int i1 = fd.getVertexPosition(ii, 0);
                    coords.get(i1, v1);

                    int i2 = fd.getVertexPosition(ii, 1);
                    coords.get(i2, v2);

                    int i3 = fd.getVertexPosition(ii, 2);
                    coords.get(i3, v3);

                    // The normal follows the winding of the face's positions 0, 1, 2.
                    faceNormal.triangleNormal(v1,v2,v3);
                    faceNormals.set(faceNormalIdx++, faceNormal);
                }
            }
        }

        /*- Per Face normal */
        Vec3Array normals = null;
        switch(lightingMode) {
            case PerFace: {
                if (compactNormals) {
                    // Each face's normal is written at the normal index already stored on its
                    // first corner; the faces' indices are left as they are.
                    normals = new Vec3Array(maxNormalIndex() + 1);
                    Vec3    n   = new Vec3();
                    int faceNormalIdx = 0;
                    for (FacesIndexed fd : faces) {
                        for (int i = 0, li = fd.getNumFaces() ; i < li ; i++) {
                            faceNormals.get(faceNormalIdx++, n);
                            normals.set(fd.getVertexNormal(i, 0), n);
                        }
                    }
                    faceNormals = null;
                }
                else {
                    // The face normal array itself becomes the result, so every corner of flat
                    // face k points to normal k.
                    normals = faceNormals;
                    faceNormals = null;
                    int faceNormalIdx = 0;
                    for (FacesIndexed fd : faces) {
                        for (int i = 0, li = fd.getNumFaces() ; i < li ; i++) {
                            fd.setVertexNormal(i, 0, faceNormalIdx);
                            fd.setVertexNormal(i, 1, faceNormalIdx);
                            fd.setVertexNormal(i, 2, faceNormalIdx);
                            faceNormalIdx++;
                        }
                    }
                }
            }
            break;

            /*- For everything else we need a Vec3Array.Mapper, which lists the unique positions */
            case SmoothAngle:
            case SmoothGroup:
            case SmoothGroupAndAngle:
            case PerVertex: {
                // Now that we have all face normals computed and
                // we know the unique positions, calculate the vertex normals
                if (positionMapper == null) {
                    // With noDuplicates every position is its own unique position, so no two
                    // positions merge.
                    if (noDuplicates) {
                        positionMapper = Vec3Array.Mapper.noDuplicate(coordinates.length);
                    }
                    else {
                        positionMapper = new Vec3Array.Mapper(coordinates);
                    }
                }

                if (lightingMode == LightingMode.PerVertex) {
                    // Every vertex will get exactly one normal.
                    vertexNormals = new Vec3Array(positionMapper.getSize());
                    Vec3 faceNormal = new Vec3();

                    int faceNormalIdx = 0;
                    for (FacesIndexed fd : faces) {
                        int materialFaces = fd.getNumFaces();
                        for (int ii = 0; ii < materialFaces; ii++, faceNormalIdx++) {
                            faceNormals.get(faceNormalIdx, faceNormal);

                            for (int j = 0; j < 3; j++) {
                                int pos = fd.getVertexPosition(ii, j);
                                int uniquePosIdx = positionMapper.map(pos);
                                vertexNormals.add(uniquePosIdx,faceNormal);
                            }
                        }
                    }

                    for (int i = 0; i < this.vertexNormals.length; i++) {
                        vertexNormals.normalize(i);
                    }
                }
                else {
                    // Every vertex will get exactly one normal per Face.
                    vertexNormals = new Vec3Array(totalFaces*3);
                    Vec3 faceNormal = new Vec3();

                    int vertexNormalIdx = 0, faceNormalIdx = 0;
                    for (FacesIndexed fd : faces) {
                        int materialFaces = fd.getNumFaces();
                        for (int ii = 0; ii < materialFaces; ii++, faceNormalIdx++) {
                            faceNormals.get(faceNormalIdx, faceNormal);
                            for (int jj = 0; jj < 3; jj++) {
                                vertexNormals.set(vertexNormalIdx++, faceNormal);
                            }
                        }
                    }

                    if (connections == null) {
                        // Connections are built from the unique positions and reused on later
                        // calls while cached.
                        connections = VertexConnection.buildConnections(faces, positionMapper);
                    }


                    if (lightingMode == LightingMode.SmoothAngle) {
                        // Only for faces within the smooth angle
                        for (VertexConnection vc : connections) {
                            if (vc != null) {
                                Vec3 nv1 = new Vec3();
                                Vec3 nv2 = new Vec3();
                                VertexConnection.VertexIdentifier id1 = new VertexConnection.VertexIdentifier();
                                VertexConnection.VertexIdentifier id2 = new VertexConnection.VertexIdentifier();
                                int setSize = vc.count;
                                // Each pair (i, j) with j > i is visited once, and both corners
                                // receive the other's face normal. When corner i is normalized,
                                // its pairs with earlier corners were handled in their own rounds
                                // and its pairs with later ones just now, so its sum is complete.
                                for (int i = 0 ; i < setSize ; i++) {
                                    vc.getVertex(i, id1);
                                    FacesIndexed fd1 = faces[id1.materialID];
                                    getFaceNormal(id1, nv1);

                                    for (int j = i + 1 ; j < setSize ; j++) {
                                        vc.getVertex(j, id2);
                                        FacesIndexed fd2 = faces[id2.materialID];
                                        getFaceNormal(id2, nv2);

                                        // The threshold is the mean of both materials' angles: 0.5
                                        // and 0.7 give 0.6 radians, so faces 0.4 apart blend and
                                        // faces 0.8 apart do not. A threshold of zero or less
                                        // blends every pair.
                                        float angle = (fd1.smoothAngleRadians + fd2.smoothAngleRadians) / 2f;
                                        boolean inRange = (angle > 0) ? (nv1.angle(nv2) < angle) : true;

                                        if (inRange) {
                                            addToVertexNormal(id1, nv2);
                                            addToVertexNormal(id2, nv1);
                                        }
                                    }
                                    normalizeVertexNormal(id1);
                                }
                            }
                        }
                    }
                    else if (lightingMode == LightingMode.SmoothGroup) {
                        // Only for faces in the same smoothing group
                        for (VertexConnection vc : connections) {
                            if (vc != null) {
                                Vec3 nv1 = new Vec3();
                                Vec3 nv2 = new Vec3();
                                VertexConnection.VertexIdentifier id1 = new VertexConnection.VertexIdentifier();
                                VertexConnection.VertexIdentifier id2 = new VertexConnection.VertexIdentifier();
                                int setSize = vc.count;
                                for (int i = 0 ; i < setSize ; i++) {
                                    vc.getVertex(i, id1);
                                    FacesIndexed fd1 = faces[id1.materialID];
                                    getFaceNormal(id1, nv1);

                                    for (int j = i + 1 ; j < setSize ; j++) {
                                        vc.getVertex(j, id2);
                                        FacesIndexed fd2 = faces[id2.materialID];

                                        // Smoothing groups are bit masks, and two faces blend when
                                        // they share at least one bit; 0b0110 and 0b0011 share
                                        // 0b0010.
                                        long smoothGroups1 = fd1.getSmoothGroups(id1.faceID);
                                        long smoothGroups2 = fd2.getSmoothGroups(id2.faceID);
                                        if ((smoothGroups1&smoothGroups2) != 0) {
                                            getFaceNormal(id2, nv2);

                                            addToVertexNormal(id1, nv2);
                                            addToVertexNormal(id2, nv1);
                                        }
                                    }

                                    normalizeVertexNormal(id1);
                                }
                            }
                        }
                    }
                    else if (lightingMode == LightingMode.SmoothGroupAndAngle) {
                        // Only for faces in the same smoothing group
                        for (VertexConnection vc : connections) {
                            if (vc != null) {
                                Vec3 nv1 = new Vec3();
                                Vec3 nv2 = new Vec3();
                                VertexConnection.VertexIdentifier id1 = new VertexConnection.VertexIdentifier();
                                VertexConnection.VertexIdentifier id2 = new VertexConnection.VertexIdentifier();
                                int setSize = vc.count;
                                for (int i = 0 ; i < setSize ; i++) {
                                    vc.getVertex(i, id1);
                                    FacesIndexed fd1 = faces[id1.materialID];
                                    getFaceNormal(id1, nv1);

                                    for (int j = i + 1 ; j < setSize ; j++) {
                                        vc.getVertex(j, id2);
                                        FacesIndexed fd2 = faces[id2.materialID];

                                        long smoothGroups1 = fd1.getSmoothGroups(id1.faceID);
                                        long smoothGroups2 = fd2.getSmoothGroups(id2.faceID);
                                        // The shared group test and the angle test must both pass
                                        // before normals are exchanged.
                                        if ((smoothGroups1&smoothGroups2) != 0) {
                                            getFaceNormal(id2, nv2);

                                            float angle = (fd1.smoothAngleRadians + fd2.smoothAngleRadians) / 2f;
                                            boolean inRange = (angle > 0) ? (nv1.angle(nv2) < angle) : true;

                                            if (inRange) {
                                                addToVertexNormal(id1, nv2);
                                                addToVertexNormal(id2, nv1);
                                            }
                                        }
                                    }

                                    normalizeVertexNormal(id1);
                                }
                            }
                        }
                    }
                }

                // Compact output keeps the normal indices already stored in the faces and sizes
                // the result by their maximum.
                if (compactNormals) {
                    normals = new Vec3Array(maxNormalIndex() + 1);
                    faceNormals = null;

                    Vec3 n = new Vec3();
                    boolean perVertex = (lightingMode == LightingMode.PerVertex);
                    // vertexIdx counts corners across all materials, matching the per-corner slot
                    // layout of vertexNormals.
                    int vertexIdx = 0;
                    for (FacesIndexed materialData : faces) {
                        for (int i = 0, limit = materialData.getNumFaces() * 3; i < limit; i++) {
                            int normalIndex = materialData.getVertexNormal(i);
                            int positionIndex = materialData.getVertexPosition(i);
                            int uniquePositionIndex = positionMapper.map(positionIndex);
                            vertexNormals.get(perVertex ? uniquePositionIndex : vertexIdx, n);
                            vertexIdx++;
                            // When several corners share a normal index, the corner processed last
                            // sets its value.
                            normals.set(normalIndex, n);
                        }
                    }
                    vertexNormals = null;
                }
                else {
                    // Non-compact output uses vertexNormals directly and rewrites each corner's
                    // normal index to its slot: the unique position for PerVertex, otherwise the
                    // running corner number.
                    normals = vertexNormals;
                    vertexNormals = null;

                    boolean perVertex = (lightingMode == LightingMode.PerVertex);
                    int vertexIdx = 0;
                    for (FacesIndexed fd : faces) {
                        for (int i = 0, limit = fd.getNumFaces() * 3; i < limit; i++) {
                            int index = vertexIdx;
                            if (perVertex) {
                                int positionIndex = fd.getVertexPosition(i);
                                index = positionMapper.map(positionIndex);
                            }
                            fd.setVertexNormal(i, index);
                            vertexIdx++;
                        }
                    }
                }
            }
            break;
            default: {
                break;
            }
        }

        // faceNormals is not cleared here; only the mapper and the connections are released.
        if (releaseCaches) {
            positionMapper = null;
            connections = null;
        }

        return normals;
    }

}
