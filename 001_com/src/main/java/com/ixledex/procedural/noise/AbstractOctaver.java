package com.ixledex.procedural.noise;

import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.util.Interpolator;

/**
 * Abstract {@link IFunction} implementation of several octaves of a source noise function.
 */

public abstract class AbstractOctaver implements IFunction
{

    /** Default amplitude. */
    protected static final float DEFAULT_AMPLITUDE = 1;

    /** Default base noise function interpolator. */
    protected static final Interpolator DEFAULT_INTERPOLATOR = Interpolator.HERMITE;

    // fields 

    /** Octaver parameters */
    public final OctaverParam p;

    /** Interpolator of base functions. */
    public final Interpolator interpolator;

    // constructor

    /**
     * Creates a new octaver.
     *
     * @param p octaver parameters
     * @param defaultInterpolator default interpolator of the base noise function
     */

    public AbstractOctaver(OctaverParam p, Interpolator defaultInterpolator)
    {
        // Both values are kept as given and never replaced, so subclasses read the same parameter
        // object and interpolator for every evaluation.
        this.p = p;
        // The interpolator is fixed here; IQTurbulence hands it to its base noise when it builds
        // it.
        this.interpolator = defaultInterpolator;
    }
}
