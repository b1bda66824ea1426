/*
 * Decides, for each draw, whether the renderer's current surface belongs in the current pass, and
 * sets up GL state for it. shouldRender and isVisible only read renderer state, except that
 * shouldRender counts batches it defers out of the opaque pass. applySurface writes lighting,
 * blending, alpha test, material colours and diffuse textures into renderer.glState, and takes one
 * of three paths: a SurfaceStandard, a Surface with an active shader, or a default material for a
 * missing or shaderless surface. resetState and restoreState are a pair: the first turns blending
 * on and depth writes off, the second reverses that. All state lives on the shared Renderer, so
 * its current surface, shader and pass must be set before these methods run.
 */
package app.engine;

import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.Surface;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.GeometryData;
import com.ixledex.opengl.GLc;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.shader.ShaderCaps;
import com.ixledex.texture.TextureID;

public final class SurfaceRenderer
{
    /**
     * Shared renderer whose glState, current surface, shader and pass every method reads, and
     * whose batch counters and texture parameters several methods write.
     */
    private final Renderer renderer;
    
    final boolean shouldRender()
    {
        // With colour output off, only the All and Opaque passes draw, whatever the surface's
        // alpha.
        if (!renderer.glState.colorEnabled)
        {
            if (renderer.currentPass != Renderer.Pass.All && renderer.currentPass != Renderer.Pass.Opaque)
            {
                return false;
            }
            return true;
        }
        boolean transparent = renderer.glState.alpha < 1;
        float surfaceAlpha = 1;
        ISurface currentSurface = renderer.currentSurface;
        boolean hasAlpha;

        // The non-standard branch takes surface alpha only from the global alpha, while the else
        // branch also handles a null surface, where hasAlpha reduces to the global transparency
        // flag.
        if (currentSurface != null && !renderer.surfaceIsStandard)
        {
            TextureID.AlphaMode alphaMode = ((Surface) currentSurface).getAlphaMode();
            hasAlpha = transparent || alphaMode.isBlend();
            if (transparent)
            {
                surfaceAlpha = renderer.glState.alpha;
            }
        }
        else
        {
            SurfaceStandard surface = (SurfaceStandard) currentSurface;
            boolean shaderHasOpacity = renderer.currentShader != null && renderer.currentShader.isActive(ShaderCaps.OpacityMap);
            hasAlpha = transparent || surface != null && (surface.hasAlpha() || surface.getMapAlphaMode(shaderHasOpacity) == TextureID.AlphaMode.AlphaBlend);
            if (transparent)
            {
                surfaceAlpha = renderer.glState.alpha;
            }
            else if (surface != null)
            {
                // For example, with global alpha 1 and transparency 0.25, surfaceAlpha is 0.75 and
                // the draw proceeds; transparency 1 gives 0 and the draw is skipped by the final
                // check.
                surfaceAlpha = 1 - surface.getTransparency();
            }
        }
        // Alpha surfaces are skipped in the opaque pass but counted, so the renderer knows how
        // many batches still need the transparent pass.
        if (renderer.currentPass == Renderer.Pass.Opaque && hasAlpha)
        {
            renderer.transparentBatchCount++;
            return false;
        }
        if (renderer.currentPass == Renderer.Pass.Transparent && !hasAlpha)
        {
            return false;
        }
        return surfaceAlpha > 0;
    }

    final boolean isVisible(GeometryData mesh)
    {
        IMaterial material = mesh.getMaterial();
        ISurface surface = material == null ? null : material.getSurface(renderer.currentOptions.getSurface());
        // The exact class is compared, so subclasses of SurfaceStandard are treated like any other
        // surface and always count as visible.
        SurfaceStandard standardSurface = surface != null && surface.getClass() == SurfaceStandard.class ? (SurfaceStandard) surface : null;
        // A missing material or surface counts as visible, and a standard surface is hidden only
        // when its transparency is 1 or more.
        return standardSurface == null || standardSurface.getTransparency() < 1;
    }

    final void applySurface()
    {
        if (!renderer.glState.colorEnabled)
        {
            return;
        }
        TextureID.AlphaMode alphaMode;
        ISurface currentSurface = renderer.currentSurface;
        if (currentSurface == null)
        {
            applyDefaultMaterial(null);
        }
        else if (renderer.surfaceIsStandard)
        {
            SurfaceStandard s = (SurfaceStandard) currentSurface;
            RenderState2 state = renderer.glState;
            boolean transparent = renderer.glState.alpha < 1;
            boolean hasShader = renderer.currentShader != null;
            MapList ml = s.getMapList();
            // The state flags mirror GL, so glEnable and the light model call are issued only on
            // the fixed pipeline and only when the flag is still off, which avoids redundant GL
            // calls.
            if (s.isReceiveLight())
            {
                if (state.fixedPipeline && !state.lighting)
                {
                    // GL_LIGHTING
                    state.gl.glEnable(2896);
                }
                state.lighting = true;
                if (s.isTwoSided())
                {
                    if (state.fixedPipeline && !state.lightingModel)
                    {
                        // GL_LIGHT_MODEL_TWO_SIDE
                        state.gl.glcLightModel(2898, 1.0F);
                    }
                    state.lightingModel = true;
                }
                else
                {
                    state.resetLightingModel();
                }
            }
            else
            {
                state.disableLighting();
            }
            boolean hasOpacity = hasShader && renderer.currentShader.isActive(ShaderCaps.OpacityMap);
            boolean hasAlpha = s.hasAlpha() || transparent;
            alphaMode = s.getMapAlphaMode(hasOpacity);
            // Blending is switched on here only outside the transparent pass, since that pass is
            // expected to have blending set up already; the colour alpha is set in both cases, for
            // example 1 - 0.4 = 0.6 for transparency 0.4 at global alpha 1.
            if (!state.blendEnabled && (hasAlpha || alphaMode == TextureID.AlphaMode.AlphaBlend))
            {
                if (renderer.currentPass != Renderer.Pass.Transparent)
                {
                    resetState();
                }
                float alpha = transparent ? renderer.glState.alpha : 1 - s.getTransparency();
                state.setColorRgba(1, 1, 1, alpha);
            }
            // The alpha test is used only on the fixed-function path, with no shader, and only
            // when the surface is not already blended.
            if (!hasShader && !hasAlpha && alphaMode == TextureID.AlphaMode.AlphaTest)
            {
                state.setAlphaTest(true);
            }
            else
            {
                state.setAlphaTest(false);
            }
            // Material colors are only re-uploaded when the surface or the effective alpha changed
            if (state.surface != s || transparent && state.alpha != state.materialAlpha)
            {
                state.materialAlpha = transparent ? state.alpha : 1 - s.getTransparency();
                GLc gl = state.gl.getGLc();
                gl.setMaterialAlpha(state.materialAlpha);
                gl.setMaterialDiffuse(s.diffuse.r, s.diffuse.g, s.diffuse.b);
                gl.setMaterialAmbient(s.ambient.r, s.ambient.g, s.ambient.b);
                gl.setMaterialSpecular(s.specular.r, s.specular.g, s.specular.b);
                gl.setMaterialShininess(s.getShininess());
                gl.setMaterialEmission(s.emission.r, s.emission.g, s.emission.b);
            }
            state.surface = s;
            // A false hasSurface marks the last surface as standard, so the shader branch below
            // knows to reset material, colour and lighting the next time it runs.
            state.hasSurface = false;
            renderer.alphaToCoverage = renderer.glState.lighting;
            applyDiffuseMap(ml);
        }
        else
        {
            Surface surface = (Surface) currentSurface;
            boolean hasShader = renderer.currentShader != null;
            RenderState2 state = renderer.glState;
            boolean transparent = renderer.glState.alpha < 1;
            if (hasShader)
            {
                alphaMode = surface.getAlphaMode();
                // The shader path reads the alpha mode straight from the surface, and texture
                // binding is left to the shader because applyDiffuseMap is not called.
                if (!renderer.glState.blendEnabled && alphaMode.isBlend() && renderer.currentPass != Renderer.Pass.Transparent)
                {
                    resetState();
                }
                renderer.glState.setAlphaTest(alphaMode == TextureID.AlphaMode.AlphaTest);
                renderer.glState.setAlphaMode(alphaMode);
                if (!state.hasSurface)
                {
                    state.setMaterial(transparent, true);
                    state.setAlphaColor();
                    state.disableLighting();
                    state.resetLightingModel();
                }
                state.surface = surface;
                state.hasSurface = true;
                // These renderer fields are the same ones applyDiffuseMap fills from a map's
                // tiling and offset; here they go back to identity values.
                renderer.alphaScale = 1;
                renderer.transparentAlpha = 1;
                renderer.offsetFactor = 0;
                renderer.offsetUnits = 0;
                renderer.depthOnly = true;
                renderer.alphaToCoverage = true;
            }
            else
            {
                // Without a shader, a non-standard surface falls back to the default material but
                // still passes on its map list, so its diffuse textures can be bound.
                applyDefaultMaterial(surface.getMapList());
            }
        }
    }

    private final void applyDefaultMaterial(MapList mapList)
    {
        RenderState2 state = renderer.glState;
        boolean alpha = renderer.glState.alpha < 1;
        RenderState currentRenderState = renderer.currentRenderState;
        // The render state's colour is used when one is set; otherwise the alpha colour is used
        // and the alpha test is turned off.
        if (currentRenderState != null)
        {
            state.setColor2(currentRenderState.color, alpha);
        }
        else
        {
            state.setAlphaColor();
            state.setAlphaTest(false);
        }
        state.disableLighting();
        state.resetLightingModel();
        state.setMaterial(alpha, false);
        renderer.alphaToCoverage = renderer.glState.lighting;
        // When called for a null surface, mapList is null, so texture unit 0 is unbound.
        applyDiffuseMap(mapList);
    }

    private final void applyDiffuseMap(MapList ml)
    {
        RenderState2 gs = renderer.glState;
        // A shader samples its own textures, so nothing is bound or unbound here.
        if (renderer.currentShader != null)
        {
            return;
        }
        // Textures are bound only when renderer.lightingEnabled is set; a map list with no active
        // Diffuse map leaves the current bindings and tile values unchanged.
        if (ml != null && renderer.lightingEnabled)
        {
            if (ml.hasActiveMap(Map.MapType.Diffuse))
            {
                renderer.depthOnly = true;
                // The secondary diffuse map goes to unit 1 and the primary to unit 0; the tile and
                // offset values of the primary map are copied into the renderer's fields as they
                // stand.
                if (ml.hasActiveMap(Map.MapType.Diffuse2))
                {
                    gs.bindTexture(ml.get(Map.MapType.Diffuse2).getTextureID(), 1);
                }
                Map map = ml.get(Map.MapType.Diffuse);
                gs.bindTexture(map.getTextureID(), 0);
                renderer.alphaScale = map.uTile;
                renderer.transparentAlpha = map.vTile;
                renderer.offsetFactor = map.uOffset;
                renderer.offsetUnits = map.vOffset;
            }
        }
        else
        {
            gs.unbindTexture(0);
        }
    }

    final void updateState()
    {
        if (!renderer.glState.colorEnabled)
        {
            return;
        }
    }

    /**
     * Prepares for blended drawing: blending on and depth writes off, so translucent geometry does
     * not hide what is drawn behind it.
     */
    public final void resetState()
    {
        RenderState2 gs = renderer.glState;
        gs.enableBlend();
        gs.setDepthWrite(false);
    }

    /**
     * Undoes resetState and also resets the current colour, which the blended path set to carry
     * the surface alpha.
     */
    public final void restoreState()
    {
        RenderState2 gs = renderer.glState;
        gs.disableBlend();
        gs.setDepthWrite(true);
        gs.resetColor();
    }

    public SurfaceRenderer(Renderer renderer)
    {
        this.renderer = renderer;
    }
}
