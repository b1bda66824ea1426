/*
 * Draws wireframe markers for lights. For each light that is active and that the LightModel
 * accepts, it draws nested cone shells for a spot light, sphere shells for a positional light, or
 * one line-and-cone marker for a directional light. Shell sizes come from the attenuation function
 * evaluated at each size factor. Each public render call sets this class's RenderState, draws,
 * then restores RENDERSTATE_DEFAULT. Batches come from a LightRenderData: persistent data keeps
 * each batch until destroy, while the built-in default data builds a fresh batch for every light
 * and frees it after drawing.
 */
package com.ixledex.renderer;

import com.ixledex.light.ILight;
import com.ixledex.math.Color3;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.LightModel;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Cone;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.geometry.Sphere;

public final class LightRenderer {

    /**
     * State installed on the renderer while lights are drawn; its color is rewritten before every
     * shape, so after a call it holds the color of the last shape drawn.
     */
    private final RenderState renderState;

    /**
     * Filled for each light by setLightProperties; the shape helpers read position, direction,
     * colors, attenuation and spot values from here rather than from the light.
     */
    private final LightModel lightModel;

    /**
     * Scratch objects reused by every draw to avoid allocation; because they are instance fields,
     * nested or concurrent rendering on one LightRenderer would overwrite each other's values.
     */
    private final Vec4 positionTmp;
    private final Vec3 vec3Tmp, scaleTmp, directionTmp;
    private final Color3 colorTmp;
    private final Transform transformTmp;
    private final Quat rotationTmp;

    /**
     * Caller-supplied batch holder; while it is null, default_renderData is used.
     */
    private LightRenderData renderData;

    /**
     * Non-persistent, so each getter builds a new volatile batch and release frees it after the
     * light is drawn.
     */
    private final LightRenderData default_renderData;

    /**
     * Attenuation levels, one shell per factor; the distance at each level sets the shell radius,
     * and for spot lights the factor also dims the shell color.
     */
    private float[] sizeFactors;

    /**
     * Radius used when the attenuation distance is infinite, and the uniform scale of the
     * directional marker.
     */
    private float sizeAtInfinite;

    public LightRenderer() {
        renderState = new RenderState();

        lightModel = new LightModel();

        positionTmp = new Vec4();
        vec3Tmp = new Vec3();
        scaleTmp = new Vec3();
        directionTmp = new Vec3();
        colorTmp = new Color3();
        transformTmp = new Transform();
        rotationTmp = new Quat();

        default_renderData = new LightRenderData();
        default_renderData.persistent = false;

        sizeFactors = new float[]{0.1f, 0.5f, 0.9f};

        sizeAtInfinite = 1f;
    }

    /**
     * The state is switched once for the whole iteration rather than once per light; null or
     * inactive entries are skipped inside renderLight.
     */
    public <L extends ILight> void render(Renderer renderer, Iterable<L> iter) {
        renderer.setRenderState(renderState);
        for (ILight l : iter)
            renderLight(renderer, l);
        renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
    }

    public void render(Renderer renderer, ILight light) {
        renderer.setRenderState(renderState);
        renderLight(renderer, light);
        renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
    }

    private void renderLight(Renderer renderer, ILight light) {

        // A skipped light still leaves the state switch done by the caller in place until render
        // restores the default.
        if (light == null || !light.isLightActive()) return;

        // Nothing is drawn when setLightProperties returns false.
        if (lightModel.setLightProperties(light, false)) {
            final LightRenderData renderData =
                    this.renderData != null ? this.renderData : default_renderData;
            // Any other light type draws nothing.
            switch (light.getLightType()) {
                case Spot:
                    renderSpot(renderData, renderer, lightModel);
                    break;
                case Positional:
                    renderPoint(renderData, renderer, lightModel);
                    break;
                case Directional:
                    renderDirectional(renderData, renderer, lightModel);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one cone per size factor, scaled to radius along its axis and radius*tan(cutoff)
     * across; for example, radius 10 with a 45° cutoff gives a width of 10.
     */
    private void renderSpot(LightRenderData renderData, Renderer renderer, LightModel model) {

        Vec4 position = positionTmp.set(model.positionOrDirection);
        Color3 color = colorTmp.set(model.diffuse);

        Batch batch = renderData.getConeBatch();

        float lastRadius = -1;
        float lastCutoff = -1;
        for (float size : sizeFactors) {
            final float radius = computeRadius(model, size);
            final float cutoff = computeSpotCutoff(model, size);

            // The loop stops at the first factor that repeats the previous radius and cutoff, and
            // later factors are not tried; with an infinite attenuation distance and a zero
            // exponent, every factor gives sizeAtInfinite and spotCutoff, so only one cone is
            // drawn.
            if (radius == lastRadius && cutoff == lastCutoff) break;
            lastRadius = radius;
            lastCutoff = cutoff;

            final float rad = MathFunc.toRadians(cutoff);
            final float width = radius * MathFunc.tan(rad);

            Transform t = transformTmp;
            t.setIdentity();
            t.setPosition(vec3Tmp.set(position));
            t.setRotation(rotationTmp.setVectorRotation(Vec3.AXIS_Y, directionTmp.set(model.spotDirection)));
            t.setScale(vec3Tmp.set(width, radius, width));
            // The diffuse color is scaled by the size factor itself, so the 0.1 shell is drawn
            // darker than the 0.9 shell.
            renderState.color.set(color.r * size, color.g * size, color.b * size, 1f);
            LightRenderData.draw(renderer, batch, t);
        }

        // One batch serves all shells, so it is released only after the loop; for persistent data
        // release does nothing.
        renderData.release(batch);
    }

    /**
     * Draws one uniformly scaled sphere per size factor, colored by the attenuation at that
     * sphere's radius instead of by the factor.
     */
    private void renderPoint(LightRenderData renderData, Renderer renderer, LightModel model) {

        Vec4 position = positionTmp.set(model.positionOrDirection);
        Color3 color = colorTmp.set(model.diffuse);

        Batch batch = renderData.getSphereBatch();

        float lastRadius = -1;
        for (float size : sizeFactors) {
            final float radius = computeRadius(model, size);
            // The attenuation is computed before the duplicate check, so it is also computed for
            // the iteration that breaks.
            final float att = model.attenuationFunction.getAttenuationAt(radius, model.attenuation);

            // Only the radius decides repetition; once a factor repeats the previous radius, the
            // loop ends.
            if (radius == lastRadius) break;
            lastRadius = radius;

            Transform t = transformTmp;
            t.setIdentity();
            t.setPosition(vec3Tmp.set(position));
            t.setScale(vec3Tmp.set(radius, radius, radius));
            renderState.color.set(color.r * att, color.g * att, color.b * att, 1f);
            LightRenderData.draw(renderer, batch, t);
        }

        renderData.release(batch);
    }

    /**
     * Draws a single marker whatever the size factors are; no position is set, so the marker keeps
     * the identity transform's position.
     */
    private void renderDirectional(LightRenderData renderData, Renderer renderer, LightModel model) {

        Vec3 direction = vec3Tmp.set(model.positionOrDirection);
        // positionOrDirection is treated as a direction here and normalized before the rotation is
        // built from it.
        direction.normalize();

        float radius = sizeAtInfinite;
        Color3 color = colorTmp.set(model.diffuse);

        Transform t = transformTmp;
        t.setIdentity();
        t.setScale(scaleTmp.set(radius, radius, radius));
        // The line batch runs between AXIS_Y and the origin, and the rotation is built from -Y and
        // the light direction.
        t.setRotation(rotationTmp.setVectorRotation(scaleTmp.set(0f, -1f, 0f), direction));
        // Unlike the shells, the directional marker uses the full diffuse color.
        renderState.color.set(color, 1f);

        Batch batch = renderData.getLineBatch();
        LightRenderData.draw(renderer, batch, t);
        renderData.release(batch);
    }

    /**
     * Gets the distance at which the attenuation reaches size and replaces an infinite distance
     * with sizeAtInfinite, so every shell has a finite scale.
     */
    private float computeRadius(LightModel model, float size) {
        final float radius = model.attenuationFunction.getDistanceAtAttenuation(size, model.attenuation);
        return Float.isInfinite(radius) ? sizeAtInfinite : radius;
    }

    /**
     * Returns degrees: model.spotCutoff unchanged when the exponent is zero, otherwise never more
     * than model.spotCutoff.
     */
    private static float computeSpotCutoff(LightModel model, float size) {
        // model.spotCutoff is the limit
        float cutoff = model.spotCutoff;

        // if exponent is available, calculate more optimal cutoff
        if (model.spotExponent != 0f) {
            // e^(ln(size)/exponent) equals size^(1/exponent), the cosine at which cos^exponent
            // falls to size. Example: size 0.5 and exponent 2 give cos ≈ 0.707, acos 45° and a
            // cutoff of 45° before the clamp. A zero exponent is skipped because it would divide
            // by zero.
            final float cos = MathFunc.pow(2.7182817f, MathFunc.log(size) / model.spotExponent);
            // acos yields radians; the result is converted to degrees to compare with spotCutoff,
            // and renderSpot converts it back with toRadians.
            cutoff = MathFunc.toDegrees(MathFunc.acos(cos));
            cutoff = MathFunc.min(model.spotCutoff, cutoff);
        }

        return cutoff;
    }

    /**
     * Passing null returns to the default non-persistent data; the change applies from the next
     * light drawn.
     */
    public void setRenderData(LightRenderData renderData) {
        this.renderData = renderData;
    }

    public float getSizeAtInfinite() {
        return sizeAtInfinite;
    }

    /**
     * Affects both infinite shell radii and the size of the directional marker.
     */
    public void setSizeAtInfinite(float sizeAtInfinite) {
        this.sizeAtInfinite = sizeAtInfinite;
    }

    /**
     * Holds one batch per marker shape; instances from the public constructor are persistent and
     * build each batch once on first use, keeping it until destroy.
     */
    public static class LightRenderData implements IDestroyable {
        private boolean persistent;

        private Batch coneBatch;
        private Batch sphereBatch;
        private Batch lineBatch;

        public LightRenderData() {
            this.persistent = true;
        }

        static void draw(Renderer renderer, Batch batch, Transform transform) {
            renderer.render(batch, transform, false, false, null, 1);
        }

        /**
         * Frees only non-persistent batches; persistent batches stay cached for the next light.
         */
        final void release(Batch batch) {
            if (!this.persistent)
                batch.free();
        }

        /**
         * For non-persistent data, every call builds a new batch and overwrites the field, so each
         * returned batch must be released by the caller.
         */
        final Batch getConeBatch() {
            if (!this.persistent || this.coneBatch == null)
                this.coneBatch = createConeBatch(getCreateType());
            return this.coneBatch;
        }

        final Batch getSphereBatch() {
            if (!this.persistent || this.sphereBatch == null)
                this.sphereBatch = createSphereBatch(getCreateType());
            return this.sphereBatch;
        }

        final Batch getLineBatch() {
            if (!this.persistent || this.lineBatch == null)
                this.lineBatch = createLineBatch(getCreateType());
            return this.lineBatch;
        }

        /**
         * Persistent data gets PERSISTENT batches and non-persistent data gets VOLATILE ones.
         */
        private Batch.CreateType getCreateType() {
            return this.persistent ? Batch.CreateType.PERSISTENT : Batch.CreateType.VOLATILE;
        }

        @Override
        public void destroy(IGLApi api) {
            // Non-persistent data owns nothing between draws because release already freed each
            // batch.
            if (!this.persistent)
                return;

            // Each batch is destroyed and then cleared, so a second destroy does nothing and the
            // next getter builds a new batch.
            if (this.coneBatch != null) {
                this.coneBatch.destroy(api);
                this.coneBatch = null;
            }

            if (this.sphereBatch != null) {
                this.sphereBatch.destroy(api);
                this.sphereBatch = null;
            }

            if (this.lineBatch != null) {
                this.lineBatch.destroy(api);
                this.lineBatch = null;
            }
        }

        private static Batch createConeBatch(Batch.CreateType type) {
            // A wired cone that renderSpot scales per shell.
            IShapeRepresentation cone = new Cone(1f, 0f, 1f, null, 10, false).wired();
            return ShapeRenderer.toBatch(type, false, false, new IShapeRepresentation[]{cone});
        }

        private static Batch createSphereBatch(Batch.CreateType type) {
            // A wired sphere that renderPoint scales uniformly per shell.
            IShapeRepresentation sphere = new Sphere(1f, 6, 6, false, false).wired();
            return ShapeRenderer.toBatch(type, false, false, new IShapeRepresentation[]{sphere});
        }

        private static Batch createLineBatch(Batch.CreateType type) {
            // Packs a line between AXIS_Y and the origin and a small wired cone placed at (0, 1,
            // 0) into one batch.
            IShapeRepresentation v = Lines.line(Vec3.AXIS_Y, Vec3.ZERO);
            IShapeRepresentation s = ((Cone) new Cone(0.25f, 0.25f, 0f, null, 4, false).wired()).at(0f, 1f, 0f);
            return ShapeRenderer.toBatch(type, false, false, new IShapeRepresentation[]{v, s});
        }
    }

}
