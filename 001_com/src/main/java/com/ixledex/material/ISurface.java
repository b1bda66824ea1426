package com.ixledex.material;

import com.ixledex.model.GeometryData;
import com.ixledex.shader.Shader;
import com.ixledex.texture.TextureID;

/**
 * How geometry is drawn for one rendering type: its texture maps and its shader.
 */
public interface ISurface
{
    MapList getMapList();

    MaterialShader getShader();

    /** Sets the shader, taking a reference on it and releasing the previous one. */
    void setShader(MaterialShader shader);

    /** Returns the shader program for the geometry, render pass and scope, or null. */
    Shader getSurfaceShader(GeometryData geometry, int pass, int scope);

    /** How the alpha of the surface is used (blending, test, none). */
    TextureID.AlphaMode getAlphaMode();

    void unreferenceAssets();

    ISurface clone();
}
