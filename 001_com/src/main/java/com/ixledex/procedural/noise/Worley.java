package com.ixledex.procedural.noise;

/**
 * Helpers of cellular (Worley) noise.
 */
public final class Worley
{
    private Worley()
    {
    }

    /** Distance between a sample point and a feature point. */
    public enum DistanceFunction
    {
        /** Straight-line distance. */
        EUCLIDIAN;

        public float distance(float x1, float y1, float z1, float x2, float y2, float z2)
        {
            float dx = x1 - x2, dy = y1 - y2, dz = z1 - z2;
            return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        public float distance(float x1, float y1, float x2, float y2)
        {
            float dx = x1 - x2, dy = y1 - y2;
            return (float) Math.sqrt(dx * dx + dy * dy);
        }
    }
}
