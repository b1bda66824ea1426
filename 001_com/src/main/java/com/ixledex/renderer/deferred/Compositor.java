package com.ixledex.renderer.deferred;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shader.Shader;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;

import java.io.IOException;

/** (GLSL shaders) Deferred shading processing stage.<br/>
 * The compositor uses quad model mapped over the whole screen surface to perform
 * the shading operations.
 * @see #render(Renderer)
 */
public class Compositor implements IDestroyable {

	// ========================= Fields ========================= //

	/** Full screen quad */
	private final Batch batch;
	/**
	 * Never null. The constructor rejects null.
	 */
	protected final Shader shader;
	protected final SamplerState samplerState;
	
	// ========================= Methods ========================= //

	/** Create a compositor from shader fragment source.
	 * @param fragmentSource Stream of the fragment shader source
	 * @throws IOException Loading error of the stream
	 */
	public Compositor(final Stream fragmentSource) throws IOException {
		this(Stream.streamToString(fragmentSource));
	}

	/** Creates a shader from fragment source.
	 * @param fragmentCode
	 */
	public Compositor(final String fragmentCode) {
		// createShader returns null when the vertex source cannot be read. That case ends in
		// IllegalArgumentException from the constructor below.
		this(createShader(fragmentCode));
	}

	/** Create a compositor from GLSL shader program.<br/>
	 * 
	 * @param shader Compositor implementation
	 * @throws IllegalArgumentException if <i>shader</i> is null
	 */
	public Compositor(final Shader shader) {
		// The full-screen quad below starts at (-1, -1) with edges of length 2, so it spans -1 to
		// 1 on x and y.
		if(shader == null) throw new IllegalArgumentException();
		
		// hold shader reference
		this.shader = shader;
		
		// create render batch
		this.batch = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, true, false, new IShapeRepresentation[]{new Quad(
		new Vec3(2.0f, 0.0f, 0.0f), new Vec3(0.0f, 2.0f, 0.0f), Vec2.ZERO).at(new Vec3(-1.0f, -1.0f, 0.0f))});
		
		samplerState = new SamplerState();
	}
	
	/** Create compositor shader resources.
	 * @param fragmentSource fragment shader source code.
	 * @return the shader, or null if the vertex shader source could not be read
	 */
	private final static Shader createShader(final String fragmentSource) {
		// GLSL 130 and newer get a #version header plus keyword remaps. Older versions use the
		// source unchanged.
		final boolean gl31 = (IxleDex.get().getGlslVersion() >= 130); 
		final String vs;
		try {
			vs = (gl31 ? 
			("#version 130\n#define attribute in\n#define varying out\n#line 0\n") : "") +	"#line 0\n" +
			Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/screenQuad.vsh"));
		}
		catch(final IOException e) {
			Log.printStack(e);
			return null;
		}
		
		final String fs = (gl31 ? 
		("#version 130\n#define varying in\n#define texture2D texture\n#define gl_FragColor " + "fragColor\n" + "out vec4 fragColor;\n#line 0\n")
		: "") + "#line 0\n" + fragmentSource;
					
		// The sources are only stored here. Nothing reaches the GPU until init.
		return new Shader(null, vs, fs);
	}
	
	/** @return True if shader is successfully loaded. */
	public boolean isInitialized() {
		return shader.isLoaded();
	}
	
	/** Init compositor on GPU.<br/>
	 * @see Shader#load(IGLApi)
	 */
	public void init(final IGLApi api) {
		// Sources are cleared only after a successful load, so a failed init can be called again.
		if(!shader.isLoaded()) {
			shader.load(api);
			if(shader.isLoaded()) {
				// free source-code memory
				shader.setVertexCode(null);
				shader.setFragmentCode(null);
			}
		}
	}	
	
	/** Render to the output destination of the compositor.<br/>
	 * Binds all samplers of the compositor while rendering.
	 */
	public final void render(final Renderer renderer) {
		// init must have loaded the shader first.
		if(!isInitialized()) throw new IllegalStateException();
		
		//params for compositing
		bindSamplers(samplerState);
		renderer.getSamplerState().bindSamplers(samplerState);
		
		// Render the full screen quad
		renderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST_NOWRITE);
		renderer.render(batch, null, shader, 1);
		// reset render state
		renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
		// unbind samplers
		renderer.getSamplerState().unbindSamplers(samplerState);
		unbindSamplers(samplerState);
	}
	
	/**
	 * Hooks for subclasses to add their samplers. By default they do nothing.
	 */
	protected void bindSamplers(final SamplerState samplerState) {}
	
	protected void unbindSamplers(final SamplerState samplerState) {}	

	@Override
	public void destroy(final IGLApi api) {
		// unload shader from gpu
		shader.unload(api);
		// free cpu memory
		batch.free();
		batch.destroy(api);
	}
}
