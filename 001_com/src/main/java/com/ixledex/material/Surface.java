/*
 * A surface that stores its alpha mode in a plain field, starting at TextureID.AlphaMode.No,
 * instead of deriving it from its maps; both surface factories in SurfaceTypes create this type.
 */
package com.ixledex.material;

import base.SurfaceBase;

import com.ixledex.texture.TextureID;

public class Surface extends SurfaceBase
{
    private TextureID.AlphaMode alphaMode = TextureID.AlphaMode.No;


    public Surface() {
    }

    @Override
    public final Surface clone() {
        Surface result = new Surface();
        result.set(this);
        return result;
    }

    public final void set(Surface other)
    {
        super.copyFrom(other);

        this.alphaMode = other.alphaMode;
    }

    @Override
    public TextureID.AlphaMode getAlphaMode() {
        return this.alphaMode;
    }

    public void setAlphaMode(TextureID.AlphaMode alphaMode) {
        this.alphaMode = alphaMode;
    }
}
