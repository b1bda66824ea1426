package com.ixledex.material;

/**
 * A material: named surfaces, one per rendering type (default, mrt...).
 */
public interface IMaterial extends Comparable<IMaterial>
{
    String getName();

    void setName(String name);

    /** Key that geometries use to refer to the material. */
    String getKey();

    /** Returns the surface of the given type (null for the default one), or null. */
    ISurface getSurface(String type);

    Iterable<ISurface> getSurfaces();

    /** Returns the default standard surface, or null if the material has none. */
    SurfaceStandard getSurfaceDefault();

    /** Releases the textures and shaders the surfaces hold. */
    void unreferenceAssets();
}
