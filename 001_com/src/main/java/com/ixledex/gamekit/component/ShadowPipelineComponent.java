/*
 * Builds a deferred-shading pipeline with shadows from a JSON pipeline description, and plugs in a
 * shadow-map command and a full-screen compositor. loadPipeline must run before init, onFrameStart
 * and destroy, because it creates shadowMap and compositor, which those methods dereference. init
 * then adds a G-buffer framebuffer named "deferred" and shares its depth target with the parsed
 * "composition" framebuffer. Each frame, onFrameStart refreshes the shadow command from
 * shadowLight and the scene bounds. When the compositor executes, it reads the G-buffer and the
 * "shadow" color target and draws the lit result using the light and flags set through
 * setCompositingMode.
 */
package com.ixledex.gamekit.component;

import com.ixledex.IxleDex;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.light.ILightModel;
import com.ixledex.light.Light;
import com.ixledex.math.Color3;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec4;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.pipeline.ICommandPlugin;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.pipeline.PipelinePluginApi;
import com.ixledex.renderer.deferred.Compositor;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.GBuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.renderer.deferred.ShadowMap;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderState;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

import java.io.IOException;

public final class ShadowPipelineComponent extends PipelineComponent {

    private ShadowMap shadowMap;
    private ShadowCompositor compositor;
    private Light shadowLight;

    public ShadowPipelineComponent() {
        super("mrtWtDerivatives");
    }

    @Override
    public final ILightModel getLightModel() {
        // Returns null: lighting here comes from the light that setCompositingMode hands to
        // ShadowCompositor, not from an ILightModel.
        return null;
    }

    @Override
    protected final Pipeline loadPipeline(AssetManager assets, DelegatePipelineRenderable pipelineDelegate) {
        Stream pipelineStream = new Stream("/com/ixledex/gamekit/component/shadow.pipeline.json");

        // Both are created before parsing so that they exist when they are registered as command
        // plugins below.
        shadowMap = new ShadowMap();
        compositor = new ShadowCompositor();

        Pipeline pipeline = parse(assets, pipelineStream);
        pipeline.setRenderable(pipelineDelegate);
        // The pipeline runs the shadow map's command and the compositor as the plugins named
        // "shadow" and "compositing".
        pipeline.addCommandPlugin("shadow", shadowMap.getCommand());
        pipeline.addCommandPlugin("compositing", compositor);

        // Both debug stages start off; setDebugShowOverlay and setDebugShowFrustums switch them on
        // later.
        pipeline.getStage("showOverlay").setEnabled(false);
        pipeline.getStage("showFrustums").setEnabled(false);

        // the scene is rendered through the component's own delegate, not the parameter
        pipelineDelegate.addRenderable("NoMat", (DelegatePipelineRenderable.GeometryRenderable) (renderer, view) ->
                this.pipelineDelegate.renderScene(renderer, "noMaterial"));

        return pipeline;
    }

    @Override
    public final void init(IGLApi glApi) {
        IGL gl = glApi.getGL();

        compositor.init(glApi);

        GBuffer gBuffer = new GBuffer(true, true);
        Framebuffer deferred = gBuffer.create(gl);

        Pipeline pipeline = getPipeline();
        pipeline.addFramebuffer("deferred", deferred);
        // The "composition" framebuffer, which comes from the parsed pipeline, gets the G-buffer's
        // depth attachment, so composition uses the depth written in the geometry pass.
        pipeline.getFramebuffer("composition").addRenderTarget(
                deferred.getRenderTarget(GLEnums.Attachment.Depth), GLEnums.Attachment.Depth);
    }

    @Override
    public final void onFrameStart(IGLApi glApi) {
        // Runs at each frame start, so a new shadowLight or changed scene bounds take effect in
        // that frame; setShadowLight is the only setter of shadowLight.
        shadowMap.getCommand().update(shadowLight, pipelineDelegate.getSceneBoundable());
    }

    @Override
    public final void destroy(IGLApi glApi) {
        // Releases the pipeline's resources and then the compositor's own.
        getPipeline().destroy(glApi);
        compositor.destroy(glApi);
    }

    public final void getDebugShadowMode(boolean ortho, int shadowMapId) {
        // Only forwards both arguments to the shadow command's debug mode; nothing is returned.
        shadowMap.getCommand().setDebugMode(ortho, shadowMapId);
    }

    /**
     * Must be called before the compositing plugin executes, since execute dereferences
     * compositor.light. Each flag becomes an int uniform of 1 or 0. Shadow opacity is used only
     * when lighting or texturing is on; otherwise it is forced to 1. For example, textured=false,
     * lighting=false and shadowOpacity=0.3 give 1.0, while textured=true gives 0.3.
     */
    public final void setCompositingMode(Light light, boolean textured, boolean lighting, boolean shadowing,
                                         float shadowOpacity) {
        compositor.light = light;
        compositor.texturedUniform.setValue(compositor.intValue.set(textured ? 1 : 0));
        compositor.lightingUniform.setValue(compositor.intValue.set(lighting ? 1 : 0));
        compositor.shadowingUniform.setValue(compositor.intValue.set(shadowing ? 1 : 0));
        compositor.shadowOpacityUniform.setValue(compositor.percentValue.set(
                lighting || textured ? shadowOpacity : 1f));
    }

    public final void setOverlay(DelegatePipelineRenderable.GeometryRenderable overlay) {
        ((DelegatePipelineRenderable)getPipeline().getRenderable()).addRenderable("overlay", overlay);
    }

    public final void setDebugShowOverlay(boolean showOverlay) {
        getPipeline().getStage("showOverlay").setEnabled(showOverlay);
    }

    public final void setFrustums(DelegatePipelineRenderable.GeometryRenderable frustums) {
        ((DelegatePipelineRenderable)getPipeline().getRenderable()).addRenderable("frustums", frustums);
    }

    public final void setDebugShowFrustums(boolean showFrustums) {
        getPipeline().getStage("showFrustums").setEnabled(showFrustums);
    }

    public final ShadowMap getShadowMap() {
        return shadowMap;
    }

    public final void setShadowLight(Light light) {
        shadowLight = light;
    }

    /**
     * Full-screen pass that shades G-buffer pixels with one light and the shadow map. Its uniform
     * and value fields are package-private so that setCompositingMode can write them directly.
     * register and unregister do nothing.
     */
    static final class ShadowCompositor extends Compositor implements ICommandPlugin  {

        private final ShaderUniform<Mat4x4> invProjUniform;
        final ShaderUniform<Int> texturedUniform;
        final ShaderUniform<Int> lightingUniform;
        final ShaderUniform<Int> shadowingUniform;
        final ShaderUniform<Percent> shadowOpacityUniform;

        private final ShaderUniform<Vec4> lightPosOrDirUniform;
        private final ShaderUniform<Vec4> lightColorUniform;

        /**
         * Set by setCompositingMode and read on every execute.
         */
        Light light;

        private final Mat4x4 inverseProjection = new Mat4x4();
        final Int intValue = new Int();
        final Percent percentValue = new Percent();

        /**
         * Reused within execute, first for the light position or direction and then for the light
         * color.
         */
        private final Vec4 scratchVec = new Vec4();

        public ShadowCompositor() {
            super(createShader());

            // The string names are the GLSL uniform names looked up in the compositor shader.
            invProjUniform = new ShaderUniform<>("projInv", ShaderType.mat4);
            lightPosOrDirUniform = new ShaderUniform<>("lightPosOrDir", ShaderType.vec4);
            lightColorUniform = new ShaderUniform<>("lightColorShininess", ShaderType.vec4);
            texturedUniform = new ShaderUniform<>("textured", ShaderType.Int);
            lightingUniform = new ShaderUniform<>("lighting", ShaderType.Int);
            shadowingUniform = new ShaderUniform<>("shadowing", ShaderType.Int);
            shadowOpacityUniform = new ShaderUniform<>("shadowOpacity", ShaderType.Float);

            // The shader field is set by the Compositor constructor from createShader().
            ShaderState shaderState = shader.getState();
            shaderState.addUniform(invProjUniform);
            shaderState.addUniform(lightPosOrDirUniform);
            shaderState.addUniform(lightColorUniform);
            shaderState.addUniform(texturedUniform);
            shaderState.addUniform(lightingUniform);
            shaderState.addUniform(shadowingUniform);
            shaderState.addUniform(shadowOpacityUniform);
        }

        private static Shader createShader() {
            IxleDex bge = IxleDex.get();
            boolean useOpenGL3 = bge.getGlslVersion() >= 130;

            String vsh;
            String fsh;
            try {
                vsh = (useOpenGL3 ? "#version 130\n" +
                        "#define attribute in\n" +
                        "#define varying out\n" +
                        "#line 0\n" : "")
                        + "#line 0\n"
                        + Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/screenQuadWithView.vsh"));

                fsh = (useOpenGL3 ? "#version 130\n" +
                        "#define varying in\n" +
                        "#define texture2D texture\n" +
                        "#define gl_FragColor fragColor\n" +
                        "out vec4 fragColor;\n" +
                        "#line 0\n" : "")
                        + ShaderGenerator.N_DECOMPRESS_DEFINE
                        + "#line 0\n"
                        + Stream.streamToString(new Stream("/com/ixledex/gamekit/component/shadow-compositor.fsh"));
            } catch (IOException e) {
                // On a read failure the stack trace is logged and null is passed to the Compositor
                // constructor.
                Log.printStack(e);
                return null;
            }
            return new Shader("", vsh, fsh);
        }

        @Override
        public final void register(PipelinePluginApi api) {}

        @Override
        public final void unregister(PipelinePluginApi api) {}

        @Override
        public final void execute(PipelinePluginApi api) {
            Framebuffer deferred = api.getFramebuffer("deferred");
            RenderTarget shadowMap = api.getFramebuffer("shadow").getRenderTarget(GLEnums.Attachment.Color0);
            SceneView sceneView = api.getSceneView();

            RenderTarget diffuseSpec = GBuffer.getDiffuseSpec(deferred);
            RenderTarget normalPos = GBuffer.getNormalPos(deferred);

            // All three targets must be valid; otherwise the pass fails with
            // IllegalArgumentException.
            if (!diffuseSpec.isValid() || !normalPos.isValid() || !shadowMap.isValid()) throw new IllegalArgumentException();

            PerspectiveProjection perspective = sceneView.getProjection().getPerspective();

            Mat4x4 mView = sceneView.getModelview().getMatrix();

            Vec4 lightPosOrDir = scratchVec.set(light.getPositionOrDirection());
            // A directional light's direction is negated. For example, (0,-1,0) becomes (0,1,0).
            if (light.getLightType().isDirectional()) lightPosOrDir.multiply(lightPosOrDir, -1f);

            // The position or direction is multiplied in place by the modelview matrix before
            // upload.
            mView.multiply(lightPosOrDir, lightPosOrDir);
            lightPosOrDirUniform.setValue(lightPosOrDir);

            Color3 lightColor = light.getDiffuse();
            // Fixed shininess, packed into the w component next to the diffuse RGB.
            float shininess = 10f;
            lightColorUniform.setValue(scratchVec.set(lightColor.r, lightColor.g, lightColor.b, shininess));

            // The inverse of the current perspective matrix is uploaded as projInv each frame.
            inverseProjection.inverse(perspective.getMatrix());
            invProjUniform.setValue(inverseProjection);

            samplerState.bindSampler("shadowMapTex", shadowMap.getTexture());
            samplerState.bindSampler("normalPosTex", normalPos.getTexture());
            samplerState.bindSampler("diffuseSpecTex", diffuseSpec.getTexture());

            render(api.bindRenderer());
        }
    }
}
