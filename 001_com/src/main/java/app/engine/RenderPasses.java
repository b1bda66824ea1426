/*
 * Sequences draws of mainRenderer through the shared Renderer's passes: each draw is preceded by
 * setPass, and alpha changes are bracketed by pushAlpha and popAlpha. render picks opaque,
 * transparent and wireframe draws from the pass argument and flags, renderPlain draws everything
 * at once, and renderPolygonOffset redraws as offset lines.
 */
package app.engine;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGL;
import com.ixledex.renderer.IRenderer;
import com.ixledex.renderer.Renderer;

public final class RenderPasses<R> {
    public final Renderer renderer;
    public final IRenderer<R> mainRenderer;
    public final IRenderer<R> secondaryRenderer;
    public final IRenderer<R> tertiaryRenderer;
    public final Mat4x4 matrix;
    public final Transform transform;

    public RenderPasses(Renderer renderer,
                 IRenderer<R> mainRenderer,
                 IRenderer<R> secondaryRenderer,
                 IRenderer<R> tertiaryRenderer) {
        new Vec3();
        this.matrix = new Mat4x4();
        this.transform = new Transform();
        this.renderer = renderer;
        this.mainRenderer = mainRenderer;
        this.secondaryRenderer = secondaryRenderer;
        this.tertiaryRenderer = tertiaryRenderer;
    }

    /**
     * Renders the opaque and/or transparent pass, then the wireframe overlay
     * when both flag bits 0x01 and 0x10 are set.
     */
    public final void render(R target, int flags, Renderer.Pass pass) {
        if (pass==Renderer.Pass.All || pass==Renderer.Pass.Opaque)
        {
            this.renderer.setPass(Renderer.Pass.Opaque);
            this.mainRenderer.render(target);
        }
        // Under Pass.All the transparent draw is skipped when there are no transparent batches,
        // while an explicit Transparent pass always draws; the alpha pushed here is popped right
        // after, so later draws see the previous alpha.
        if ((pass==Renderer.Pass.All && this.renderer.transparentBatchCount > 0)||pass==Renderer.Pass.Transparent)
        {
            this.renderer.setPass(Renderer.Pass.Transparent);

            this.renderer.pushAlpha(-1);
            this.mainRenderer.render(target);
            this.renderer.popAlpha();
        }

        // E.g. flags 0x13 masks to 0x11 and draws wireframe; flags 0x10 masks to 0x10 and does
        // not.
        if ((flags & 0x11) == 17)
        {
            this.renderPolygonOffset(target);
        }
    }

    /**
     * Renders opaque and transparent batches in one pass, without wireframe.
     */
    public final void renderPlain(R target) {
        this.renderer.setPass(Renderer.Pass.All);
        this.mainRenderer.render(target);
    }

    /**
     * Render lines with polygon offset to avoid z-fighting issues.
     */
    public final void renderPolygonOffset(R target) {
        final IGL gl = this.renderer.glState.gl;

        this.renderer.setPass(Renderer.Pass.All);

        this.renderer.glState.clearSurface();
        this.renderer.setMaterialName("noMaterial");
        // Polygon mode stays GL_LINE and the material stays noMaterial after return; only the
        // offset enable is undone at the end.
        this.renderer.glState.setPolygonMode(6913); // GL_LINE

        gl.glEnable(10754); // GL_POLYGON_OFFSET_LINE

        gl.glPolygonOffset(Renderer.POLYGON_OFFSET_SCALE, Renderer.POLYGON_OFFSET_UNITS);

        this.mainRenderer.render(target);

        gl.glDisable(10754);

    }

    /**
     * Renders all passes with the given alpha.
     */
    public final void renderWithAlpha(R target, int flags, float alpha) {

        this.renderer.setPass(Renderer.Pass.All);

        // Here bit 0x10 alone enables wireframe, and it is drawn before popAlpha so it uses the
        // same alpha.
        this.renderer.pushAlpha(alpha);
        this.mainRenderer.render(target);

        // Render wireframes
        if ((flags & 0x10) != 0) {
            this.renderPolygonOffset(target);
        }
        this.renderer.popAlpha();
    }
}
