/*
 * Holds a named material whose standard surface is created with it and kept in a concurrent map
 * under the default type. Beside it sit extra surfaces that getOrCreateSurface builds on demand
 * from the default's maps, using the engine's registered surface types. read and write serialize
 * only the default surface: colors, shininess, transparency, flags and map list, in one fixed
 * order tagged by a version byte. removeSurface refuses the default entry, so getSurface(null),
 * getSurfaces and unreferenceAssets always see it.
 */
package com.ixledex.material;

import com.ixledex.IxleDex;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public final class MaterialStandard implements IMaterial {
    /**
     * May be null; toString then returns an empty string and compareTo sorts this material before
     * any named one.
     */
    private String name;
    /**
     * Also stored in surfaces under SurfaceTypes.SURFACE_DEFAULT; this field gives typed access
     * without a map lookup or cast.
     */
    private final SurfaceStandard defaultSurface;
    // Concurrent: the shader generator adds surfaces on a worker while the renderer iterates them.
    private final ConcurrentHashMap<String, ISurface> surfaces;


    public MaterialStandard() {
        this(null);
    }

    public MaterialStandard(String name) {
        this.name = name;
        this.defaultSurface = new SurfaceStandard();

        this.surfaces = new ConcurrentHashMap<>();
        // Registering the default here means getOrCreateSurface never has to build it and
        // removeSurface can refuse to take it out.
        this.surfaces.put(SurfaceTypes.SURFACE_DEFAULT, this.defaultSurface);
    }


    /**
     * Reads fields in the order write emits them, with the leading version byte choosing the
     * layout. Versions 0 and 1 carry an extra float after diffuse. Version 0 stores two booleans
     * where later versions store the flags int. A negative version byte reads neither and leaves
     * the default flags.
     */
    public static final MaterialStandard read(
        IByteInputStream in,
        AssetManager mgr,
        String[] strings
    ) throws IOException
    {
        int version = in.readByte();

        // The flag for a version of at least 2 is passed on, so the name encoding follows the
        // version; write emits version 2 with an int index into strings.
        String name = Model.readString(in, strings, version >= 2);

        MaterialStandard material = new MaterialStandard(name);

        material.defaultSurface.ambient.set(in.readFloat(), in.readFloat(), in.readFloat());
        material.defaultSurface.diffuse.set(in.readFloat(), in.readFloat(), in.readFloat());

        // versions <= 1 store an extra float that is skipped
        if (version <= 1) {
            in.readFloat();
        }

        material.defaultSurface.emission.set(in.readFloat(), in.readFloat(), in.readFloat());
        material.defaultSurface.specular.set(in.readFloat(), in.readFloat(), in.readFloat());

        // setShininess clamps and setTransparency snaps values near 0 or 1, so the stored values
        // can differ from the raw floats in the stream.
        material.defaultSurface.setShininess(in.readFloat());
        material.defaultSurface.setTransparency(in.readFloat());

        if (version == 0) {
            boolean useDiffuseAlpha = Model.readBoolean(in);
            boolean forceAlphaTest = Model.readBoolean(in);
            material.defaultSurface.setUseDiffuseAlpha(useDiffuseAlpha);
            material.defaultSurface.setForceAlphaTest(forceAlphaTest);
        } else if (version > 0) {
            material.defaultSurface.flags = in.readInt();
        }

        // Maps are appended to the default surface's list in stream order; a count of zero or less
        // leaves the list as constructed.
        int numMaps = in.readInt();
        for (int ii = 0; ii < numMaps; ++ii) {
            Map thisMap = Map.read(in, mgr, strings);
            material.defaultSurface.getMapList().put(thisMap);
        }

        return material;
    }

    public final void write(IByteOutputStream out, Array<String> strings) throws IOException
    {
        // Version 2 means read skips no float after diffuse and takes flags as one int, through
        // its version > 0 branch.
        int version = 2;

        out.writeByte( (byte)version );

        // The name goes out as its position in the shared strings table, which read resolves later
        // with a strings array in the same order.
        out.writeInt(strings.indexOf(this.name));

        out.writeFloat(this.defaultSurface.ambient.r);
        out.writeFloat(this.defaultSurface.ambient.g);
        out.writeFloat(this.defaultSurface.ambient.b);

        out.writeFloat(this.defaultSurface.diffuse.r);
        out.writeFloat(this.defaultSurface.diffuse.g);
        out.writeFloat(this.defaultSurface.diffuse.b);

        out.writeFloat(this.defaultSurface.emission.r);
        out.writeFloat(this.defaultSurface.emission.g);
        out.writeFloat(this.defaultSurface.emission.b);

        out.writeFloat(this.defaultSurface.specular.r);
        out.writeFloat(this.defaultSurface.specular.g);
        out.writeFloat(this.defaultSurface.specular.b);

        out.writeFloat(this.defaultSurface.getShininess());

        out.writeFloat(this.defaultSurface.getTransparency());

        // version 0: useDiffuseAlpha, forceAlphaTest

        out.writeInt(this.defaultSurface.flags);

        out.writeInt(this.defaultSurface.getMapList().size());
        for (Map map : this.defaultSurface.getMapList()) {
            map.write(out, strings);
        }
    }

    @Override
    public final String toString() {
        if (this.name == null) {
            return "";
        }
        return this.name;
    }

    @Override
    public final MaterialStandard clone() {
        // Only the default surface's state is carried over; surfaces made through
        // getOrCreateSurface are not in the copy until requested again.
        MaterialStandard other = new MaterialStandard(this.name);
        other.defaultSurface.set(this.defaultSurface);
        return other;
    }

    @Override
    public final int compareTo(IMaterial other) {
        // Null names order first: null against "a" gives -1, "a" against null gives 1, two nulls
        // give 0, otherwise String ordering applies.
        String n1 = other.getName();

        if (this.name == null && n1 == null) {
            return  0;
        }
        if (this.name == null) {
            return -1;
        }
        if (n1 == null) {
            return 1;
        }
        return this.name.compareTo(n1);
    }

    @Override
    public final String getKey() {
        return this.getName();
    }

    @Override
    public final ISurface getSurface(String type) {
        if (type == null) {
            type = SurfaceTypes.SURFACE_DEFAULT;
        }
        // Returns null for a type that has not been created yet; getOrCreateSurface builds it.
        return this.surfaces.get(type);
    }

    @Override
    public final Iterable<ISurface> getSurfaces() {
        return this.surfaces.values();
    }

    /**
     * Returns the surface of the given type, creating and caching it on first use.
     *
     * @param type
     *            type of surface, null for the default surface.
     * @return The surface, or null if the type is not registered or no surface could be created.
     */
    public final ISurface getOrCreateSurface(String type) {
        if (type == null) {
            type = SurfaceTypes.SURFACE_DEFAULT;
        }
        ISurface surface = this.surfaces.get(type);
        // The default type skips creation because the constructor stores it.
        if (surface == null && !SurfaceTypes.SURFACE_DEFAULT.equals(type)) {

            // Looked up before taking the lock, so the engine call does not run while this
            // material is locked.
            ISurfaceType surfaceType = IxleDex.get().getSurfaceType(type);
            synchronized (this) {
                // synchronized !!! do double check
                surface = this.surfaces.get(type);
                if (surface == null && surfaceType != null) {
                    // The new surface is derived from the default surface, so the built-in types
                    // start from the default's map list.
                    surface = surfaceType.createSurface(this.surfaces.get(SurfaceTypes.SURFACE_DEFAULT));
                    if (surface != null) {
                        this.surfaces.put(type, surface);
                    }
                }
            }
        }
        return surface;
    }

    public final ISurface removeSurface(String type) {
        if (type == null) {
            type = SurfaceTypes.SURFACE_DEFAULT;
        }
        if (SurfaceTypes.SURFACE_DEFAULT.equals(type)) {
            // The default entry must stay in the map, because getSurface(null), getSurfaces and
            // unreferenceAssets rely on it.
            throw new UnsupportedOperationException();
        }

        return this.surfaces.remove(type);
    }

    @Override
    public final void unreferenceAssets() {
        // Walks every cached surface, the default included.
        for (ISurface surface : this.surfaces.values()) {
            surface.unreferenceAssets();
        }
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final void setName(String name) {
        this.name = name;
    }

    public final SurfaceStandard getSurfaceDefault() {
        return this.defaultSurface;
    }
}
