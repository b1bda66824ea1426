/*
 * Immutable float interval from min to max. divide halves it at the center, so Range(0,
 * 8).divide(true) gives 4 -> 8 and repeated calls bisect further; contains includes both ends.
 */
package com.ixledex.scene.octree.bounds;

public class Range {
    public final float min;
    public final float max;

    public Range(float min, float max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String toString() {
        return min + " -> " + max;
    }

    public float size() {
        return max - min;
    }

    public  float center() {
        return (min + max) / 2;
    }

    public  Range divide(boolean upper) {
        float center = center();
        if(upper){
            return new Range(center, max);
        } else {
            return new Range(min, center);
        }
    }

    public  boolean contains(float value) {
        return min <= value && value <= max;
    }

    // position of value relative to the range, 0 at min and 1 at max
    public  float t(float value) {
        // With min equal to max the float division gives NaN or infinity instead of throwing.
        return (value - min) / (max - min);
    }
}
