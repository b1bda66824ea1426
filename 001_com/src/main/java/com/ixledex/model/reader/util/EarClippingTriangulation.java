/*
 * Splits a polygon of indexed vertices into triangles and passes each one to a TriangleStorage. It
 * first computes the polygon normal with Newell's method, then repeatedly cuts off an ear, meaning
 * a convex corner whose triangle contains no other polygon vertex, and removes that corner. When a
 * full pass finds no ear, it falls back to a triangle fan. An expected normal that points against
 * the computed one flips the winding of every stored triangle. The polygon is consumed: every path
 * that stores triangles ends with it cleared.
 */
package com.ixledex.model.reader.util;

import com.ixledex.io.log.Log;
import com.ixledex.math.IndexedData;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;

/**
 * Ear clipping triangulation algorithm.
 */
final class EarClippingTriangulation {

    /*-------------------------------------------
        Declared methods
     -------------------------------------------*/
    public static void triangulate(
            final TriangleStorage storage,
            final long smoothGroup,
            final VertexIndexed.Array polygon,
            final Vec3 expectedNormal,
            final IndexedData<Vec3> vertices) {
        int polySize;
        // A plain triangle with no orientation to check is stored as it is, which skips the normal
        // computation.
        if ((polySize = polygon.size()) == 3 && expectedNormal == null) {
            storeSingleTriangle(storage, smoothGroup, polygon, false);
            return;
        }
        else if (polySize <= 2) {
            // Fewer than three vertices cannot form a triangle, so nothing is stored and the
            // polygon is left unchanged.
            return;
        }

        final Vec3 p1 = new Vec3(), p2 = new Vec3(), p3 = new Vec3(), p = new Vec3();

        // Polygon normal (Newell's method)
        final Vec3 current = new Vec3(), next = new Vec3();
        final Vec3 computedNormal = new Vec3();
        final int vertexCount = polygon.size();
        // Newell's method sums products of each edge with wrapped neighbours, which keeps the
        // result usable for non-planar polygons. For the triangle (0,0,0), (1,0,0), (0,1,0), the z
        // terms are 0, 1 and 0, giving a normal of (0,0,1), which points along +z for
        // counter-clockwise order.
        for (int i = 0; i < vertexCount; i++) {
            vertices.get(polygon.getVertexPosition(i), current);
            vertices.get(polygon.getVertexPosition((i + 1) % vertexCount), next);
            computedNormal.x += (current.y - next.y) * (current.z + next.z);
            computedNormal.y += (current.z - next.z) * (current.x + next.x);
            computedNormal.z += (current.x - next.x) * (current.y + next.y);
        }

        // Check if polygon notmal is opposite to expected normal
        final boolean shouldInvert = expectedNormal != null && expectedNormal.dot(computedNormal) < 0.0F;

        // Ear clipping algorithm
        while (polygon.size() > 3) {
            boolean earFound = false;

            polySize = polygon.size();
            // The size is rechecked in the loop condition because ears removed during this pass
            // shrink the polygon, and the last three vertices are stored after the loop instead.
            for (int i = 0; i < polySize && polySize > 3; i++) {
                int i0 = (i == 0) ? polySize - 1 : i - 1;
                int i1 = i;
                int i2 = (i + 1) % polySize;

                vertices.get(polygon.getVertexPosition(i0), p1);
                vertices.get(polygon.getVertexPosition(i1), p2);
                vertices.get(polygon.getVertexPosition(i2), p3);

                // The corner counts as convex when the triangle formed by the previous, current
                // and next vertices turns the same way as the polygon normal.
                if (isConvex(p1, p2, p3, computedNormal)) {
                    boolean isEar = true;
                    for (int j = 0; j < polySize; j++) {
                        if (j == i1 || j == i0 || j == i2) {
                            continue;
                        }

                        // A vertex counts as inside the candidate triangle when it lies on the
                        // inner side of all three edges. Points exactly on an edge also count as
                        // inside, because isConvex accepts a dot product of zero.
                        vertices.get(polygon.getVertexPosition(j), p);
                        // another vertex lies inside the candidate triangle
                        if (isConvex(p1, p2, p, computedNormal)
                                && isConvex(p3, p1, p, computedNormal)
                                && isConvex(p2, p3, p, computedNormal)) {
                            isEar = false;
                            break;
                        }
                    }

                    if (isEar) {
                        // The inverted order is used when an expected normal was given and its dot
                        // product with the computed normal is negative. Both orders are rotations
                        // of the corner, one reversed, so only the winding changes.
                        if (shouldInvert) {
                            storage.storeTriangle(smoothGroup, polygon, i1, i0, i2);
                        }
                        else {
                            storage.storeTriangle(smoothGroup, polygon, i1, i2, i0);
                        }

                        // The triangle is stored before the removal, because the indices passed to
                        // storeTriangle refer to the polygon as it was. Decrementing i makes the
                        // next iteration test the vertex that has moved into this slot.
                        polygon.remove(i1);
                        i--;

                        polySize = polygon.size();
                        earFound = true;
                    }
                }
            }

            // With no ear in a whole pass, fans are built from vertex 0. For five vertices, the
            // normal order gives (0,1,2), (0,2,3), (0,3,4), and the reversed order gives (0,4,3),
            // (0,3,2), (0,2,1).
            if (!earFound) {
                Log.println("Complex polygon, fallback to triangle fan");
                if (shouldInvert) {
                    // triangle fan - reverse order
                    int count = polygon.size();
                    for (int i = 0; i < count - 2; i++) {
                        storage.storeTriangle(
                                smoothGroup, polygon, 0, (-1 - i + count) % count, (-2 - i + count) % count
                        );
                    }
                }
                else {
                    // triangle fan - normal order
                    int count = polygon.size();
                    for (int i = 0; i < count - 2; i++) {
                        storage.storeTriangle(
                                smoothGroup, polygon, 0, (i + 1) % count, (i + 2) % count
                        );
                    }
                }
                polygon.clear();
                return;
            }
        }

        // Reached once clipping has reduced the polygon to three vertices, or directly when a
        // three-vertex polygon came with an expected normal.
        if (polygon.size() == 3) {
            storeSingleTriangle(storage, smoothGroup, polygon, shouldInvert);
        }
    }

    /**
     * Store single triangle from polygon.
     */
    private static void storeSingleTriangle(
            final TriangleStorage storage,
            final long smoothGroup,
            final VertexIndexed.Array polygon,
            final boolean shouldInvert) {
        if (shouldInvert) {
            storage.storeTriangle(smoothGroup, polygon, 0, 2, 1);
        }
        else {
            storage.storeTriangle(smoothGroup, polygon, 0, 1, 2);
        }
        // Clearing the polygon marks it as consumed, as the other storing paths also do.
        polygon.clear();
    }

    /**
     * Check if the triangle a, b, c does not face away from the given normal.
     */
    private static boolean isConvex(final Vec3 a, final Vec3 b, final Vec3 c, final Vec3 normal) {
        Vec3 cross = LocalMemory.get().vec_1.triangleNormal(a, b, c);
        // Ties at zero count as convex, so collinear corners can still be clipped as ears.
        return cross.dot(normal) >= 0.0F;
    }

    public interface TriangleStorage {
        /**
         * Store triangle.
         */
        void storeTriangle(
                final long smoothGroup,
                final VertexIndexed.Array polygon,
                final int i0, final int i1, final int i2
        );
    }

}
