package com.ixledex.renderer.deferred;

import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.GLEnums.DataType;
import com.ixledex.opengl.GLEnums.Format;
import com.ixledex.opengl.GLEnums.InternalFormat;
import com.ixledex.opengl.IGL;

/**
 * Builds the geometry buffer of deferred shading, in the order the MRT surface shaders write it:
 * Color0 diffuse + specular mask, Color1 encoded normal (xy) + eye-space depth (z), Color2 the
 * screen derivatives of that depth (optional), plus a depth attachment.
 */
public final class GBuffer
{
	private final boolean depthTexture;
	private final boolean derivative;

	public GBuffer()
	{
		this(false, false);
	}

	/**
	 * @param depthTexture whether the depth can be sampled (a texture) or is a render buffer
	 * @param derivative whether the Color2 depth derivative target is added
	 */
	public GBuffer(boolean depthTexture, boolean derivative)
	{
		this.depthTexture = depthTexture;
		this.derivative = derivative;
	}

	/**
	 * @return a framebuffer with the targets attached; {@link Framebuffer#init} gives them a size
	 */
	public final Framebuffer create(IGL gl)
	{
		final Framebuffer fb = new Framebuffer();
		fb.attach(gl, new RenderTarget(RenderTarget.Type.Texture, Format.RGBA, DataType.UByte), Attachment.Color0);
		fb.attach(gl, new RenderTarget(RenderTarget.Type.Texture, Format.RGBA, DataType.Float, InternalFormat.RGBA16f), Attachment.Color1);
		if (derivative)
		{
			fb.attach(gl, new RenderTarget(RenderTarget.Type.Texture, Format.RG, DataType.Float, InternalFormat.RG16f), Attachment.Color2);
			fb.setMRTAttachments(new Attachment[] { Attachment.Color0, Attachment.Color1, Attachment.Color2 });
		}
		else
		{
			fb.setMRTAttachments(new Attachment[] { Attachment.Color0, Attachment.Color1 });
		}
		fb.attach(gl, new RenderTarget(depthTexture ? RenderTarget.Type.Texture : RenderTarget.Type.RenderBuffer,
				Format.Depth, DataType.UInt, InternalFormat.D24), Attachment.Depth);
		return fb;
	}

	public static RenderTarget getDiffuseSpec(Framebuffer gBuffer)
	{
		return gBuffer.getRenderTarget(Attachment.Color0);
	}

	public static RenderTarget getNormalPos(Framebuffer gBuffer)
	{
		return gBuffer.getRenderTarget(Attachment.Color1);
	}

	public static RenderTarget getDerivative(Framebuffer gBuffer)
	{
		return gBuffer.getRenderTarget(Attachment.Color2);
	}

	public static RenderTarget getDepth(Framebuffer gBuffer)
	{
		return gBuffer.getRenderTarget(Attachment.Depth);
	}
}
