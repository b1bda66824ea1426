/*
 * Adds the light of each active positional light into the current target by drawing a quad with
 * additive blending and depth testing off, using a shader that samples texture unit 0 and the
 * inverse projection matrix. The constructor builds the shader source and picks one of two paths:
 * with hardware instancing, every light becomes one 64-byte record in a vertex buffer that
 * bindAttributes exposes as per-instance attributes, and one draw covers all lights. Without it,
 * each light's values go into uniforms and the quad is drawn once per light. LightParams gathers
 * each light's sixteen floats. render needs a loaded shader, and destroy releases the quad batch,
 * the shader and the light buffer.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.IxleDex;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.camera.View;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.light.ILight;
import com.ixledex.light.ILightModel;
import com.ixledex.light.LightProperty;
import com.ixledex.light.Lights;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderState;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.texture.TextureID;
import com.ixledex.visibility.IVolume;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/** (GLSL Shaders) Accumulates the light of positional lights for every pixel.<br/>
 * Uses hardware instancing when it is supported, otherwise renders
 * every light separately.
 */
public final class AccumPass implements IDestroyable, Batch.IBatchAttributes {

	// ============================ Fields ============================ //

	private final Shader shader;
	private ShaderUniform<Vec4> lightPosUniform;
	private ShaderUniform<Vec4> lightSpotUniform;
	private ShaderUniform<Vec4> lightColorUniform;
	private ShaderUniform<Vec4> windowUniform;
	private ShaderUniform<Mat4x4> projInvUniform;
	private int lightPosLocation;
	private int lightSpotLocation;
	private int lightColorLocation;
	private int windowLocation;
	/** Whether or not this class is using hardware instancing */
	private boolean instanced;
	private final Batch quadBatch;
	private final RenderState renderState;
	private final Vec4 tmpVec4 = new Vec4();
	private final Mat4x4 tmpMat4 = new Mat4x4();
	private int lightBuffer;
	private int bufferCapacity;
	private int stride;
	private final LightParams lightParams;

	// ============================ Methods ============================ //

	/** @param api 
	 */
	public AccumPass(final IGLApi api) {
		final IGL gl = api.getGL();

		// create quad shape
		quadBatch = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, true, false,
		new IShapeRepresentation[]{new Quad(Vec3.AXIS_X, Vec3.AXIS_Y, Vec2.ZERO)});
		
		lightParams = new LightParams();

		// generate shader source-code
		final boolean gl31 = (IxleDex.get().getGlslVersion() >= 130);
		// One flag sets both the INSTANCED shader define and whether light data later travels as
		// uniforms or as per-instance attributes, so the two always agree.
		final boolean instancing = (instanced = gl.isSupported(GLApiExt.instancing));
		String shader0 = "#define SPOT\n";
		String sourceCode = shader0 +
		// plus instanced factors
		(instancing ? ("#define INSTANCED\n") : "");
		
		// add decompressing routines to the source code
		if((sourceCode+=ShaderGenerator.N_DECOMPRESS_DEFINE).length() > 0)
			sourceCode += "#line 0\n";
		Shader shader = null;
		
		try {
			// On GLSL 1.30 and newer, a version header and defines that map attribute and varying
			// to in and out go in front, so the same shader file works on both GLSL levels.
			final String vs = (gl31 ? 
			("#version 130\n#define attribute in\n#define varying out\n#line 0\n") : "") + sourceCode + 
			Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/lightFactors.vsh")); 
			// The fragment header also maps texture2D and gl_FragColor onto their GLSL 1.30 forms
			// and declares the output variable they now point to.
			final String fs = (gl31 ? 
			("#version 130\n#define varying in\n#define texture2D texture\n#define gl_FragColor fragColor\n" + 
			"out vec4 fragColor;\n#line 0\n") : "") + sourceCode + 
			Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/lightFactors.fsh"));
			// If either file cannot be read, shader stays null and isInitialized reports false.
			shader = new Shader("", vs, fs);
		}
		catch(final IOException e) { Log.printStack(e); }
		
		// fetch shader uniforms 
		if(shader != null) {
			final ShaderState shaderState = shader.getState();
			// The normal/position texture is read from sampler unit 0, so the caller must bind it
			// there before render.
			ShaderUniform<Int> samplerState = new ShaderUniform<>("normalPosTex", ShaderType.sampler2D);
			samplerState.setValue(new Int(0));
			
			projInvUniform = new ShaderUniform<>("projInv", ShaderType.mat4);
			shaderState.addUniform(samplerState);
			shaderState.addUniform(projInvUniform);
			
			// The light values become uniforms only on the non-instanced path; with instancing the
			// same names are vertex attributes, looked up after linking.
			if (!instancing) {
				lightPosUniform = new ShaderUniform<>("lightPos", ShaderType.vec4);
				lightSpotUniform = new ShaderUniform<>("lightSpot", ShaderType.vec4);
				lightColorUniform = new ShaderUniform<>("lightColor", ShaderType.vec4);
				windowUniform = new ShaderUniform<>("window", ShaderType.vec4);
				shaderState.addUniform(lightPosUniform);
				shaderState.addUniform(lightSpotUniform);
				shaderState.addUniform(lightColorUniform);
				shaderState.addUniform(windowUniform);
			}
			
			// A failed load also nulls the shader, which makes render throw instead of drawing
			// with a broken program.
			if(shader.load(api)) {
				// free source-code memory
				shader.setVertexCode(null);
				shader.setFragmentCode(null);
				//store additional info for rendering
				if(instancing) {
					// store instanced light attributes
					final int program = shader.getProgram();
					// These attribute locations feed bindAttributes, which the batch calls because
					// this object is registered as its user attributes.
					lightPosLocation = gl.glGetAttribLocation(program, "lightPos");
					lightSpotLocation = gl.glGetAttribLocation(program, "lightSpot");
					lightColorLocation = gl.glGetAttribLocation(program, "lightColor");
					windowLocation = gl.glGetAttribLocation(program, "window");
					quadBatch.setUserAttributes(this);
				}
			}
			else shader = null;
		}
		this.shader = shader;

		// initialize default render state
		renderState = new RenderState();
		// Additive blending with no depth test sums every light's contribution at each pixel,
		// whatever the scene depth.
		renderState.depthTest = false;
		renderState.depthWrite = false;
		renderState.blending = TextureID.AlphaMode.Additive;
	}

	/** @return True if all resources are successfully initialized. */
	public final boolean isInitialized() {
		return (shader != null);
	}

	/** Renders light distribution over whole screen surface.
	 * @param view camera 
	 * @param light configurator
	 */
	public final void render(final View view, final Renderer renderer, final Lights<?> light) {
		// Fails fast when construction left no usable shader.
		if(shader == null) throw new IllegalStateException();
		PerspectiveProjection proj = view.projection.getPerspective();
		//pass in params to the accumulate shader
		tmpMat4.inverse(proj.getMatrix());
		// The inverse projection is recomputed from the view on every call, so a changed
		// projection takes effect at once.
		projInvUniform.setValue(tmpMat4);
		final IGL gl = renderer.getCurrentContext().getGL();
		
		// activate lighting accumulate render state
		renderer.setRenderState(renderState);
		
		if(instanced) {
			// execute instanced render call
			final int instanceCount = uploadLights(gl, light);
			// When no light is active, instanceCount is 0 and the draw covers zero instances.
			renderer.render(quadBatch, null, shader, instanceCount);
		}
		else {
			// render light params separately
			for(int i = 0, count = light.getNumLights(); i < count; i += 1) {
				final ILight i0;
				// setLightProperties returns false for non-positional lights or when any property
				// is missing, so such lights are skipped without drawing.
				if((i0 = light.getLight(i)).isLightActive() && lightParams.setLightProperties(i0, true)) {
					// The offsets 0, 4, 8 and 12 follow the LightParams layout: position plus
					// attenuation, color plus shininess, screen projection, spot direction plus
					// cosine cutoff.
					lightPosUniform.setValue(readVec4(tmpVec4, lightParams.values, 0));
					lightColorUniform.setValue(readVec4(tmpVec4, lightParams.values, 4));
					windowUniform.setValue(readVec4(tmpVec4, lightParams.values, 8));
					lightSpotUniform.setValue(readVec4(tmpVec4, lightParams.values, 12));
					renderer.render(quadBatch, null, shader, 1);
				}
			}
		}
		
		// reset default render state
		renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
	}
	
	/**
	 * Returns the number of 64-byte light records uploaded, which render uses as the instance
	 * count.
	 */
	private final int uploadLights(final IGL gl, final Lights<?> light) {
		
		final int numLights = light.getNumLights();
		int activeLigthts = 0;
		// find number of active scene lights
		for(int i = 0; i < numLights; i += 1) {
			final ILight light0;
			if((light0 = light.getLight(i)).isLightActive() &&
			(light0.getLightType().isPositional() && light0.getProperty(lightParams, LightProperty.screenProj))) {
				activeLigthts++;
			}
		}
		if(activeLigthts == 0) return 0;
		
		// Each light takes 16 floats of 4 bytes, which is 64 bytes, hence the shift by 6; for
		// example 3 lights give 192 bytes.
		final int lightDataLen = (numLights << 6);
		int activeLightDataLen = (activeLigthts << 6);
		
		// load light data into byte buffer
		BufferPool.push();
		ByteBuffer byteBuffer;
		// The pooled buffer lives only between push and pop, so every use of it must come before
		// the pop.
		FloatBuffer buffer = (byteBuffer = BufferPool.useByteBuffer(activeLightDataLen)).asFloatBuffer();
		{
			// A light counted above can still fail setLightProperties here, so fewer records than
			// counted may be written.
			for(ILight i: light) {
				final ILight i0;
				if((i0 = i).isLightActive() && (lightParams.setLightProperties(i0, true))) {
					buffer.put(lightParams.values);
				}
			}
		}
		// Float position times 4 gives bytes; if 3 lights were counted but 2 written, this gives
		// 128 bytes and activeLigthts becomes 2, and the limit is cut so that only written data is
		// uploaded.
		final int loadedLightDataLen = (buffer.position() << 2);
		if(byteBuffer.limit() != loadedLightDataLen) {
			// 64 bytes of data per light
			activeLigthts = ((loadedLightDataLen) >> 6);
			activeLightDataLen = (activeLigthts << 6);
			byteBuffer.limit(loadedLightDataLen);
		}
		
		// upload byte buffer to instance vbo - light attributes buffer
		if(activeLigthts > 0) {
			// The buffer is created once on first use and reused each frame.
			if(lightBuffer == 0) lightBuffer = gl.glGenBuffer();
			gl.glBindBuffer(34962 /*GL_ARRAY_BUFFER*/, lightBuffer);
			
			// four vec4 attributes of 16 bytes per light
			stride = 64;
			
			// detect buffer resize
			if(bufferCapacity < activeLightDataLen) {
				// Storage grows only when too small, and then to room for every light, active or
				// not, so later frames with more active lights avoid reallocation.
				gl.glBufferData(34962 /*GL_ARRAY_BUFFER*/, lightDataLen /*size*/, null, 35048 /*GL_DYNAMIC_DRAW*/);
				bufferCapacity = lightDataLen;
			} 
			// Writes from offset 0 up to the buffer's limit, so stale records beyond it are never
			// drawn because the instance count stops before them.
			gl.glBufferSubData(34962 /*GL_ARRAY_BUFFER*/, 0, byteBuffer);
			gl.glBindBuffer(34962 /*GL_ARRAY_BUFFER*/, 0);
			
		}
		
		BufferPool.pop();
		
		return activeLigthts;
	}

	/**
	 * Four vec4 attributes at byte offsets 0, 16, 32 and 48 within the 64-byte stride, each with
	 * divisor 1 so they advance once per instance; their order must match the LightParams layout.
	 */
	@Override
	public final void bindAttributes(final IGL gl, final HwVao vao) {
		// setup instanced component
		vao.bindBuffer(gl, 34962 /*GL_ARRAY_BUFFER*/, lightBuffer);
		// float lightPos[4];
		vao.enableVertexAttribArray(gl, lightPosLocation, 4, 5126 /*GL_FLOAT*/, false, stride, 0L, 1);
		// float lightColor[4];
		vao.enableVertexAttribArray(gl, lightColorLocation, 4, 5126 /*GL_FLOAT*/, false, stride, 16L, 1);
		// float window[4];
		vao.enableVertexAttribArray(gl, windowLocation, 4, 5126 /*GL_FLOAT*/, false, stride, 32L, 1);
		// float spotDir[4];
		vao.enableVertexAttribArray(gl, lightSpotLocation, 4, 5126 /*GL_FLOAT*/, false, stride, 48L, 1);
	}

	@Override
	public final void destroy(final IGLApi api) {
		quadBatch.free();
		quadBatch.destroy(api);
		// unload shader from GPU
		if (shader != null)
			shader.unload(api);

		// free instancing resources
		IGL gl = api.getGL();
		// Resetting the handle and capacity means a later upload would create and size a fresh
		// buffer.
		if (lightBuffer != 0) {
			gl.glDeleteBuffer(lightBuffer);
			lightBuffer = 0;
		}
		bufferCapacity = 0;
	}

	// ====================== static and nested utilities ======================= //
	
	private static Vec4 readVec4(Vec4 vec, float[] values, int i) {
		// Copies four consecutive floats starting at index i into the reusable vector and returns
		// it, so callers must use the result before the next call.
		vec.set(values[i], values[i + 1], values[i + 2], values[i + 3]);
		return vec;
	}

	/** Collects the parameters of a positional light into a float array. */
	static final class LightParams implements ILightModel {
		
		/**
		 * Layout: 0-2 position, 3 linear attenuation, 4-6 color, 7 shininess, 8-11 screen
		 * projection, 12-14 spot direction, 15 cosine of spot cutoff.
		 */
		final float[] values = new float[16];
		
		public LightParams() {}
		
		/** @param light
		 * @param positional
		 * @return */
		@Override
		public final boolean setLightProperties(final ILight light, final boolean positional) {
			// Returns before any property is requested, so values keeps its previous contents for
			// non-positional lights.
			if(!light.getLightType().isPositional()) return false;
			// The non-short-circuit &= requests every property even after one fails, so the array
			// is filled as far as the light allows.
			boolean valid = true;
			valid &= light.getProperty(this, LightProperty.positionOrDirectionMv);
			valid &= light.getProperty(this, LightProperty.linearAttenuation);
			valid &= light.getProperty(this, LightProperty.color);
			valid &= light.getProperty(this, LightProperty.shininess);
			valid &= light.getProperty(this, LightProperty.screenProj);
			valid &= light.getProperty(this, LightProperty.spotDirectionMv);
			valid &= light.getProperty(this, LightProperty.spotCutoff);
			return valid;
		}

		/** @param property
		 * @param x
		 * @param y
		 * @param z
		 * @param w
		 * @return */
		@Override
		public final boolean setLightProperty(final LightProperty property, final float x, final float y, final float z,
		final float w) {
			// Called back by light.getProperty and stores each property at its fixed slot in
			// values.
			switch(property) {
			case positionOrDirectionMv: putValues(0, x, y, z); break;
			case linearAttenuation: values[3] = x; break;
			case color: putValues(4, x, y, z); break;
			case shininess: values[7] = x; break;
			case screenProj: {
				values[8] = x;
				values[9] = y;
				values[10] = z;
				values[11] = w;
				break;
			}
			case spotDirectionMv: putValues(12, x, y, z); break;
			case spotCutoff: {
				// The cutoff is stored as the cosine of an angle given in degrees; for example 60
				// degrees gives 0.5.
				values[15] = MathFunc.cos(MathFunc.toRadians(x));
				break;
			}
			// Any property outside the layout throws.
			default: throw new IllegalStateException();
			}
			return true;
		}

		@Override
		public final int getMaxNumLights() throws UnsupportedOperationException {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public final float getLightIntensityAt(ILight light, IVolume<?> boundingVolume)
				throws UnsupportedOperationException {
			throw new UnsupportedOperationException();
		}
		
		private void putValues(int i, float x, float y, float z) {
			values[i  ] = x;
			values[i+1] = y;
			values[i+2] = z;
		}
	}
}
