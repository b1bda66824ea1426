/*
 * Assembles a capsule from a visibility capsule as an aggregation of three shapes placed along Y:
 * a sphere at the lower end, an uncapped cylinder of the capsule's height, and a second sphere
 * that height higher. Rendering calls go to that aggregation through getShapeRepresentation.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.shape.IShapeDelegate;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.modifier.Aggregation;

public class Capsule implements IShapeDelegate<Capsule>, IShapeRepresentation<Capsule> {
    private final Aggregation aggregation;

    public Capsule(com.ixledex.visibility.Capsule volume, int segmentCount) {
        float radius = volume.getRadius();
        float height = volume.getHeight();

        Vec3 bottom = new Vec3();
        volume.getBottom(bottom);
        // Raising the point by the radius puts the lower sphere's center, and the cylinder's base,
        // one radius above the point returned by getBottom.
        bottom.y += radius;
        IShapeRepresentation sphere = new Sphere(radius, segmentCount, segmentCount, true, true).at(bottom.x, bottom.y, bottom.z);
        IShapeRepresentation cone = new Cone(height, radius, radius, null, segmentCount, false).at(bottom.x, bottom.y, bottom.z);
        IShapeRepresentation invertedSphere = new Sphere(radius, segmentCount, segmentCount, true, false).at(bottom.x, bottom.y + height, bottom.z);
        // The cast requires Aggregation.of to return an Aggregation for these three shapes.
        aggregation = (Aggregation) Aggregation.of(sphere, cone, invertedSphere);
    }

    @Override
    public Aggregation getShapeRepresentation() {
        return aggregation;
    }
}
