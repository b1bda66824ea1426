package com.ixledex.procedural.noise;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.util.Randomizer;

/**
 * Voronoi noise function.
  */

public class Voronoi implements IFunction
{
    // voronoi properties
    public final int seed;
    /**
     * One unit of scaled space holds one cell, so higher frequency gives smaller cells.
     */
    public final float frequency;
    public final Worley.DistanceFunction distanceFunction;
    public final VoronoiType type;

    public Voronoi(int seed, float frequency)
    {
        // By default, Euclidean distance is used and each cell gets a random value.
        this(seed, frequency, Worley.DistanceFunction.EUCLIDIAN, VoronoiType.RANDOM);
    }

    public Voronoi(int seed, float frequency, Worley.DistanceFunction distanceFunction, VoronoiType type)
    {
        this.seed = seed;
        this.frequency = frequency;
        this.distanceFunction = distanceFunction;
        this.type = type;
    }

    /** {@inheritDoc} */
    @Override
    public float get(float originalX, float originalY, float originalZ, int offsetsIgnored)
    {
        originalX *= frequency;
        originalY *= frequency;
        originalZ *= frequency;

        // This rounds down for negative inputs. For example, 2.7 gives 2 and -0.3 gives -1. Zero
        // and negative whole numbers land one below their floor, for example 0.0 gives -1; the
        // search window still spans two cells on each side of that index.
        int intX = (originalX > 0.0f ? (int) originalX : (int) originalX - 1);
        int intY = (originalY > 0.0f ? (int) originalY : (int) originalY - 1);
        int intZ = (originalZ > 0.0f ? (int) originalZ : (int) originalZ - 1);

        // Float.MAX_VALUE as the start lets the first finite distance always win.
        float minDist = Float.MAX_VALUE;
        float xMin = 0.0f;
        float yMin = 0.0f;
        float zMin = 0.0f;

        // The search covers two cells on each side, 5 x 5 x 5 = 125 candidate points.
        for (int zCur = intZ - 2; zCur <= intZ + 2; zCur++)
            for (int yCur = intY - 2; yCur <= intY + 2; yCur++)
                for (int xCur = intX - 2; xCur <= intX + 2; xCur++)
                {
                    // Construct a random point, and test the distance to it.
                    float xPos = xCur + Randomizer.valueNoise(xCur, yCur, zCur, seed);
                    // Seeds seed, seed + 1 and seed + 2 give each axis its own offset. A given
                    // cell and seed always yield the same point, so results are deterministic.
                    float yPos = yCur + Randomizer.valueNoise(xCur, yCur, zCur, seed + 1);
                    float zPos = zCur + Randomizer.valueNoise(xCur, yCur, zCur, seed + 2);

                    float dist = distanceFunction.distance(xPos, yPos, zPos, originalX, originalY, originalZ);
                    // The strict comparison keeps the first point found on a tie, in z, then y,
                    // then x order.
                    if (dist < minDist)
                    {
                        minDist = dist;
                        xMin = xPos;
                        yMin = yPos;
                        zMin = zPos;
                    }
                }

        // Return the value
        return type.computeValue(minDist, xMin, yMin, zMin);
    }

    /** {@inheritDoc} */
    @Override
    public float get2D(float originalX, float originalY, int offsetsIgnored)
    {
        originalX *= frequency;
        originalY *= frequency;

        int intX = (originalX > 0 ? (int) originalX : (int) originalX - 1);
        int intY = (originalY > 0 ? (int) originalY : (int) originalY - 1);

        float minDist = Float.MAX_VALUE;
        float xMin = 0;
        float yMin = 0;

        // Inside each unit cube, there is a seed point at a random position.  Go
        // through each of the nearby cubes until we find a cube with a seed point
        // that is closest to the specified position.
        for (int yCur = intY - 2; yCur <= intY + 2; yCur++)
            for (int xCur = intX - 2; xCur <= intX + 2; xCur++)
            {

                // Calculate the position and distance to the seed point inside of
                // this unit cube.
                float xPos = xCur + Randomizer.valueNoise(xCur, yCur, 0, seed);
                // The 2D search uses z = 0 for the points and also passes z = 0 to computeValue.
                float yPos = yCur + Randomizer.valueNoise(xCur, yCur, 0, seed + 1);
                float dist = distanceFunction.distance(xPos, yPos, originalX, originalY);
                if (dist < minDist)
                {
                    minDist = dist;  // This is minimum distance.
                    xMin = xPos;
                    yMin = yPos;
                }
            }
        return type.computeValue(minDist, xMin, yMin, 0.0f);
    }

    /** Kind of value returned by a voronoi function: a random value per cell or a distance-based value. */
    public enum VoronoiType
    {
        /** Map should looks space splitted into voronoi cells of random values. */
        RANDOM,

        /** Return distance delegate. */
        DISTANCE,

        /** Inverted distance map. */
        DISTANCE_INV,

        /** Square root applied distance map. */
        DISTANCE_SQRT,

        /** Inverted & square root applied distance map. */
        DISTANCE_SQRT_INV;

        /**
         * Computes a value of voronoi function, using distance function and values of nearest sample point.
         *
         * @param distance distance to the closest sample point
         * @param x x-coordinate of the closest sample point
         * @param y y-coordinate of the closest sample point
         * @param z z-coordinate of the closest sample point
         * @return computed voronoi value
         */

        final float computeValue(float distance, float x, float y, float z)
        {
            switch (this)
            {
                case RANDOM:
                    // The floored coordinates of the winning point are hashed with a fixed seed of
                    // 0. The instance seed changes which point wins but not this hash.
                    return Randomizer.valueNoise(MathFunc.floor(x), MathFunc.floor(y), MathFunc.floor(z), 0);

                case DISTANCE:
                    return distance;

                case DISTANCE_INV:
                    // The result goes below 0 once the distance exceeds 1.
                    return 1 - distance;

                case DISTANCE_SQRT:
                    return MathFunc.sqrt(distance);

                case DISTANCE_SQRT_INV:
                    return 1 - MathFunc.sqrt(distance);

                default:
                    // This is reached only if a constant is added without a matching case.
                    throw new IllegalStateException();
            }
        }
    }

}
