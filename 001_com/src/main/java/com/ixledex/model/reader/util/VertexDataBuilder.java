/*
 * Collects positions, normals and texture coordinates for a model reader and packs them into one
 * VertexData. Positions are either appended in order or merged through HashVec3, and the
 * constructor makes exactly one of the two non-null. After build, every builder is cleared so the
 * instance can collect the next part. positionHasNoDuplicate tells buildGeometry which position
 * mode was used.
 */
package com.ixledex.model.reader.util;

import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.HashVec3;

public class VertexDataBuilder
{
    protected static final int INITIAL_FACE_CAPACITY = 1000;
    private final HashVec3 hashPositions;
    public final Vec3Array.Builder positions;
    public final Vec3Array.Builder normals;
    public final Vec2Array.Builder texCoords;
    
    public VertexDataBuilder(final boolean mergePositions, final boolean withNormals, final boolean withTexCoords) {
        this(1000, mergePositions, withNormals, withTexCoords);
    }
    
    public VertexDataBuilder(final int capacity, final boolean mergePositions, final boolean withNormals, final boolean withTexCoords) {
        // mergePositions picks which store backs addPosition.
        this.positions = (mergePositions ? null : new Vec3Array.Builder(capacity));
        this.hashPositions = (mergePositions ? new HashVec3(capacity) : null);
        this.normals = (withNormals ? new Vec3Array.Builder(capacity) : null);
        this.texCoords = (withTexCoords ? new Vec2Array.Builder(capacity) : null);
    }
    
    /**
     * Returns the index to write into face index arrays. In append mode it is the size before
     * adding, so the third call returns 2. In merge mode it is whatever index HashVec3 gives.
     */
    public int addPosition(final Vec3 vec3) {
        if (this.positions != null) {
            final int size = this.positions.size();
            this.positions.add(vec3.x, vec3.y, vec3.z);
            return size;
        }
        return this.hashPositions.add(vec3);
    }
    
    /**
     * Returns null when no positions were collected, and clears all builders in that case too.
     */
    public VertexData build() {
        final VertexData vertexData = new VertexData();
        if (this.positions != null && !this.positions.isEmpty()) {
            vertexData.positions = this.positions.build();
            this.positions.clear();
        }
        else if (this.hashPositions != null && this.hashPositions.size() > 0) {
            vertexData.positions = this.hashPositions.build();
            this.hashPositions.clear();
        }
        if (vertexData.positions == null) {
            this.clear();
            return null;
        }
        if (this.texCoords != null && !this.texCoords.isEmpty()) {
            vertexData.texCoords = this.texCoords.build();
            this.texCoords.clear();
        }
        if (this.normals != null && !this.normals.isEmpty()) {
            vertexData.normals = this.normals.build();
            this.normals.clear();
        }
        this.clear();
        return vertexData;
    }
    
    public void clear() {
        if (this.positions != null) {
            this.positions.clear();
        }
        if (this.hashPositions != null) {
            this.hashPositions.clear();
        }
        if (this.texCoords != null) {
            this.texCoords.clear();
        }
        if (this.normals != null) {
            this.normals.clear();
        }
    }
    
    /**
     * True only in merge mode. buildGeometry receives this value as positionsUnique.
     */
    public boolean positionHasNoDuplicate() {
        return this.hashPositions != null;
    }
}
