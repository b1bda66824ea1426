/*
 * Sums octaves of a Perlin base noise that also reports its gradient, dividing each octave's
 * contribution by one plus the squared length of the gradients accumulated up to and including
 * that octave, so regions with steep earlier octaves get less fine detail. The 2D and 3D paths
 * mirror each other: coordinates are scaled by frequency, shifted by the seed, then multiplied by
 * lacunarity each octave while amplitude is multiplied by persistence. The sum is divided by the
 * total amplitude and raised by 0.5. The derivative methods write a zero gradient and return the
 * plain value.
 */
package com.ixledex.procedural.noise;

import com.ixledex.procedural.IFunction;

/**
 * Implements derivatives-based turbulence: the contribution of each octave is damped
 * by the accumulated derivatives of the previous octaves.
 */

public final class IQTurbulence extends AbstractOctaver
{
    // fields

    /** Base noise function. */
    private final transient ImprovedPerlin perlin;

    // constructor

    public IQTurbulence(OctaverParam param)
    {
        super(param, DEFAULT_INTERPOLATOR);
        // The base noise is built once per instance, using the interpolator set by the super
        // constructor.
        perlin = new ImprovedPerlin(interpolator);
    }

    // overridden abstract methods

    /** {@inheritDoc} */
    @Override
    public final float get2D(float x, float y, int offsetsIgnored)
    {
        final float seed = p.seed;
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

        // One scratch array per call receives each octave's gradient; it is overwritten every
        // octave, while dx and dy keep the running totals.
        float[] derivatives = new float[2];
        for (int i = 0; i < octaves; i++)
        {
            // offset x and y by the seed
            float noise = (float) perlin.noiseWithDerivatives2D(x + seed, y + seed, derivatives, IFunction.N);
            // Gradients add up without amplitude weighting: after two octaves with gradient (1, 0)
            // each, dx is 2, so the third octave is divided by 1 + 4 = 5.
            dx += derivatives[0];
            dy += derivatives[1];

            // add contribution
            sum += amplitude * noise / (1 + dx * dx + dy * dy);

            sumOfAmplitudes += amplitude;
            amplitude *= persistence;
            x *= lacunarity;
            y *= lacunarity;
        }
        // With persistence 0.5 and three octaves, the divisor is 1 + 0.5 + 0.25 = 1.75.
        return (float) (sum / sumOfAmplitudes) + 0.5f;
    }

    @Override
    public final float get(float x, float y, float z, int offsetsIgnored) {
        final float seed = p.seed;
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

        x *= frequency;
        y *= frequency;
        z *= frequency;

        float[] derivatives = new float[3];
        for (int i = 0; i < octaves; i++)
        {
            // offset x, y and z by the seed
            float noise = (float) perlin.noiseWithDerivatives3D(x + seed, y + seed, z + seed, derivatives, IFunction.N);
            dx += derivatives[0];
            dy += derivatives[1];
            // The z gradient joins the same damping term as x and y.
            dz += derivatives[2];

            // add contribution
            sum += amplitude * noise / (1 + dx * dx + dy * dy + dz * dz);

            sumOfAmplitudes += amplitude;
            amplitude *= persistence;
            x *= lacunarity;
            y *= lacunarity;
            z *= lacunarity;
        }
        return (float) (sum / sumOfAmplitudes) + 0.5f;
    }

    /** {@inheritDoc} */
    @Override
    public final float getDerivative2D(float x, float y, int offsetsIgnored, float[] derivatives)
    {
        // does not provide derivatives !
        derivatives[0] = 0;
        derivatives[1] = 0;
        // The returned value is identical to get2D.
        return get2D(x, y, offsetsIgnored);
    }

    @Override
    public final float getDerivative(float x, float y, float z, int offsetsIgnored, float[] derivatives) {
        // does not provide derivatives !
        derivatives[0] = 0;
        derivatives[1] = 0;
        derivatives[2] = 0;
        return get(x, y, z, offsetsIgnored);
    }
}
