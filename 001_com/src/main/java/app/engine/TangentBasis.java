package app.engine;

import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

/**
 * @hidden
 */
public final class TangentBasis {
    /**
     * Scratch vectors reused by computeTangents, so one instance must not serve concurrent calls.
     * The public edge1, edge2 and tmpA keep the last triangle's values after a call.
     */
    public final Vec3 edge1 = new Vec3(), tmpA = new Vec3();
    public final Vec3 edge2 = new Vec3();
    private final Vec3 tmpB = new Vec3();
    private final Vec2 uvEdge1 = new Vec2(), tmpUvA = new Vec2();
    private final Vec2 uvEdge2 = new Vec2();
    private final Vec2 tmpUvB = new Vec2();

    /**
     * Modifies the input <i>tangents</i> and orthogonalizes them to the input <i>normals</i>.
     */
    public static void orthogonalize(int numVertices, Vec3Array normals, Vec3Array tangents) {
        final Vec3 tangent = new Vec3();
        final Vec3 normal = new Vec3();

        for (int i = 0; i < numVertices; i++) {
            normals.get(i, normal);
            tangents.get(i, tangent);

            // Such tangents are written back neither changed nor normalized.
            if (normal.magnitudeSqr() == 0 || tangent.magnitudeSqr() == 0) {
                continue; // Avoids NaN problems
            }

            // Gram-Schmidt orthogonalization
            normal.multiply(normal.dot(tangent));
            // Subtracting the projection assumes unit normals. For example, n = (0, 0, 1) and t =
            // (1, 0, 1) give (1, 0, 0).
            tangent.subtract(normal);

            tangent.normalize();
            tangents.set(i, tangent);
        }
    }

    /**
     * Computes the triangle's tangent and, if given, bitangent into the output vectors.
     */
    public final void computeTangents(Vec3Array positions, Vec2Array uvCoordinates, int[] faceVertexIndices, Vec3 tangent, Vec3 bitangent) {
        // Only the first three indices are read, so the face is treated as a triangle.
        final int index0 = faceVertexIndices[0];
        final int index1 = faceVertexIndices[1];
        final int index2 = faceVertexIndices[2];

        // Edge vectors of the triangle
        positions.get(index1, edge1).subtract(positions.get(index0, tmpA)); // Recycle "tmpA"
        positions.get(index2, edge2).subtract(positions.get(index0, tmpB)); // Recycle "tmpB"

        // UV displacements of the triangle edges
        uvCoordinates.get(index1, uvEdge1).subtract(uvCoordinates.get(index0, tmpUvA)); // Recycle "tmpUvA"
        uvCoordinates.get(index2, uvEdge2).subtract(uvCoordinates.get(index0, tmpUvB)); // Recycle "tmpUvB"
        final float u1 = uvEdge1.x;
        final float v1 = uvEdge1.y;
        final float u2 = uvEdge2.x;
        final float v2 = uvEdge2.y;

        float determinant = u1 * v2 - v1 * u2;
        // A zero determinant, from parallel or zero UV edges, falls back to factor 1 rather than
        // dividing by zero. The tangent is then left unscaled.
        determinant = (determinant == 0) ? 1 : (1 / determinant);

        // Computes tangent = (edge1·v2 − edge2·v1) / det. With UV edges (1, 0) and (0, 1), det is
        // 1, the tangent equals edge1 and the bitangent equals edge2. Neither result is
        // normalized.
        tangent.multiply(edge1, v2).addScale(tangent, edge2, -v1).multiply(determinant);
        if (bitangent != null) {
            bitangent.multiply(edge2, u1).addScale(bitangent, edge1, -u2).multiply(determinant);
        }
    }
}
