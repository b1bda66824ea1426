package com.ixledex.procedural.noise;

/**
 * Parameters of an octave sum: the count, the base frequency, the frequency factor and the
 * amplitude factor between octaves, and the seed.
 */
public class OctaverParam
{
    /** Number of octaves. */
    public int numOctaves = 6;

    /** Frequency of the first octave. */
    public float frequency = 1;

    /** Frequency factor from one octave to the next. */
    public float lacunarity = 2;

    /** Amplitude factor from one octave to the next. */
    public float persistence = 0.5f;

    /** Seed of the noise. */
    public int seed;
}
