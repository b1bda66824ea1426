package com.ixledex.procedural.noise;

import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.util.Interpolator;

/**
 * Generic {@link IFunction} implementation of several octaves of a source noise function.
 */

public abstract class Octaver extends AbstractOctaver
{
    /** Default value of the normalize flag. */
    protected static final boolean DEFAULT_NORMALIZE = true;

    /**
     * When set, the octave sum is divided by the total amplitude; otherwise the raw weighted sum
     * is returned.
     */
    public final boolean normalize;

    // fields

    /** Cache field to array of source noise functions to improve the speed of computation. */
    private transient IFunction[] octaves;

    // constructor

    /**
     * Creates a new octaver.
     *
     * @param param octaver parameters
     * @param defaultInterpolator default interpolator of the base noise function
     */

    public Octaver(OctaverParam param, Interpolator defaultInterpolator)
    {
        this(param, defaultInterpolator, DEFAULT_NORMALIZE);
    }

    /**
     * Creates a new octaver.
     *
     * @param param octaver parameters
     * @param defaultInterpolator default interpolator of the base noise function
     * @param normalize whether to normalize generated noise to keep it predictable
     *
     */

    public Octaver(OctaverParam param, Interpolator defaultInterpolator, boolean normalize)
    {
        super(param, defaultInterpolator);
        this.normalize = normalize;
    }

    // abstract methods

    /**
     * Returns a noise function, which is a source for the an octave, identified by specified index.
     *
     * @param index index of the an octave for the source noise function
     * @return source noise function, which is a source for the an octave, specified by index
     */

    protected abstract IFunction getNoiseFunction(int index);

    /**
     * Nothing in this class calls this method. It must run before the first evaluation, or
     * this.octaves is null and every get method throws. The cache holds p.numOctaves entries, the
     * count the get loops read.
     */
    protected void initCache()
    {
        octaves = new IFunction[p.numOctaves];
        for (int i = 0; i < p.numOctaves; i++)
            octaves[i] = getNoiseFunction(i);
    }

    // overridden abstract methods


    @Override
    public float get2D(float x, float y, int offsetsIgnored)
    {
        // This local shadows the cache field, which is why the loop reaches the functions through
        // this.octaves.
        final int octaves = p.numOctaves;
        final float frequency = p.frequency;
        final float lacunarity = p.lacunarity;
        final float persistence = p.persistence;

        double sum = 0;
        float amplitude = 1;
        float sumOfAmplitudes = 0;

        // Frequency is applied once, then lacunarity on every octave. With frequency 2 and
        // lacunarity 2, the octaves sample at x scaled by 2, 4, 8, ...
        x *= frequency;
        y *= frequency;

        for (int i = 0; i < octaves; i++)
        {
            sum += amplitude * this.octaves[i].get2D(x, y, offsetsIgnored);
            sumOfAmplitudes += amplitude;

            // With persistence 0.5 and three octaves, the weights are 1, 0.5 and 0.25, summing to
            // 1.75.
            amplitude *= persistence;
            x *= lacunarity;
            y *= lacunarity;
        }

        // Dividing by 1.75 in that example gives a weighted average of the octave values. With
        // zero octaves this is 0/0 and gives NaN; without normalize it gives 0.
        if (normalize)
            sum /= sumOfAmplitudes;

        return (float) sum;
    }

    @Override
    public float get(float originalX, float originalY, float originalZ, int offsetsIgnored)
    {
        final int octaves = p.numOctaves;
        final float frequency = p.frequency;
        final float lacunarity = p.lacunarity;
        final float persistence = p.persistence;

        double sum = 0;
        float amplitude = 1;
        float sumOfAmplitudes = 0;

        // The parameters are copied so the scaled coordinates never overwrite the caller's values.
        float x = originalX * frequency;
        float y = originalY * frequency;
        float z = originalZ * frequency;

        for (int i = 0; i < octaves; i++)
        {
            sum += amplitude * this.octaves[i].get(x, y, z, offsetsIgnored);
            sumOfAmplitudes += amplitude;

            amplitude *= persistence;
            x *= lacunarity;
            y *= lacunarity;
            z *= lacunarity;
        }

        if (normalize)
            sum /= sumOfAmplitudes;

        return (float) sum;
    }

    /**
     * {@inheritDoc} Computes derivatives.
     */

    @Override
    public float getDerivative2D(float x, float y, int offsetsIgnored, float[] results)
    {
        final int octaves = p.numOctaves;
        final float frequency = p.frequency;
        final float lacunarity = p.lacunarity;
        final float persistence = p.persistence;

        double sum = 0;
        double dx = 0;
        double dy = 0;
        float amplitude = 1;
        float sumOfAmplitudes = 0;

        x *= frequency;
        y *= frequency;

        for (int i = 0; i < octaves; i++)
        {
            // Each octave call overwrites results, so its gradient must be read right after and
            // before the next call.
            sum += amplitude * this.octaves[i].getDerivative2D(x, y, offsetsIgnored, results);
            sumOfAmplitudes += amplitude;
            dx += amplitude * results[0];
            dy += amplitude * results[1];

            amplitude *= persistence;
            x *= lacunarity;
            y *= lacunarity;
        }

        if (normalize)
            sum /= sumOfAmplitudes;

        // Results receive the amplitude-weighted gradient sum. Normalize scales only the returned
        // value, not these derivatives.
        results[0] = (float) dx;
        results[1] = (float) dy;

        return (float) sum;
    }

    @Override
    public float getDerivative(float originalX, float originalY, float originalZ, int offsetsIgnored, float[] results)
    {
        final int octaves = p.numOctaves;
        final float frequency = p.frequency;
        final float lacunarity = p.lacunarity;
        final float persistence = p.persistence;

        double sum = 0;
        double dx = 0;
        double dy = 0;
        double dz = 0;
        float amplitude = 1;
        float sumOfAmplitudes = 0;
        // These copies are scaled on every octave, and the original coordinates stay unchanged.
        float tempX = originalX;
        float tempY = originalY;
        float tempZ = originalZ;

        tempX *= frequency;
        tempY *= frequency;
        tempZ *= frequency;

        for (int i = 0; i < octaves; i++)
        {
            sum += amplitude * this.octaves[i].getDerivative(tempX, tempY, tempZ, offsetsIgnored, results);
            sumOfAmplitudes += amplitude;
            dx += amplitude * results[0];
            dy += amplitude * results[1];
            dz += amplitude * results[2];

            amplitude *= persistence;
            tempX *= lacunarity;
            tempY *= lacunarity;
            tempZ *= lacunarity;
        }

        if (normalize)
            sum /= sumOfAmplitudes;

        results[0] = (float) dx;
        results[1] = (float) dy;
        results[2] = (float) dz;

        return (float) sum;
    }
}
