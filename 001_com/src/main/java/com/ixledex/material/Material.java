package com.ixledex.material;

import java.util.LinkedHashMap;

/**
 * A material made of surfaces added by type name, with no standard surface of its own.
 */
public final class Material implements IMaterial
{
    private String name;
    /** Whether the material is shared between models. */
    private final boolean shared;
    private final LinkedHashMap<String, ISurface> surfaces = new LinkedHashMap<>();

    public Material(String name, boolean shared)
    {
        this.name = name;
        this.shared = shared;
    }

    /** Adds (or replaces) the surface of the given type; null is the default type. */
    public final synchronized void addSurface(String type, Surface surface)
    {
        surfaces.put(type != null ? type : SurfaceTypes.SURFACE_DEFAULT, surface);
    }

    public final boolean isShared()
    {
        return shared;
    }

    @Override
    public final String getName()
    {
        return name;
    }

    @Override
    public final void setName(String name)
    {
        this.name = name;
    }

    @Override
    public final String getKey()
    {
        return name;
    }

    @Override
    public final synchronized ISurface getSurface(String type)
    {
        return surfaces.get(type != null ? type : SurfaceTypes.SURFACE_DEFAULT);
    }

    @Override
    public final synchronized Iterable<ISurface> getSurfaces()
    {
        return surfaces.values();
    }

    /** A standard surface added under the default type, or null. */
    @Override
    public final synchronized SurfaceStandard getSurfaceDefault()
    {
        ISurface s = surfaces.get(SurfaceTypes.SURFACE_DEFAULT);
        return s instanceof SurfaceStandard ? (SurfaceStandard) s : null;
    }

    @Override
    public final synchronized void unreferenceAssets()
    {
        for (ISurface surface : surfaces.values())
            surface.unreferenceAssets();
    }

    /** Null names sort first. */
    @Override
    public final int compareTo(IMaterial other)
    {
        String n = other.getName();
        if (name == null)
            return n == null ? 0 : -1;
        return n == null ? 1 : name.compareTo(n);
    }

    @Override
    public final String toString()
    {
        return name != null ? name : "";
    }
}
