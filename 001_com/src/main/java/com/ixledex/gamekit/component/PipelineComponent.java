/*
 * Base for components that draw a frame through a Pipeline that the subclass loads. init registers
 * named callbacks on a DelegatePipelineRenderable (UI drawing, viewport setup, scene drawing, and
 * the scene and screen camera matrices), then loads and validates the pipeline. The first render
 * call stores the PipelineDelegate and runs the GL init hook. Each render then enables or disables
 * the clear stage from the sandbox, prepares framebuffers for the viewport and runs
 * pipeline.render between the frame start and frame end hooks. destroy resets the flag, so the
 * next render stores the delegate and runs GL init again.
 */
package com.ixledex.gamekit.component;

import com.ixledex.camera.View;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.IGameSandbox;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.io.Stream;
import com.ixledex.light.ILightModel;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.pipeline.Stage;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.serialize.PipelineIO;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;

import java.io.IOException;

public abstract class PipelineComponent implements IComponent, IDestroyable {
    /**
     * Keys under which init registers callbacks with the renderable, plus the stage name that
     * render looks up.
     */
    public static final String STAGE_CLEAR = "clear";

    public static final String GEOMETRY_SCENE = "scene";

    public static final String GEOMETRYEXT_SETVIEWPORT = "setViewport";
    public static final String GEOMETRYEXT_UI = "ui";

    public static final String VIEWABLE_SCREEN = "screen";
    /**
     * Has the same string as GEOMETRY_SCENE, but one is a renderable key and the other a viewable
     * key.
     */
    public static final String VIEWABLE_SCENE = "scene";


    @SerializableField(value = "Clear color", desc = "Clearing color")
    public final Color4 clearColor = new Color4(0.0f, 0.0f, 0.0f, 0.0f);

    private final String name;

    private GameObject gameObject;
    private Pipeline pipeline;

    /**
     * False until the first render, and false again after destroy.
     */
    private boolean initialized;


    /**
     * Null until the first render; the scene callback reads it at draw time, which is only reached
     * through render after it is set.
     */
    protected PipelineDelegate pipelineDelegate;

    protected PipelineComponent(String name) {
        this.name = name;
    }


    public abstract ILightModel getLightModel();

    @Override
    public final void init(GameObject gameObject) {
        this.gameObject = gameObject;

        GameScreen gameScreen = gameObject.getGameScreen();
        AssetManager assets = gameScreen.getAssets();

        DelegatePipelineRenderable renderable = new DelegatePipelineRenderable();
        // The UI step draws nothing when the screen has no UI component.
        renderable.addRenderable(GEOMETRYEXT_UI, (DelegatePipelineRenderable.GeometryExtRenderable) (api, view) -> {
            UiComponent uiComponent = gameScreen.getUiComponent();
            if (uiComponent == null) {
                return;
            }
            uiComponent.render(api, view);
        });
        renderable.addRenderable(GEOMETRYEXT_SETVIEWPORT, (DelegatePipelineRenderable.GeometryExtRenderable) (api, view) -> {
            IGL gl = api.getGL();
            view.getView().setViewport(gl);
        });
        // The delegate receives this component's name as its pipeline argument.
        renderable.addRenderable(GEOMETRY_SCENE, (DelegatePipelineRenderable.GeometryRenderable) (renderer, view) -> this.pipelineDelegate.renderScene(renderer, this.name));
        // The scene viewable copies the camera's perspective and modelview matrices; the screen
        // viewable uses identity for both, so coordinates pass through untransformed.
        renderable.addViewable(VIEWABLE_SCENE, (view, projection, modelview) -> {
            View sceneView = gameScreen.getCameraView();
            projection.set(sceneView.projection.getPerspectiveMatrix());
            modelview.set(sceneView.modelview.getMatrix());
        });
        renderable.addViewable(VIEWABLE_SCREEN, (view, projection, modelview) -> {
            projection.setIdentity();
            modelview.setIdentity();
        });

        // Loading happens after every callback is registered, because the subclass receives the
        // populated renderable.
        Pipeline pipeline = loadPipeline(assets, renderable);
        validatePipeline(pipeline);
        this.pipeline = pipeline;
    }

    public final void render(IGLApi api, SceneView view, PipelineDelegate pipelineDelegate) {
        IGL gl = api.getGL();

        // Only the first render after construction or destroy takes this branch.
        if (!this.initialized) {
            this.initialized = true;
            this.pipelineDelegate = pipelineDelegate;
            this.init(api);
        }

        Stage clearStage = pipeline.getStage(STAGE_CLEAR);
        if (clearStage != null) {
            IGameSandbox sandbox = this.gameObject.getGameScreen().getGame().getSandbox();
            // With no sandbox the buffers are always cleared; otherwise the sandbox's setting
            // decides.
            boolean clearBuffers = sandbox == null || sandbox.isClearBuffers();
            clearStage.setEnabled(clearBuffers);

        }
        // Framebuffers are prepared on every frame with the current viewport.
        this.pipeline.initFramebuffers(gl, view.getViewport());
        this.onFrameStart(api);
        this.pipeline.render(api, view);
        this.onFrameEnd(api);
    }

    /**
     * Runs once, on the first render after construction or destroy, with the delegate already
     * stored.
     */
    public void init(IGLApi api) {

    }

    /**
     * Called before the pipeline renders a frame.
     */
    public void onFrameStart(IGLApi api) {

    }

    public void onFrameEnd(IGLApi api) {

    }

    /**
     * Resets the initialization state, so the next render initializes again.
     */
    @Override
    public void destroy(IGLApi api) {
        this.initialized = false;
    }

    @Override
    public final void start() {

    }
    @Override
    public void onActivate() {

    }
    @Override
    public void onDeactivate() {

    }
    @Override
    public void onDestroy() {

    }

    public interface PipelineDelegate {
        void renderScene(Renderer renderer, String pipeline);
        Array<IBoundable> getSceneBoundable();
        Lights<?> getSceneLights();
    }

    protected abstract Pipeline loadPipeline(AssetManager assets, DelegatePipelineRenderable delegateRenderable);

    /**
     * Reads a pipeline description from the stream and initializes it with the assets; an
     * IOException is rethrown unchecked, so a failed read surfaces from init.
     */
    protected static Pipeline parse(AssetManager assets, Stream stream) {
        Pipeline pipeline;
        try {
            pipeline = PipelineIO.read(stream).get();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

        pipeline.init(assets);

        return pipeline;
    }

    protected static void validatePipeline(Pipeline pipeline) {
    }

    @Override
    public GameObject getGameObject() {
        return this.gameObject;
    }

    public Pipeline getPipeline() {
        return this.pipeline;
    }
}
