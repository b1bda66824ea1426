/*
 * Holds the state for rendering into a target: the GL api, pipeline, scene view, samplers and a
 * full-screen quad batch. The current framebuffer and a lazily started Renderer are tracked so
 * that each can be ended exactly once. reset ends both and unbinds the samplers, and destroy frees
 * the quad batch.
 */
package app.engine;

import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.pipeline.IPipelineRenderable;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;

/**
 * Состояние рендеринга в цель: GL api, пайплайн, вид сцены, сэмплеры
 * и полноэкранный квад.
 */
public final class RenderTarget2 implements IDestroyable {
    
    public IGLApi api;
    
    public IPipelineRenderable renderable;
    
    public Pipeline pipeline;
    
    public SceneView sceneView;
    
    public final SamplerState samplers = new SamplerState();

    // квад на весь экран от (-1, -1) до (1, 1)
    public final Batch quadBatch = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, true, false, 
            new IShapeRepresentation[]{new Quad(
                    new Vec3(2f, 0f, 0f), new Vec3(0f, 2f, 0f), new Vec2(1f, 1f)).at(new Vec3(-1f, -1f, 0f))});
    
    /**
     * For batching primitive data.
     */
    private Renderer renderer;
    
    /**
     * Текущий привязанный фреймбуфер.
     */
    private Framebuffer framebuffer;
    
    public boolean active;
    
    public final void reset() {
        // api must already be set, because bindFramebuffer reads the GL object even when passed
        // null.
        bindFramebuffer(null);
        
        samplers.unbindSamplers();
        endRenderer();
        sceneView = null;
    }
    
    // создаёт и запускает рендерер при первом запросе
    public final Renderer getRenderer() {
        // The renderer is started with the current api on first use. endRenderer clears the field,
        // so the next call starts a fresh one.
        if (renderer == null) {
            renderer = Renderer.get();
            renderer.start(api);
        }
        return renderer;
    }
    
    public final void endRenderer() {
        if (renderer != null) {
            renderer.end();
            renderer = null;
        }
    }
    
    /**
     * Завершает текущий фреймбуфер и запускает переданный, если он есть.
     * 
     * @param value фреймбуфер или null
     */
    public final void bindFramebuffer(final Framebuffer value) {
        final IGL gl = api.getGL();
        
        // The previous framebuffer is ended before the new one starts, so only one is active at a
        // time, and passing null just ends the current one.
        if (framebuffer != null) {
            framebuffer.end(gl);
            framebuffer = null;
        }
        
        if (value != null) {
            value.start(gl);
            
            // viewport по размеру фреймбуфера
            gl.glViewport(0, 0, value.getWidth(), value.getHeight());
            
            framebuffer = value;
        }
    }
    
    @Override
    public final void destroy(final IGLApi api) {
        // Only the quad batch is freed here, using the api that is passed in.
        quadBatch.free();
        quadBatch.destroy(api);
    }
}
