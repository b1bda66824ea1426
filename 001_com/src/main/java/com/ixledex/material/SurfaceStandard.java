/*
 * Stores the lighting parameters of a standard material: four colors, a clamped shininess, a
 * snapped transparency and a set of bit flags, plus the maps from SurfaceBase. set copies all of
 * these, and clone relies on it. equals compares them exactly, while equalsForMerge accepts small
 * differences. getMapAlphaMode chooses how alpha is rendered from the opacity map first, then from
 * the diffuse map when useDiffuseAlpha is set, and forceAlphaTest turns blending into testing.
 */
package com.ixledex.material;

import base.SurfaceBase;

import com.ixledex.math.Color3;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.TextureID;

import java.util.Objects;

public final class SurfaceStandard extends SurfaceBase
{
    public final Color3 ambient = new Color3();
    /**
     * Diffuse starts white; the other colors start at the Color3 default.
     */
    public final Color3 diffuse = new Color3(1f, 1f, 1f);
    public final Color3 emission = new Color3();
    public final Color3 specular = new Color3();

    private float shininess = 128f; // 0 - 128.
    private float transparency = 0.0f;  // 0 - 1.

    /**
     * Bit flags for functionality that may be turned on/off in the material:
     * <ul>
     * <li>0x1 useDiffuseAlpha: use alpha values from diffuse map texture.</li>
     * <li>0x2 forceAlphaTest: make alpha channel display as on/off only.</li>
     * <li>0x4 twoSided.</li>
     * <li>0x8 receiveLight (on by default: read models are lit).</li>
     * </ul>
     */
    protected int flags = 0x8;


    /**
     * Package-private, so instances come from this package, such as MaterialStandard's default
     * surface and this class's clone.
     */
    SurfaceStandard() {
    }


    @Override
    public final SurfaceStandard clone() {
        SurfaceStandard result = new SurfaceStandard();
        result.set(this);
        return result;
    }

    public final void set(SurfaceStandard other) {
        // copyFrom handles the SurfaceBase state such as the map list; the lines below copy this
        // class's fields into its existing final colors.
        super.copyFrom(other);
        this.ambient.set(other.ambient);
        this.diffuse.set(other.diffuse);
        this.emission.set(other.emission);
        this.specular.set(other.specular);
        this.shininess = other.shininess;
        this.transparency = other.transparency;
        this.flags = other.flags;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }

        SurfaceStandard other = (SurfaceStandard) obj;

        return (this.ambient.equals(other.ambient) &&
                this.diffuse.equals(other.diffuse) &&
                this.specular.equals(other.specular) &&
                this.emission.equals(other.emission) &&
                this.shininess == other.shininess &&
                this.transparency == other.transparency &&
                this.flags == other.flags &&
                Objects.equals(this.mapList, other.mapList));
    }

    /**
     * Each color pair's per-channel distance must be at most 1/255, shininess must be within 1 and
     * transparency within 0.01, while flags and map lists must match exactly. For example,
     * shininess 64 and 64.8 pass here but fail equals.
     */
    public final boolean equalsForMerge(SurfaceStandard other) {
        if (this == other) {
            return true;
        }

        // A single scratch Color3 serves all four distance calls.
        Color3 temp = new Color3();

        return (isNearBlack(temp.distance(this.ambient, other.ambient)) &&
                isNearBlack(temp.distance(this.diffuse, other.diffuse)) &&
                isNearBlack(temp.distance(this.specular, other.specular)) &&
                isNearBlack(temp.distance(this.emission, other.emission)) &&
                MathFunc.abs(this.shininess - other.shininess) <= 1f &&
                MathFunc.abs(this.transparency - other.transparency) <= 0.01f &&
                this.flags == other.flags &&
                Objects.equals(this.mapList, other.mapList));
    }

    private static final boolean isNearBlack(Color3 color) {
        return (color.r <= 1f/255f && color.g <= 1f/255f && color.b <= 1f/255f);
    }

    /** Return alpha mode based on textures and related material properties. */
    @Override public final TextureID.AlphaMode getAlphaMode() {
        return this.getMapAlphaMode(true);
    }

    /** Return alpha mode based on textures and related material properties.
     *
     * @param usingMaps
     *            Flag defining if the opacity map should be evaluated. Usually true.
     * @return Calculated alpha mode.
     */
    public final TextureID.AlphaMode getMapAlphaMode(boolean usingMaps) {

        // An opacity texture decides the mode outright, so the diffuse check below runs only when
        // that map or its texture is missing, or its channel mode matches none of the listed
        // cases.
        if (usingMaps) {
            // first check opacity map
            Map opacity = this.mapList.get(Map.MapType.Opacity);
            if (opacity != null) {
                TextureID texture = opacity.getTextureID();
                if (texture != null) {
                    switch (texture.getRgbChannelMode()) {
                        // Returns No at once, even when diffuse alpha is enabled.
                        case No:
                            return TextureID.AlphaMode.No;
                        case BlackWhite:
                            return TextureID.AlphaMode.AlphaTest;
                        // Grey or RGB opacity blends unless forceAlphaTest is set, which reduces
                        // it to on/off testing.
                        case Grey:
                        case Rgb:
                            if (this.isForceAlphaTest()) {
                                return TextureID.AlphaMode.AlphaTest;
                            }
                            return TextureID.AlphaMode.AlphaBlend;
                    }
                }    
            }
        }
        // second check use diffuse alpha
        if (this.isUseDiffuseAlpha()) {
            Map diffuse = this.mapList.get(Map.MapType.Diffuse);
            if (diffuse != null) {
                TextureID texture = diffuse.getTextureID();
                if (texture != null) {
                    switch (texture.getAlphaChannelMode()) {
                        case AlphaTest:
                            return TextureID.AlphaMode.AlphaTest;
                        case AlphaBlend:
                            if (this.isForceAlphaTest()) {
                                return TextureID.AlphaMode.AlphaTest;
                            }
                            return TextureID.AlphaMode.AlphaBlend;
                    }
                }
            }
        }
        return TextureID.AlphaMode.No;
    }

    public final void setShininess(float shininess) {
        // Out-of-range input is clamped: 200 becomes 128 and -5 becomes 0.
        this.shininess = MathFunc.clamp(shininess, 0.0f, 128.0f);
    }

    public final float getShininess() {
        return this.shininess;
    }
    public final void setTransparency(float t) {
        this.transparency = t;
        // Values within 0.02 of either end snap to it: 0.99 becomes 1 and 0.01 becomes 0, so
        // hasAlpha stays false for nearly opaque input.
        if (this.transparency > 0.98f) {
            this.transparency = 1f;
        }
        if (this.transparency < 0.02f) {
            this.transparency = 0f;
        }
    }
    public final float getTransparency() {
        return this.transparency;
    }

    public final boolean hasAlpha() {
        // Checks only the scalar transparency, not the maps; getAlphaMode covers texture alpha.
        return this.transparency > 0.0f;
    }

    public final void setUseDiffuseAlpha(boolean enable) {
        if (enable) {
            // Each flag setter sets or clears only its own bit; these bits are the int that
            // MaterialStandard reads and writes.
            this.flags |= 0x1;
        } else {
            this.flags &= ~0x1;
        }
    }

    public final boolean isUseDiffuseAlpha() {
        return (this.flags & 0x1) != 0;
    }

    public final void setForceAlphaTest(boolean on) {
        if (on) {
            this.flags |= 0x2;
        } else {
            this.flags &= ~0x2;
        }
    }

    public final boolean isForceAlphaTest() {
        return (this.flags & 0x2) != 0;
    }

    public final void setTwoSided(boolean on) {
        if (on) {
            this.flags |= 0x4;
        } else {
            this.flags &= ~0x4;
        }
    }

    public final boolean isTwoSided() {
        return (this.flags & 0x4) != 0;
    }

    public final boolean isReceiveLight() {
        return (this.flags & 0x8) != 0;
    }

    public final void setReceiveLight(boolean enable) {
        if (enable) {
            this.flags |= 0x8;
        } else {
            this.flags &= ~0x8;
        }
    }
}
