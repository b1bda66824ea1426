package com.ixledex.material;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.ShaderGenerator;

/**
 * A kind of surface registered by name in the engine: creates the surfaces and their shaders.
 */
public interface ISurfaceType
{
    /** Creates a surface of this type from an existing one (may be null). */
    Surface createSurface(ISurface from);

    /** Creates the shader of this type for a standard surface. */
    MaterialShader createShader(AssetManager mgr, ShaderGenerator generator, SurfaceStandard material);
}
