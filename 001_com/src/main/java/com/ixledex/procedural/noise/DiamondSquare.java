package com.ixledex.procedural.noise;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.FixedResolutionFunction;
import com.ixledex.procedural.util.Randomizer;

/**
 * {@link MidpointDisplacement Midpoint displacement} using Diamond-square algorithm.
 * <p>
 *
 * The input {@link FixedResolutionFunction#width width} and {@link FixedResolutionFunction#height height} of 
 * the function are automatically expanded to be power of two, plus 1.   
 * This is because of the algorithm needs it.
 */

public class DiamondSquare extends FixedResolutionFunction
{
    /** Generator seed. */
    public final int seed;

    /** Amplitude factor. */
    public final float persistence;

    /** Current random generator state. */
    private transient int randomState;

    /**
     * Generates a new diamond-square function.
     *
     * @param seed Generator seed.
     * @param persistence Amplitude factor, coefficient of spreading
     * @param size Size of the displacement area.
     * @param wrap {@code true} if function should wrap (tile) on the bounds.
     */

    public DiamondSquare(int seed, float persistence, int size, boolean wrap)
    {
        // Both sides become nearestPowerOfTwo(size) + 1, so halving d from side - 1 always lands
        // on whole samples. For example, if that gives 128, the grid is 129 x 129 and d runs 128,
        // 64, ..., 2.
        super(MathFunc.nearestPowerOfTwo(size) + 1, MathFunc.nearestPowerOfTwo(size) + 1, 1, 1, wrap, false);

        this.seed = seed;
        this.persistence = persistence;
    }

    // implemented abstract methods

    /** {@inheritDoc} */

    @Override
    public void fillBuffer()
    {
        // The generator restarts from the seed on every fill, so equal seeds always rebuild the
        // same grid.
        randomState = seed;

        float[][] faxy = fa[0][0];
        // Set the corners
        for (int y = 0; y < height; y += (height - 1))
            for (int x = 0; x < width; x += (width - 1))
                faxy[y][x] = Randomizer.normalizeLCG(randomState = Randomizer.randomLCG(randomState));

        // For a 129-sample side, d starts at 128, the whole span between two corners.
        int d = MathFunc.min(width, height) - 1;  // This is used to calculate the sample point distance.
        float offsetDivisor = 1;
        while (d > 1)
        {
            int pointDistance = d;
            d /= 2;  // Now d is the midpoint offset distance.
            // Diamond step
            for (int y = 0; y < height - 1; y += pointDistance)
                for (int x = 0; x < width - 1; x += pointDistance)
                {
                    // The diamond step averages the four corners of each square of side
                    // pointDistance; all four were set by the corner loop or an earlier level.
                    float sum = 0.25f * (faxy[y][x] + faxy[y][x + pointDistance] + faxy[y + pointDistance][x] + faxy[y + pointDistance][x + pointDistance]);

                    // This local shadows the height field only inside the loop body; the loop
                    // bounds above still use the grid height.
                    float height = sum + nextOffset(offsetDivisor);

                    min = MathFunc.min(min, height);
                    max = MathFunc.max(max, height);

                    faxy[y + d][x + d] = height;
                }

            // Square step - The previous step was the diamond step, setting the midpoints in the squares.  This step sets the midpoints in the diamonds.
            // This is very similar to the code above, see there for comments.
            for (int y = 0; y < height; y += d)
                for (int x = (y + d) % pointDistance; x < width; x += pointDistance)
                {  // The modulo makes the odd rows start at 0 and the even rows start at the midpoint.
                    // An edge sample takes its missing neighbour from the opposite side. Index 0
                    // counts back d from the last row or column, and the last index reads index 0.
                    // This wrapping happens whatever wrap flag was passed to the constructor.
                    int yminusd = ((y == 0) ? (height - 1) : y) - d;  // Offset the x and y values that are at the map edge; so they get the value in the opposite edge.
                    int xminusd = ((x == 0) ? (width - 1) : x) - d;
                    int xplusd = (x == width - 1) ? 0 : x + d;
                    int yplusd = (y == height - 1) ? 0 : y + d;
                    float left = faxy[y][xminusd];
                    float top = faxy[yminusd][x];
                    float right = faxy[y][xplusd];
                    float down = faxy[yplusd][x];

                    float sum = left + right + top + down;

                    float height = .25f * sum + nextOffset(offsetDivisor);

                    min = MathFunc.min(min, height);
                    max = MathFunc.max(max, height);

                    faxy[y][x] = height;
                }

            // The offset span shrinks by persistence on each level. With 0.5 the spans are 1, 0.5,
            // 0.25, ...
            offsetDivisor *= persistence;
        }
    }

    /** Returns the next random offset, scaled by the given divisor and centered on zero. */

    private float nextOffset(float divisor)
    {
        randomState = Randomizer.randomLCG(randomState);
        // The spread of offsets equals divisor, shifted down by half of it.
        return Randomizer.normalizeLCG(randomState) * divisor - divisor / 2f;
    }
}
