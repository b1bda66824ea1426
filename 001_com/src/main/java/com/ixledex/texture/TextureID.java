package com.ixledex.texture;

import com.ixledex.opengl.IGL;

/**
 * A texture object on the GL side: id is the GL texture name, target its binding point. name is
 * the asset name it was loaded under. format is the GL internal format and sizeInBytes the
 * uploaded data size, both set after the upload.
 */
public class TextureID {

	/** How the color channels are used; No for textures without color (alpha only). */
	public enum RgbMode {
		No,
		Rgb,
		Grey,
		BlackWhite
	}

	/** How the alpha channel is used. */
	public enum AlphaMode {
		No,
		AlphaTest,
		AlphaBlend,
		Additive,
		AdditiveMax;

		public boolean isBlend() {
			return this == AlphaBlend || this == Additive || this == AdditiveMax;
		}
	}

	public int id;

	public int target;

	private String name;

	private int width, height, depth;

	private int format;

	private int sizeInBytes;

	private final RgbMode rgbMode;

	private final AlphaMode alphaMode;

	public TextureID(String name, int id, int target, int width, int height, int depth, RgbMode rgbMode, AlphaMode alphaMode) {
		this.name = name;
		this.id = id;
		this.target = target;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.rgbMode = rgbMode;
		this.alphaMode = alphaMode;
	}

	@Override
	public String toString() {
		return "TextureID(" + name + ", " + id + ", " + width + "x" + height + ")";
	}

	public void bind(IGL gl) {
		gl.glBindTexture(target, id);
	}

	public void unbind(IGL gl) {
		gl.glBindTexture(target, 0);
	}

	public void set(String name, int width, int height) {
		this.name = name;
		this.width = width;
		this.height = height;
	}

	public void setFormatAndSize(int format, int sizeInBytes) {
		this.format = format;
		this.sizeInBytes = sizeInBytes;
	}

	public String getName() {
		return name;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getFormat() {
		return format;
	}

	public RgbMode getRgbChannelMode() {
		return rgbMode;
	}

	public AlphaMode getAlphaChannelMode() {
		return alphaMode;
	}
}
