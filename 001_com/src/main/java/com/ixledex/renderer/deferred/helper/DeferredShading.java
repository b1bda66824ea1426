/*
 * Sets up deferred shading: a g-buffer for the geometry pass and a separate framebuffer whose
 * single RGBA unsigned-byte color target receives per-pixel light factors. Calls run in order:
 * init sizes both framebuffers, start binds the g-buffer, sets the viewport to its size and clears
 * it, the caller draws geometry, then end unbinds. deferredLights then samples the g-buffer's
 * normal/position texture and runs the accumulation pass into the light target. It pushes identity
 * matrices before the pass and pops them afterwards.
 */
package com.ixledex.renderer.deferred.helper;

import com.ixledex.camera.View;
import com.ixledex.light.Lights;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.deferred.AccumPass;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.GBuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.texture.TextureID;

public final class DeferredShading implements IDestroyable
{
	/**
	 * Built through GBuffer.create, so deferredLights can pull its normal/position target with
	 * GBuffer.getNormalPos even though the field is typed as a plain Framebuffer.
	 */
	private final Framebuffer gBuffer;
	/**
	 * Only color attachment of lightFramebuffer; its width and height set the viewport of the
	 * light pass.
	 */
	private final RenderTarget lightFactors;
	private final Framebuffer lightFramebuffer;

	private final AccumPass accumPass;
	/**
	 * Holds the "normalPosTex" binding only for the length of deferredLights; it is merged into
	 * the renderer's sampler state and removed again afterwards.
	 */
	private final SamplerState samplerState;

	public DeferredShading(IGLApi api)
	{
		final IGL gl = api.getGL();

		// Initialize deferred shading
		gBuffer = new GBuffer().create(gl);

		// Render targets
		lightFactors = new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RGBA, GLEnums.DataType.UByte);

		// Framebuffer for light pass
		lightFramebuffer = new Framebuffer();
		lightFramebuffer.attach(gl, lightFactors, GLEnums.Attachment.Color0);

		accumPass = new AccumPass(api);
		samplerState = new SamplerState();
	}

	public final boolean init(IGL gl, int width, int height)
	{
		boolean res = true;
		// &= rather than && so the light framebuffer is still initialised when the g-buffer fails;
		// the result is true only if both succeed.
		res &= gBuffer.init(gl, width, height);
		res &= lightFramebuffer.init(gl, width, height);
		return res;
	}

	public final boolean isInitialized(IGL gl)
	{
		boolean res = true;
		res &= gBuffer.isValid(gl);
		res &= lightFramebuffer.isValid(gl);
		// Unlike init, this also requires the accumulation pass to be ready.
		res &= accumPass.isInitialized();
		return res;
	}

	public final void start(IGL gl)
	{
		final int width = gBuffer.getWidth();
		final int height = gBuffer.getHeight();

		gBuffer.start(gl);

		// Viewport comes from the g-buffer's own size, so geometry fills the whole target whatever
		// viewport the caller had set.
		gl.glViewport(0, 0, width, height);
		// color and depth buffer
		gl.glClear(16640);
	}

	public final void end(IGL gl)
	{
		gBuffer.end(gl);
	}

	public final void deferredLights(Renderer renderer, View view, Lights<?> lights)
	{
		final IGL gl = renderer.getCurrentContext().getGL();
		// Rejects a call before a successful init, when the light target has no valid storage.
		if (!lightFramebuffer.isValid(gl))
			throw new IllegalStateException();

		// Get current matrix stacks
		final GLc glc = gl.getGLc();
		final MatrixStack projection = glc.getProjection();
		final MatrixStack modelview = glc.getModelview();

		// Set identity
		projection.push().setIdentity();
		// Pushing before setting identity keeps the caller's matrices on the stack; the pops at
		// the end restore them.
		modelview.push().setIdentity();

		// Bind the g-buffer normal/position texture as sampler
		final TextureID texture = GBuffer.getNormalPos(gBuffer).getTexture();
		samplerState.bindSampler("normalPosTex", texture);
		renderer.getSamplerState().bindSamplers(samplerState);

		lightFramebuffer.start(gl);
		gl.glViewport(0, 0, lightFactors.getWidth(), lightFactors.getHeight());
		// color buffer only
		gl.glClear(16384);

		accumPass.render(view, renderer, lights);

		lightFramebuffer.end(gl);

		// Restore sampler
		renderer.getSamplerState().unbindSamplers(samplerState);
		samplerState.unbindSamplers();

		// Restore matrix
		projection.pop();
		modelview.pop();
	}

	@Override
	public final void destroy(IGLApi api)
	{
		accumPass.destroy(api);

		gBuffer.destroy(api);
		lightFramebuffer.destroy(api);
	}

	public final Framebuffer getGBuffer()
	{
		return gBuffer;
	}

	public final RenderTarget getLightFactors()
	{
		return lightFactors;
	}
}
