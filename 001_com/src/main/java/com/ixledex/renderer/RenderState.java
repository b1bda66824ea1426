/*
 * Bundles depth test and write, blending mode, a draw color and a cull mode, with setDefault
 * giving the starting values. Shared static presets differ from the default only in their depth
 * flags. Cull.of maps two booleans to a cull mode.
 */
package com.ixledex.renderer;

import com.ixledex.math.Color4;
import com.ixledex.texture.TextureID;

public final class RenderState implements Cloneable {
    /**
     * All fields are public and mutable, so changing a shared preset changes it for every user.
     */
    public static final RenderState RENDERSTATE_DEFAULT = new RenderState();
    public static final RenderState RENDERSTATE_DEPTH_NOTEST;
    public static final RenderState RENDERSTATE_DEPTH_NOWRITE;
    public static final RenderState RENDERSTATE_DEPTH_NOTEST_NOWRITE;

    public boolean depthTest;
    public boolean depthWrite;

    public TextureID.AlphaMode blending;

    public final Color4 color = new Color4();

    public Cull cull;

    public RenderState() {
        setDefault();
    }

    public final void setDefault() {
        this.depthTest = true;
        this.depthWrite = true;

        this.blending = TextureID.AlphaMode.No;

        this.color.set(Color4.WHITE);

        this.cull = Cull.NONE;
    }

    @Override
    public final RenderState clone() {
        // The color is copied into the new instance's own Color4, so the two states do not share
        // it.
        RenderState o = new RenderState();

        o.depthTest = this.depthTest;
        o.depthWrite = this.depthWrite;
        o.blending = this.blending;
        o.color.set(this.color);
        o.cull = this.cull;

        return o;
    }

    static {
        RENDERSTATE_DEPTH_NOTEST = new RenderState();
        RENDERSTATE_DEPTH_NOTEST.depthTest = false;

        RENDERSTATE_DEPTH_NOWRITE = new RenderState();
        RENDERSTATE_DEPTH_NOWRITE.depthWrite = false;

        RENDERSTATE_DEPTH_NOTEST_NOWRITE = new RenderState();
        RENDERSTATE_DEPTH_NOTEST_NOWRITE.depthTest = false;
        RENDERSTATE_DEPTH_NOTEST_NOWRITE.depthWrite = false;
    }

    public enum Cull {
        NONE, FRONT, BACK, BOTH;

        private static final Cull[] cachedValues = values();

        public static final Cull of(boolean front, boolean back) {
            // Front is bit 0 and back is bit 1: (false, false) gives index 0 NONE, (true, false) 1
            // FRONT, (false, true) 2 BACK, and both give 3 BOTH; this depends on the order of the
            // constants.
            return cachedValues[(front ? 1 : 0) | (back ? 2 : 0)];
        }
    }
}
