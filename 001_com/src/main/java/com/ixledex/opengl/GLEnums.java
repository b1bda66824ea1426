/*
 * Pairs readable names for texture formats, data types, pixel formats and framebuffer attachments
 * with the integer values OpenGL calls expect. Each constant keeps its value in a final field set
 * by its enum constructor, and getGLEnum returns that value unchanged.
 */
package com.ixledex.opengl;

public final class GLEnums {
	/**
	 * The private constructor means the class serves only as a namespace for the nested enums.
	 */
	private GLEnums () {
	}

	/** internal texture formats */
	public static enum InternalFormat {

		R8(0x8229), R16f(0x822D), R32f(0x822E), RG8(0x822B), RG16f(0x822F), RG32f(0x8230),

		RGB4(0x804F), RGB8(0x8051), RGB16f(0x881B), RGB32f(0x8815),

		RGBA4(0x8056), RGBA8(0x8058), RGB5A1(0x8057), RGBA16f(0x881A), RGBA32f(0x8814),

		L4(0x803F), L8(0x8040), L16f(0x881E), L32f(0x8818),

		A4(0x803B), A8(0x803C), A16f(0x881C), A32f(0x8816),

		LA4(0x8043), LA8(0x8045), LA16f(0x881F), LA32f(0x8819),

		D16(0x81A5), D24(0x81A6), D32(0x81A7);

		private final int glEnum;

		private InternalFormat (final int glEnum) {
			this.glEnum = glEnum;
		}

		/**
		 * Callers should pass this value to OpenGL, not ordinal(), which is only the declaration
		 * position.
		 */
		public final int getGLEnum () {
			return glEnum;
		}

	}

	/** data types */
	public static enum DataType {

		Byte(0x1400), UByte(0x1401), UShort(0x1403), UInt(0x1405), Float(0x1406);

		private final int glEnum;

		private DataType (final int glEnum) {
			this.glEnum = glEnum;
		}

		public final int getGLEnum () {
			return glEnum;
		}

	}

	/** pixel formats */
	public static enum Format {

		Red(0x1903), RG(0x8227), RGB(0x1907), RGBA(0x1908), Alpha(0x1906), Luminance(0x1909), LuminanceAlpha(0x190A), Depth(0x1902);

		private final int glEnum;

		private Format (final int glEnum) {
			this.glEnum = glEnum;
		}

		public final int getGLEnum () {
			return glEnum;
		}

	}

	/** frame buffer attachment points */
	public static enum Attachment {

		/**
		 * The colour attachment values are consecutive, so ColorN equals Color0's value plus N;
		 * for example, Color3 is 0x8CE0 plus 3.
		 */
		Depth(0x8D00), Stencil(0x8D20), Color0(0x8CE0), Color1(0x8CE1), Color2(0x8CE2), Color3(0x8CE3), Color4(0x8CE4), Color5(0x8CE5),
		Color6(0x8CE6), Color7(0x8CE7);

		private final int glEnum;

		private Attachment (final int glEnum) {
			this.glEnum = glEnum;
		}

		public final int getGLEnum () {
			return glEnum;
		}

	}
	
}
