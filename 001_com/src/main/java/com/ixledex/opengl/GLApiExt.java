/*
 * Detects which optional OpenGL features a context offers. findOpenGLVersion reads the version
 * string, and parseOpenGLVersion turns it into the version times ten. checkOpenGLSupport combines
 * that number with substring searches of the extension string to fill a boolean array indexed by
 * each constant's ordinal. getGlslVersion maps the same number to a shading-language version.
 * Core-profile mode drops the fixed-function features and demands version 3.0 or later.
 */
package com.ixledex.opengl;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;

/** optional OpenGL features, detected from the version and the extension string */
public enum GLApiExt {
	/**
	 * Ordinals index the array built by checkOpenGLSupport, so reordering or inserting constants
	 * shifts those slots. shader must also stay before shaderDerivative, which copies shader's
	 * already computed entry.
	 */
	fixedPipeline, blendEq,

	// textures
	textureCubeMap, textureClamp, textureClampToEdge, textureClampToBorder, textureNpod, textureHwMipmap, textureCompressedHwMipmap, textureLuminanceAlpha, textureFloat, texture3D, textureCompressed, textureCompressedS3tc,
	textureCompressed3dc, textureCompressedLatc, textureCompressedRgtc, textureCompressedEtc1, textureAlphaToCoverage, textureAnisotropic, textureLodBias, textureParamLodBias,

	multiTexturing,

	// plumbing
	va, vbo, vao, vboMap,

	// frame buffer objects
	fbo, fboMixed, targetMultisample,

	// uniform buffer object
	ubo,

	// multiple rendering targets
	mrt,

	instancing,

	// shaders
	shader, shaderDerivative, shaderCompute, tesselationShader,

	queryTimer;

	/** @param gl
	 *          context to query
	 * @return the version times ten, e.g. 21 for OpenGL 2.1; 11 if the version string can't be parsed */
	public static int findOpenGLVersion (final IGL gl) {
		final String version = gl.glGetString(7938); // GL_VERSION
		return parseOpenGLVersion(version);
	}

	public static int parseOpenGLVersion (final String version) {
		int versionInt = 11;
		try {
			// Only the first three characters are parsed, so "4.6.0 Build" becomes "4.6" and then
			// 46. A null or too short string makes substring throw; any Throwable here is caught
			// and logged, and the fallback 11 is returned.
			versionInt = (int)(10.0F * ParserUtils.parseFloat(version.substring(0, 3).trim()));
		} catch (final Throwable e) {
			Log.printStack(e);
		}
		return versionInt;
	}

	/** @param gl gl context
	 * @return if there is no shader supported, returns -1 */
	public static int getGlslVersion (final IGL gl) {
		final int glVersion = GLApiExt.findOpenGLVersion(gl);
		if (gl.isSupported(shader) == false) return -1;

		switch (glVersion) {
		case 20:
			return 110;
		case 21:
			return 120;
		case 30:
			return 130;
		case 31:
			return 140;
		case 32:
			return 150;
		default:
			// Versions 2.0 to 3.2 use the table above. From 3.3 on, the GLSL number is the version
			// times ten, so 33 gives 330 and 46 gives 460. Anything else, such as 11, 22 or the
			// parse fallback, gives 110.
			return (glVersion >= 33) ? glVersion * 10 : 110;
		}
	}

	public static boolean[] checkOpenGLSupport (final IGL gl, final boolean forceCoreProfile) {
		final int glVersion = findOpenGLVersion(gl);
		Log.printf("OpenGL version: %d\n", glVersion);
		// In core profile the version must be at least 30; otherwise no result is built and the
		// exception propagates to the caller.
		if (forceCoreProfile && (glVersion < 30)) throw new IllegalStateException();
		final String openGLExtensions = gl.glGetString(7939); // GL_EXTENSIONS

		final boolean[] result = new boolean[GLApiExt.values().length];
		for (final GLApiExt ext : GLApiExt.values()) {
			boolean supported;
			switch (ext) {
			case fixedPipeline:
				// In core profile this feature is reported unsupported without consulting the
				// extensions, as are textureClamp, textureLuminanceAlpha, va and textureLodBias.
				supported = !forceCoreProfile;
				break;
			case blendEq:
				supported = (glVersion >= 14) || openGLExtensions.contains("GL_EXT_blend_minmax");
				break;
			case shader:
				supported = openGLExtensions.contains("GL_ARB_shader_objects") &&
						openGLExtensions.contains("GL_ARB_shading_language_100") &&
						openGLExtensions.contains("GL_ARB_vertex_shader") &&
						openGLExtensions.contains("GL_ARB_fragment_shader");
				break;
			case shaderDerivative:
				// Valid only because shader has a lower ordinal, so its slot is already written
				// when this case runs.
				supported = result[shader.ordinal()];
				break;
			case shaderCompute:
				supported = openGLExtensions.contains("GL_ARB_compute_shader") &&
						openGLExtensions.contains("GL_ARB_shader_image_load_store") &&
						openGLExtensions.contains("GL_ARB_shader_storage_buffer_object");
				break;
			case tesselationShader:
				supported = openGLExtensions.contains("GL_ARB_tessellation_shader");
				break;
			case multiTexturing:
				supported = (glVersion >= 13);
				break;
			case textureAlphaToCoverage:
				supported = (glVersion >= 13);
				break;
			case textureAnisotropic:
				supported = openGLExtensions.contains("GL_EXT_texture_filter_anisotropic");
				break;
			case textureLodBias:
				// Needs a non-core profile and also either version 1.4 or the extension.
				supported = !forceCoreProfile && ((glVersion >= 14) || openGLExtensions.contains("GL_EXT_texture_lod_bias"));
				break;
			case textureParamLodBias:
				supported = glVersion >= 30;
				break;
			case textureClamp:
				supported = !forceCoreProfile;
				break;
			case textureClampToEdge:
				supported = glVersion >= 12;
				break;
			case textureClampToBorder:
				supported = glVersion >= 14;
				break;
			case textureLuminanceAlpha:
				supported = !forceCoreProfile;
				break;
			case textureFloat:
				supported = openGLExtensions.contains("GL_ARB_texture_float");
				break;
			case texture3D:
				supported = glVersion >= 12;
				break;
			case textureCompressed:
				supported = openGLExtensions.contains("GL_ARB_texture_compression");
				break;
			case textureCompressedS3tc:
				supported = openGLExtensions.contains("GL_EXT_texture_compression_s3tc");
				break;
			case textureCompressed3dc:
				supported = openGLExtensions.contains("GL_ATI_texture_compression_3dc");
				break;
			case textureCompressedLatc:
				supported = openGLExtensions.contains("GL_EXT_texture_compression_latc");
				break;
			case textureCompressedRgtc:
				supported = openGLExtensions.contains("GL_ARB_texture_compression_rgtc") || openGLExtensions.contains("GL_EXT_texture_compression_rgtc");
				break;
			case textureCompressedEtc1:
				supported = openGLExtensions.contains("GL_OES_compressed_ETC1_RGB8_texture");
				break;
			case textureCubeMap:
				supported = (glVersion >= 13);
				break;
			case textureHwMipmap:
			case textureCompressedHwMipmap:
			case fbo:
				// Both mipmap flags fall through to this case and share the framebuffer object
				// test.
				supported = openGLExtensions.contains("GL_ARB_framebuffer_object") || openGLExtensions.contains("GL_EXT_framebuffer_object");
				break;

			case fboMixed:
				supported = openGLExtensions.contains("GL_ARB_framebuffer_object") || openGLExtensions.contains("GL_EXTX_framebuffer_mixed_formats");
				break;

			case targetMultisample:
				// Needs the multisample texture extension, plus either framebuffer object or
				// framebuffer multisample support.
				supported = openGLExtensions.contains("GL_ARB_texture_multisample")
						&& (openGLExtensions.contains("GL_ARB_framebuffer_object") || openGLExtensions.contains("GL_EXT_framebuffer_multisample"));
				break;

			case ubo:
				supported = openGLExtensions.contains("GL_ARB_uniform_buffer_object");
				break;

			case mrt:
				supported = openGLExtensions.contains("GL_ARB_draw_buffers");
				break;

			case instancing:
				final boolean drawInstanced = openGLExtensions.contains("GL_ARB_draw_instanced");
				final boolean drawInstancedArray = openGLExtensions.contains("GL_ARB_instanced_arrays");
				supported = drawInstanced && drawInstancedArray;
				break;

			case textureNpod:
				supported = openGLExtensions.contains("GL_ARB_texture_non_power_of_two");
				break;

			case va:
				supported = !forceCoreProfile;
				break;

			case vbo:
			case vboMap:
				// vboMap falls through and shares the vertex buffer object test.
				supported = openGLExtensions.contains("GL_ARB_vertex_buffer_object");
				break;
			case vao:
				supported = openGLExtensions.contains("GL_ARB_vertex_array_object");
				break;
			case queryTimer:
				supported = openGLExtensions.contains("GL_ARB_timer_query");
				break;

			default:
				// Reached only when a constant has no case above, so adding a constant without one
				// makes every call throw.
				throw new RuntimeException();
			}
			// Each constant writes only its own slot, so every entry of the returned array is set
			// once.
			result[ext.ordinal()] = supported;
		}
		return result;
	}
}
