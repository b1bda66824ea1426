/*
 * For each merged vertex position, records every (material, face, corner) that uses it.
 * buildConnections makes two passes over the same faces, first counting the uses per position and
 * then filling fixed-size arrays. It returns null entries for positions with nothing to share or
 * too many uses. The mapper turns raw position indices into the merged slots the result is indexed
 * by.
 */
package com.ixledex.model.reader.util;

import com.ixledex.math.Vec3Array;

public final class VertexConnection
{
    /**
     * Flat triples of material index, face index and corner, in that order.
     */
    private final int[] faceVertexIndices;
    public int count;
    
    /**
     * Only buildConnections creates instances, sized from an exact use count.
     */
    private VertexConnection(final int capacity) {
        this.faceVertexIndices = new int[capacity * 3];
        this.count = 0;
    }
    
    /**
     * index is the nth recorded use of this position, counting from 0 up to count - 1.
     */
    public final void getVertex(final int index, final VertexIdentifier vertexIdentifier) {
        final int offset = index * 3;
        vertexIdentifier.set(this.faceVertexIndices[offset], this.faceVertexIndices[offset + 1], this.faceVertexIndices[offset + 2]);
    }
    
    public static final VertexConnection[] buildConnections(final FacesIndexed[] facesByMaterial, final Vec3Array.Mapper mapper) {
        final int[] counts = new int[mapper.getSize()];
        for (int i = 0; i < facesByMaterial.length; ++i) {
            final FacesIndexed facesIndexed = facesByMaterial[i];
            for (int vertexCount = facesIndexed.getNumFaces() * 3, j = 0; j < vertexCount; ++j) {
                ++counts[mapper.map(facesIndexed.getVertexPosition(j))];
            }
        }
        // Only positions shared by 2..99 face vertices get a connection
        final VertexConnection[] connections = new VertexConnection[counts.length];
        for (int k = 0; k < connections.length; ++k) {
            final int shared = counts[k];
            // A position with 3 uses gets room for 9 ints. Positions with a single use, or 100 or
            // more uses, get null and are skipped in the fill pass.
            connections[k] = ((shared <= 1 || shared >= 100) ? null : new VertexConnection(shared));
        }
        for (int l = 0; l < facesByMaterial.length; ++l) {
            final FacesIndexed facesIndexed = facesByMaterial[l];
            for (int numFaces = facesIndexed.getNumFaces(), face = 0; face < numFaces; ++face) {
                for (int corner = 0; corner < 3; ++corner) {
                    final VertexConnection vertexConnection = connections[mapper.map(facesIndexed.getVertexPosition(face, corner))];
                    if (vertexConnection != null) {
                        // count doubles as the fill cursor. Both passes walk the same faces, so it
                        // ends exactly at the counted capacity.
                        final int offset = vertexConnection.count * 3;
                        // l is the index into facesByMaterial, so materialID refers to that
                        // array's order.
                        vertexConnection.faceVertexIndices[offset] = l;
                        vertexConnection.faceVertexIndices[offset + 1] = face;
                        vertexConnection.faceVertexIndices[offset + 2] = corner;
                        ++vertexConnection.count;
                    }
                }
            }
        }
        return connections;
    }
    
    public static class VertexIdentifier
    {
        public int materialID;
        public int faceID;
        public int vertexID;
        
        public void set(final int materialID, final int faceID, final int vertexID) {
            this.materialID = materialID;
            this.faceID = faceID;
            this.vertexID = vertexID;
        }
    }
}
