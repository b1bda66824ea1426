package com.ixledex.texture;

/**
 * Block-compressed texture: getRaw gives the compressed blocks, getColor decodes texels.
 */
public interface ITextureCompressed extends ITexture {
	/** Decodes one level of one sub-texture into a level of dst. */
	public void uncompress(ITexture dst, int dstTexture, int dstLevel, int srcTexture, int srcLevel);
	public Dds.DdsSwizzling getDdsSwizzling();
}
