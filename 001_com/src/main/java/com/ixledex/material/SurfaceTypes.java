/*
 * Names the built-in surface types and registers a factory for each with the engine, which
 * MaterialStandard.getOrCreateSurface looks up by name. Each factory builds a Surface from a
 * source surface, and a shader from a SurfaceStandard through the ShaderGenerator.
 */
package com.ixledex.material;

import com.ixledex.IxleDex;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderParam;

public final class SurfaceTypes
{
    public static final String SURFACE_DEFAULT = "surface";

    public static final String SURFACE_NO_MATERIAL = "noMaterial";

    public static final String SURFACE_MRT = "mrt";

    public static final String SURFACE_MRT_WT_DERIVATIVES = "mrtWtDerivatives";


    /**
     * getOrCreateSurface returns null for a name with no registered type, so this must run before
     * materials request these surfaces.
     */
    public static void registerDefaultSurfaceTypes(IxleDex engine)
    {
        // default surfaces
        engine.addSurfaceType(SurfaceTypes.SURFACE_DEFAULT, new StandardSurfaceType(false, false));
        engine.addSurfaceType(SurfaceTypes.SURFACE_NO_MATERIAL, new NoMaterialSurfaceType());

        // multi render target surfaces
        engine.addSurfaceType(SurfaceTypes.SURFACE_MRT, new StandardSurfaceType(true, false));
        engine.addSurfaceType(SurfaceTypes.SURFACE_MRT_WT_DERIVATIVES, new StandardSurfaceType(true, true));
    }


    /** Surface type using the standard shader, copying all maps of the source surface. */
    static final class StandardSurfaceType implements ISurfaceType
    {
        private final boolean mrt;
        private final boolean mrtDerivatives;

        public StandardSurfaceType(boolean mrt, boolean mrtDerivatives) {
            this.mrt = mrt;
            this.mrtDerivatives = mrtDerivatives;
        }

        @Override
        public final MaterialShader createShader(
            AssetManager mgr,
            ShaderGenerator generator,
            SurfaceStandard material)
        {
            ShaderParam p = ShaderParam.standard(material);
            // The parameters derived from the material stay as they are; only the two render
            // target switches chosen at registration are set on top.
            p.mrt = this.mrt;
            p.mrtDerivatives = this.mrtDerivatives;
            return generator.generate(mgr, p);
        }

        @Override
        public final Surface createSurface(ISurface from) {
            Surface result = new Surface();
            // A null source yields a Surface with the map list it was constructed with.
            if (from != null) {
                MapList maps = from.getMapList();
                // The new surface takes the whole map list of the source through MapList.set.
                result.getMapList().set(maps);
            }
            return result;
        }
    }


    /** Create a Surface for a IMaterial with only Diffuse or Opacity textures. */
    static final class NoMaterialSurfaceType implements ISurfaceType
    {
        @Override
        public final MaterialShader createShader(AssetManager mgr, ShaderGenerator generator, SurfaceStandard material) {
            return generator.generate(mgr, ShaderParam.noMaterial(material));
        }

        @Override
        public final Surface createSurface(ISurface from) {
            Surface result = new Surface();
            if (from != null) {
                MapList maps = from.getMapList();
                Map diffuse = maps.get(Map.MapType.Diffuse);
                Map opacity = maps.get(Map.MapType.Opacity);

                maps= result.getMapList();
                // Cleared first, so the result holds at most one map.
                maps.clear();
                // Opacity wins over diffuse, and a clone of the chosen map is stored instead of
                // the source's Map object.
                if (opacity != null) {
                    maps.put(opacity.clone());
                } else if (diffuse != null) {
                    maps.put(diffuse.clone());
                }
            }
            return result;
        }
    }
}
