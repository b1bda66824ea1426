/*
 * Holds per-render settings: the render mode bitmask, transparency alpha, bounding-volume options,
 * picker, surface name, lights, light model and clip planes. Four boolean options share the
 * private flags field, one bit each. clone copies every field, but lists, lights, picker and light
 * model stay shared references.
 */
package com.ixledex.renderer;

import com.ixledex.light.ILight;
import com.ixledex.light.Lights;
import com.ixledex.math.Plane;
import com.ixledex.opengl.LightModel;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.util.Collections;
import java.util.List;

public class RenderOptions implements Cloneable {
    /**
     * Bit values for renderMode, which defaults to Solid; they are separate from the private flags
     * field even though some bit positions coincide.
     */
    public final static int Solid = 1 << 0;
    public final static int Wired = 1 << 1;
    public final static int Point = 1 << 2;
    public final static int Transparent = 1 << 3;
    public final static int Outlining = 1 << 4;

    /**
     * Bit 11 is not used by any constant here, and SurfaceTransparent takes bit 16, between
     * JointsOrient and JointsBv.
     */
    public final static int BVSolid = 1 << 8;
    public final static int BVWired = 1 << 9;
    public final static int BVTransparent = 1 << 10;
    public final static int TBN = 1 << 12;
    public final static int Bone = 1 << 13;
    public final static int Joints = 1 << 14;
    public final static int JointsOrient = 1 << 15;
    public final static int JointsBv = 1 << 17;

    public final static int SurfaceTransparent = 1 << 16;

    /**
     * Bit 0 is world axis, bit 1 bounding volume, bit 3 picking and bit 4 picking-root-model-only;
     * the accessors here do not use bit 2.
     */
    private int flags;

    private int renderMode;
    private float transparentAlpha;
    private int boundingVolumeOptions;
    private Picker pickingPicker;

    private String surface;

    private Lights<?> lights;
    private LightModel lightModel;

    private List<Plane> clipPlanes;

    public RenderOptions() {
        // Collections.emptyList is immutable, so callers must replace the list through
        // setClipPlanes rather than add to it.
        this.clipPlanes = Collections.emptyList();
        this.flags = 0;
        this.renderMode = Solid;
        this.transparentAlpha = 0.2f;
        this.boundingVolumeOptions = VolumeOptions.orientedVisibleObjectOnly(VolumeType.BOX);

        setSurface("surface");

        // Picking itself starts off, but the root-model-only bit starts on.
        setPickingRootModelOnly(true);
    }

    @Override
    public RenderOptions clone() {
        // Starts from a default instance and overwrites every field, so the source's flags,
        // including the root-model-only bit, replace the constructor defaults.
        RenderOptions o = new RenderOptions();

        o.flags = this.flags;

        o.renderMode = this.renderMode;
        o.transparentAlpha = this.transparentAlpha;
        o.boundingVolumeOptions = this.boundingVolumeOptions;
        o.pickingPicker = this.pickingPicker;
        o.surface = this.surface;

        o.lights = this.lights;
        o.lightModel = this.lightModel;

        // The same list object is shared, so changing the clone's planes in place also changes the
        // source's.
        o.clipPlanes = this.clipPlanes;

        return o;
    }

    /**
     * A null name falls back to "surface", so getSurface never returns null.
     */
    public final void setSurface(String surface) {
        if (surface == null) {
            surface = "surface";
        }
        this.surface = surface;
    }

    public final boolean isDrawWorldAxis() {
        return (this.flags & 1) != 0;
    }

    public final void setDrawWorldAxis(boolean drawWorldAxis) {
        // Sets or clears bit 0 alone, leaving the other flag bits untouched.
        if (drawWorldAxis)
            this.flags |= 1;
        else this.flags &= ~1;
    }

    public final boolean isDrawBoundingVolume() {
        return (this.flags & (1 << 1)) != 0;
    }

    public final void setDrawBoundingVolume(boolean drawBoundingVolume) {
        if (drawBoundingVolume)
            this.flags |= 1 << 1;
        else this.flags &= ~(1 << 1);
    }

    public boolean isPicking() {
        return (this.flags & (1 << 3)) != 0;
    }

    public void setPicking(boolean picking) {
        if (picking)
            this.flags |= 1 << 3;
        else this.flags &= ~(1 << 3);
    }

    public boolean isPickingRootModelOnly() {
        return (this.flags & (1 << 4)) != 0;
    }

    public void setPickingRootModelOnly(boolean pickingRootModelOnly) {
        if (pickingRootModelOnly)
            this.flags |= 1 << 4;
        else this.flags &= ~(1 << 4);
    }

    @SuppressWarnings("unchecked")
    public final <L extends ILight> Lights<L> getLights() {
        return (Lights<L>) this.lights;
    }

    public int getRenderMode() {
        return renderMode;
    }

    /**
     * Any int is accepted; combinations of the mode constants are not validated.
     */
    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public float getTransparentAlpha() {
        return transparentAlpha;
    }

    public void setTransparentAlpha(float transparentAlpha) {
        this.transparentAlpha = transparentAlpha;
    }

    public int getBoundingVolumeOptions() {
        return boundingVolumeOptions;
    }

    public void setBoundingVolumeOptions(int boundingVolumeOptions) {
        this.boundingVolumeOptions = boundingVolumeOptions;
    }

    public Picker getPickingPicker() {
        return pickingPicker;
    }

    public void setPickingPicker(Picker pickingPicker) {
        this.pickingPicker = pickingPicker;
    }

    public String getSurface() {
        return surface;
    }

    public void setLights(Lights<?> lights) {
        this.lights = lights;
    }

    public LightModel getLightModel() {
        return lightModel;
    }

    public void setLightModel(LightModel lightModel) {
        this.lightModel = lightModel;
    }

    public List<Plane> getClipPlanes() {
        return clipPlanes;
    }

    /**
     * The list is stored by reference, and null is stored as given.
     */
    public void setClipPlanes(List<Plane> clipPlanes) {
        this.clipPlanes = clipPlanes;
    }
}
