package com.ixledex.procedural.noise;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.FixedResolutionFunction;
import com.ixledex.procedural.util.Randomizer;

/**
 * Midpoint displacement algorithm.
 * <p>
 *
 * The input {@link FixedResolutionFunction#width width} and {@link FixedResolutionFunction#height height} of 
 * the function are automatically expanded to be power of two, plus 1.   
 * This is because of the algorithm needs it.
 *
 */

public class MidpointDisplacement extends FixedResolutionFunction
{
    /** Generator seed. */
    public final int seed;

    /** Amplitude factor. */
    public final float persistence;

    /** Current random generator state. */
    private transient int randomState;

    /**
     * Generates a new midpoint displacement function.
     *
     * @param seed Generator seed.
     * @param persistence Amplitude factor, coefficient of spreading
     * @param size Size of the displacement area.
     * @param wrap {@code true} if function should wrap (tile) on the bounds.
     */

    public MidpointDisplacement(int seed, float persistence, int size, boolean wrap)
    {
        // As in DiamondSquare, the side becomes a power of two plus one, so every halving of d
        // stays on whole samples.
        super(MathFunc.nearestPowerOfTwo(size) + 1, MathFunc.nearestPowerOfTwo(size) + 1, 1, 1, wrap, false);

        this.seed = seed;
        this.persistence = persistence;
    }

    // implemented abstract methods

    /** {@inheritDoc} */

    @Override
    public void fillBuffer()
    {
        // Restarting from the seed makes every fill reproducible.
        randomState = seed;

        float[][] faxy = fa[0][0];
        // Set the corners
        for (int y = 0; y < height; y += (height - 1))
            for (int x = 0; x < width; x += (width - 1))
                faxy[y][x] = Randomizer.normalizeLCG(randomState = Randomizer.randomLCG(randomState));

        float offsetDivisor = 1;

        int d = MathFunc.min(width, height) - 1;  // This is used to calculate the sample point distance.
        while (d > 1)
        {
            // d is halved before use, so on a 129 grid the first pass steps by 64 over indices 0,
            // 64 and 128.
            d /= 2;     // Now d is the midpoint offset distance; and the actualSpacing.

            boolean odd1 = false;
            for (int y = 0; y < height; y += d)
            {
                boolean odd2 = false;
                for (int x = 0; x < width; x += d)
                {
                    // The odd flags alternate per step, and each new row resets odd2. Odd indices
                    // are never at an edge, so x - d, x + d, y - d and y + d stay inside the grid.
                    // Positions with both indices even were set on an earlier level and are left
                    // alone.
                    if (odd1 && odd2)
                    {
                        // At a cell centre, the four diagonal corners are averaged.
                        float height = .25f * (faxy[y - d][x - d] + faxy[y - d][x + d] + faxy[y + d][x - d] + faxy[y + d][x + d]) + nextOffset(offsetDivisor);

                        min = MathFunc.min(min, height);
                        max = MathFunc.max(max, height);
                        faxy[y][x] = height;
                    }
                    else if (odd2)
                    {
                        // On an even row at an odd column, this is the midpoint between its left
                        // and right neighbours.
                        float height = .5f * (faxy[y][x - d] + faxy[y][x + d]) + nextOffset(offsetDivisor);
                        min = MathFunc.min(min, height);
                        max = MathFunc.max(max, height);
                        faxy[y][x] = height;
                    }
                    else if (odd1)
                    {
                        // On an odd row at an even column, this is the midpoint between the
                        // samples above and below.
                        float height = .5f * (faxy[y - d][x] + faxy[y + d][x]) + nextOffset(offsetDivisor);
                        min = MathFunc.min(min, height);
                        max = MathFunc.max(max, height);
                        faxy[y][x] = height;
                    }
                    odd2 = !odd2;
                }
                odd1 = !odd1;
            }

            // The offset span shrinks by persistence after each level.
            offsetDivisor *= persistence;
        }
    }

    /** Returns the next random offset, scaled by the given divisor and centered on zero. */

    private float nextOffset(float divisor)
    {
        randomState = Randomizer.randomLCG(randomState);
        return Randomizer.normalizeLCG(randomState) * divisor - divisor / 2f;
    }
}
