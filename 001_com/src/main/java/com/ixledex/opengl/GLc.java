package com.ixledex.opengl;

import app.engine.LightPairState;

import com.ixledex.light.ILight;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.memory.BufferAllocator;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.helper.MatrixStack;

import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Caches the fixed-function state of an OpenGL context (matrices, color,
 * material and lights) so that unchanged state is not sent again.
 * <p>
 * Assumes nobody touches the context directly without telling this object first.
 */
public final class GLc
{
	public static boolean android = false;

	public static final int TYPE_CONTEXT_VAO=0;
	public static final int TYPE_TEX_ANISO_MAX=1;
	public static final int TYPE_TEX_SAMPLES_MAX=2;
	public static final int TYPE_BATCH_HW=3;
	public static final int TYPE_SHADER_UNIFORMCOLOR=4;
	/**
	 * The four lighting variants occupy types 5 to 8, one index per entry.
	 */
	public static final int[] TYPE_SHADER_UNIFORMCOLOR_LIGHTING={5, 6, 7, 8};
	public static final int TYPE_SHADER_VERTEXCOLOR=9; 
	public static final int TYPE_SHADER_DIFFUSE=10;
	public static final int TYPE_SHADER_DIFFUSE_VERTEXCOLOR=11;
	public static final int TYPE_SHADER_DIFFUSE_VERTEXCOLOR_ALPHATEST=12;
	public static final int TYPE_SHADER_DIFFUSE_ALPHATEST=13;
	public static final int TYPE_SHADER_DIFFUSE_CUBE=14;
	public static final int TYPE_SHADER_FONT=15;
	public static final int TYPE_MATERIAL_STANDARD=16;

	private final boolean sharedContext;

 // Scratch buffers for passing colors and matrices to GL.
	private final FloatBuffer float4Buffer;
	private final FloatBuffer float9Buffer;
	private final FloatBuffer float16Buffer;

	// Matrix stacks for normal math calls.
	private final MatrixStack projectionStack;
	private final MatrixStack modelviewStack;

	// RGBA color
	private final byte[] colorBytes; // RGBA in unsigned bytes.

	// light model settings
	private final float[] lightModelAmbient; // RGBA

	// material structure
	private final float[] materialAmbient;   // RGBA
	private final float[] materialDiffuse;   // RGBA
	private final float[] materialSpecular;  // RGBA
	private final float[] materialEmission;  // RGBA
	private float materialShininess;

	// Boolean dirty flags for color/material.
	private boolean colorDirty;
	private boolean ambientDirty;
	private boolean diffuseDirty;
	private boolean specularDirty;
	private boolean emissionDirty;
	private boolean shininessDirty;

	// per-context objects for types <= 0, never shared.
	private final Object[] globalObjects;

	// objects for types > 0, taken from the shared context if there is one.
	private final Object[] objectsByType;

    // last matrices loaded into the context, to skip redundant loads.
	private final Mat4x4 lastProjection;
	private final Mat4x4 lastModelview;

 // cached state of the 8 fixed-function light slots
	private final LightPairState[] lightStates;

//--------------------------------------------------------------------------------------------------

	// shared can be null; if given, its objectsByType table is shared.
	public GLc(GLc shared)
	{
		sharedContext=(shared!=null);

		// new float buffers
		float4Buffer=BufferAllocator.newFloatBuffer(4);
		float9Buffer=BufferAllocator.newFloatBuffer(9);
		float16Buffer=BufferAllocator.newFloatBuffer(16);

		// set up matrix stacks by default
		projectionStack=new MatrixStack();
		modelviewStack=new MatrixStack();

		// pre-push initial matrices.
		Mat4x4 m=Mat4x4.identity();
		projectionStack.push(m);
		modelviewStack.push(m);

		// default white sets color on all channels.
		colorBytes=new byte[4];
		// colorBytes starts all zero, so this call always differs and stores opaque white.
		setColor(1, 1, 1, 1);

		// light model settings
		lightModelAmbient=new float[] { -1, -1, -1, 1 };

		// material defaults
		materialAmbient=new float[] { 0.2f, 0.2f, 0.2f, 1 };
		materialDiffuse=new float[] { 0.8f, 0.8f, 0.8f, 1 };
		materialSpecular=new float[] { 0, 0, 0, 1 };
		materialEmission=new float[] { 0, 0, 0, 1 };
		materialShininess=0;

		// light slot states
		lightStates=new LightPairState[8];
		// Eight matches the minimum number of lights a fixed-function GL context provides.
		for (int i=0; i<8; i++)
		{ lightStates[i]=new LightPairState(); }

		// set up global state arrays
		globalObjects=new Object[1];
		// A shared context uses the very same array, not a copy, so setObjectByType on either
		// context is seen by both. Its 17 slots cover types 0 to 16, the highest constant being
		// TYPE_MATERIAL_STANDARD.
		objectsByType=(shared!=null) ? shared.objectsByType : new Object[16+1];

		// initialize cache matrices
		lastProjection=new Mat4x4();
		lastModelview=new Mat4x4();

		// default all states dirty on setup.
		setAllDirty(true);
	}

//--------------------------------------------------------------------------------------------------

	/**
	 * Context render thread only. Gets the projection matrix stack.
	 */
	public final MatrixStack getProjection()
	{ return projectionStack; }

	/**
	 * Context render thread only. Gets the modelview matrix stack.
	 */
	public final MatrixStack getModelview()
	{ return modelviewStack; }

	/**
	 * Context render thread only. Sets the current color, where alpha=1f is wholly
	 * opaque and alpha=0f is wholly transparent.
	 */
	public final void setColor(float r, float g, float b, float a)
	{ setColorBytes(Color4.floatToByte(r), Color4.floatToByte(g), Color4.floatToByte(b), Color4.floatToByte(a)); }

	/**
	 * Context render thread only. Sets the current color from a packed RGBA int.
	 */
	public final void setColor(int rgba)
	{ setColorBytes(Color4.intToByte(rgba, 0), Color4.intToByte(rgba, 1), Color4.intToByte(rgba, 2), Color4.intToByte(rgba, 3)); }

	/**
	 * Context render thread only. Sets the current color from a Color4 object.
	 */
	public final void setColor(Color4 color)
	{ setColor(color.r, color.g, color.b, color.a); }

	/**
	 * Context render thread only. Sets the current color bytes and marks the color
	 * dirty if it changed.
	 */
	private final void setColorBytes(byte r, byte g, byte b, byte a)
	{
		if
		(
			(colorBytes[0]!=r) ||
			(colorBytes[1]!=g) ||
			(colorBytes[2]!=b) ||
			(colorBytes[3]!=a)
		)
		{
			colorDirty=true;
			colorBytes[0]=r;
			colorBytes[1]=g;
			colorBytes[2]=b;
			colorBytes[3]=a;
		}
	}

	/**
	 * Returns the current color bytes in the form RGBA, and is not a copy. Do <b>not</b> modify unless you know what
	 * you're doing. Call getColor(Color4) instead if you need a copy.
	 */
	public final byte[] getColor()
	{ return colorBytes; }

	/**
	 * Copies the current color into the supplied Color4 and returns it.
	 */
	public final Color4 getColor(Color4 rval)
	{
		rval.set(colorBytes);
		return rval;
	}

	/**
	 * Context render thread only. Sets the material alpha component.
	 */
	public final void setMaterialAlpha(float a)
	{
		// Alpha lives in materialDiffuse[3], so changing it re-sends the whole diffuse color.
		if (materialDiffuse[3]!=a)
		{
			diffuseDirty=true;
			materialDiffuse[3] = a;
		}
	}

	/**
	 * Returns the material alpha component.
	 */
	public final float getMaterialAlpha()
	{ return materialDiffuse[3];  }

	/**
	 * Context render thread only. Sets the material "ambient" color.
	 */
	public final void setMaterialAmbient(float r, float g, float b)
	{
		if
		(
			(materialAmbient[0]!=r) ||
			(materialAmbient[1]!=g) ||
			(materialAmbient[2]!=b)
		)
		{
			ambientDirty=true;
			materialAmbient[0] = r;
			materialAmbient[1] = g;
			materialAmbient[2] = b;
		}
	}

	/**
	 * Returns the material "ambient" color.
	 */
	public final Vec3 getMaterialAmbient(Vec3 rval)
	{
		rval.set(materialAmbient[0],materialAmbient[1],materialAmbient[2]);
		return rval;
	}

	/**
	 * Context render thread only. Sets the material "diffuse" color.
	 */
	public final void setMaterialDiffuse(float r, float g, float b)
	{
		if
		(
			(materialDiffuse[0]!=r) ||
			(materialDiffuse[1]!=g) ||
			(materialDiffuse[2]!=b)
		)
		{
			diffuseDirty=true;
			materialDiffuse[0] = r;
			materialDiffuse[1] = g;
			materialDiffuse[2] = b;
		}
	}

	/**
	 * Returns the material "diffuse" color.
	 */
	public final Vec3 getMaterialDiffuse(Vec3 rval)
	{
		rval.set(materialDiffuse[0],materialDiffuse[1],materialDiffuse[2]);
		return rval;
	}

	/**
	 * Context render thread only. Sets the material "specular" color.
	 */
	public final void setMaterialSpecular(float r, float g, float b)
	{
		if
		(
			(materialSpecular[0]!=r) ||
			(materialSpecular[1]!=g) ||
			(materialSpecular[2]!=b)
		)
		{
			specularDirty=true;
			materialSpecular[0] = r;
			materialSpecular[1] = g;
			materialSpecular[2] = b;
		}
	}

	/**
	 * Returns the material "specular" color.
	 */
	public final Vec3 getMaterialSpecular(Vec3 rval)
	{
		rval.set(materialSpecular[0],materialSpecular[1],materialSpecular[2]);
		return rval;
	}

	/**
	 * Context render thread only. Sets the material "emission" color.
	 */
	public final void setMaterialEmission(float r, float g, float b)
	{
		if
		(
			(materialEmission[0]!=r) ||
			(materialEmission[1]!=g) ||
			(materialEmission[2]!=b)
		)
		{
			emissionDirty=true;
			materialEmission[0] = r;
			materialEmission[1] = g;
			materialEmission[2] = b;
		}
	}

	/**
	 * Returns the material "emission" color.
	 */
	public final Vec3 getMaterialEmission(Vec3 rval)
	{
		rval.set(materialEmission[0],materialEmission[1],materialEmission[2]);
		return rval;
	}

	/**
	 * Context render thread only. Sets the material "shininess" factor, clamped to [0,128].
	 */
	public final void setMaterialShininess(float shininess)
	{
		// GL accepts fixed-function shininess only in [0,128].
		shininess=MathFunc.clamp(shininess, 0, 128); // [0,128]
		// Using |= keeps an earlier change pending even when the value is set back before the
		// flush.
		shininessDirty |= (materialShininess!=shininess);
		materialShininess=shininess;
	}

	/**
	 * Returns the material "shininess" factor.
	 */
	public final float getMaterialShininess()
	{ return materialShininess; }

	/**
	 * Sends changed matrices, lights, color and material to the context.
	 * 
	 * @param lights can be null
	 */
	public final void flush(IGL gl, Lights<?> lights)
	{
		// Matrices and lights are pushed only on a fixed pipeline. Color and material below are
		// sent whenever they are dirty.
		if (gl.isSupported(GLApiExt.fixedPipeline))
		{
			// load projection matrix if it has changed
			final Mat4x4 projection=projectionStack.peek();
			// lastProjection holds a copy, so an in-place change to the stack top is still
			// detected.
			if (!lastProjection.equals(projection))
			{
				lastProjection.set(projection);
				gl.glcLoadProjection(wrapMat4(projection)); // <-- glLoadMatrix
			}

			// load modelview matrix if it has changed
			final Mat4x4 modelview=modelviewStack.peek();
			if (!lastModelview.equals(modelview))
			{
				lastModelview.set(modelview);
				gl.glcLoadModelview(wrapMat4(modelview)); // <-- glLoadMatrix
			}
			
		}

		int nextLightId=0;
		if (gl.isSupported(GLApiExt.fixedPipeline))
		{
			// only light state that changed is sent to the context.
			if (lights!=null)
			{
				// quick way to check ambient color.
				final float[] ambientGlobal=lights.getAmbientGlobal();
				if
				(
					(lightModelAmbient[0]!=ambientGlobal[0]) ||
					(lightModelAmbient[1]!=ambientGlobal[1]) ||
					(lightModelAmbient[2]!=ambientGlobal[2])
				)
				{
					// Only RGB is compared, so a change only in alpha is not sent. The copy length
					// comes from ambientGlobal, so that array must not be longer than 4.
					System.arraycopy(ambientGlobal, 0, lightModelAmbient, 0, ambientGlobal.length);
					gl.glcLightModel(GLC.LIGHT_MODEL_AMBIENT, wrapFloats(lightModelAmbient));
				}

				// check lights.
				for (int i=0; i<lights.getNumLights(); i++)
				{
					// At most 8 lights are used. Active lights beyond the eighth slot are ignored
					// for this flush.
					if (nextLightId>=8)
					{ break; }

					final LightPairState lightState=lightStates[nextLightId];
					final ILight l;

					// only active lights whose properties were taken by the slot use it.
					if ( ((l=lights.getLight(i)).isLightActive()) && (lightState.primaryLight.setLightProperties(l, true)) )
					{
						// nextLightId advances only when a slot actually takes a light, so used
						// slots stay contiguous from LIGHT0.
						final int lid=GLC.LIGHT0+nextLightId++;
						final GLc state=gl.getGLc();

						// enabledOverride has three states: TRUE, FALSE, and null for unknown
						// after unsyncLights. Testing != Boolean.TRUE also enables slots in the
						// null state. The reference comparison works because autoboxing true
						// yields Boolean.TRUE.
						if (lightState.enabledOverride!=Boolean.TRUE)
						{
							lightState.enabledOverride=true;
							gl.glEnable(lid); // glEnable(GL_LIGHTn)
						}

						// re-send the light only if it changed since it was last sent.
						if
						(
							(!lightState.enabled ) ||
							(!lightState.primaryLight.equals(lightState.secondaryLight))
						)
						{
							final Mat4x4 modelview=state.getModelview().peek();

							// GL multiplies a POSITION by the modelview that is current when
							// glLight is called. Sending inverse(modelview) times the position
							// cancels that, so the stored eye-space value equals
							// positionOrDirection. Because of this, a later modelview change alone
							// never forces a re-send.
							lightState.matrix.inverse(modelview);
							lightState.matrix.multiply(lightState.secondVector, lightState.firstVector.set(lightState.primaryLight.positionOrDirection));

							lightState.secondVector.get(lightState.firstValues);
							lightState.matrix.transform(lightState.secondVector, lightState.firstVector.set(lightState.primaryLight.spotDirection));

							lightState.secondVector.get(lightState.secondValues);


							// One 4-float buffer is reused for every vector below. Each glcLight
							// call has to consume it before the next wrap overwrites it.
							final FloatBuffer buffer=BufferPool.useFloatBuffer(4);
							gl.glcLight(lid, GLC.AMBIENT ,        BufferPool.wrap(buffer, lightState.primaryLight.ambient        )   );
							gl.glcLight(lid, GLC.DIFFUSE ,        BufferPool.wrap(buffer, lightState.primaryLight.diffuse        )   );
							gl.glcLight(lid, GLC.SPECULAR,        BufferPool.wrap(buffer, lightState.primaryLight.specular       )   );
							gl.glcLight(lid, GLC.POSITION,        BufferPool.wrap(buffer, lightState.firstValues               )   );
							gl.glcLight(lid, GLC.CONSTANT_ATTENUATION,  lightState.primaryLight.attenuation     [0]) ;
							gl.glcLight(lid, GLC.LINEAR_ATTENUATION  ,  lightState.primaryLight.attenuation     [1]) ;
							gl.glcLight(lid, GLC.QUADRATIC_ATTENUATION, lightState.primaryLight.attenuation     [2]) ;
							if (lightState.primaryLight.getLightType().isSpot())
							{
								gl.glcLight(lid, GLC.SPOT_CUTOFF     , lightState.primaryLight.spotCutoff                          );
								gl.glcLight(lid, GLC.SPOT_DIRECTION  , BufferPool.wrap(buffer, lightState.secondValues    )   );
								gl.glcLight(lid, GLC.SPOT_EXPONENT   , lightState.primaryLight.spotExponent                        ) ;
							}
							else
							{ gl.glcLight(lid, GLC.SPOT_CUTOFF     , 180f); } // required

							// copy newly used state to old.
							{
								// Copying into secondaryLight gives the next flush a baseline. The
								// equals check then re-sends the slot only when setLightProperties
								// changed something.
								final LightModel secondaryLight=lightState.secondaryLight;
								final LightModel primaryLight=lightState.primaryLight;
								System.arraycopy(primaryLight.   ambient,                       0, secondaryLight.   ambient,                     0, primaryLight.   ambient.length             );
								System.arraycopy(primaryLight.   diffuse,                       0, secondaryLight.   diffuse,                     0, primaryLight.   diffuse.length             );
								System.arraycopy(primaryLight.   specular,                      0, secondaryLight.   specular,                    0, primaryLight.   specular.length            );
								System.arraycopy(primaryLight.   positionOrDirection,           0, secondaryLight.   positionOrDirection,         0, primaryLight.   positionOrDirection.length  );
								System.arraycopy(primaryLight.   spotDirection,                 0, secondaryLight.   spotDirection,               0, primaryLight.   spotDirection.length        );
								System.arraycopy(primaryLight.   attenuation,                   0, secondaryLight.   attenuation,                 0, primaryLight.   attenuation.length          );
								secondaryLight.  spotCutoff        =primaryLight.spotCutoff        ;
								secondaryLight.  spotExponent      =primaryLight.spotExponent      ;
							}

							// mark the slot as sent.
							lightState.enabled=true;
						}
					}
				}
			}

			// Light slots which weren't associated with a light are
			// turned off so that stale state doesn't render.
			for (int i=nextLightId; i<8; i++)
			{
				LightPairState l;
				// != Boolean.FALSE also disables slots whose state is null. A slot is disabled
				// only once until something enables it or unsyncs it. When lights is null, all 8
				// slots are disabled.
				if ((l=lightStates[i]).enabledOverride!=Boolean.FALSE)
				{ // mark for disabling and we can just disable under the same loop
					l.enabledOverride=false;
					gl.glDisable(i+GLC.LIGHT0);
				}
			}
		}

		// send dirty color and material state.
		if (colorDirty)
		{ gl.glcColor(colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3]); }

		if (ambientDirty)
		{ gl.glcMaterial(GLC.FRONT_AND_BACK, GLC.AMBIENT, wrapFloats(materialAmbient)); }

		if (diffuseDirty)
		{ gl.glcMaterial(GLC.FRONT_AND_BACK, GLC.DIFFUSE, wrapFloats(materialDiffuse)); }

		if (specularDirty)
		{ gl.glcMaterial(GLC.FRONT_AND_BACK, GLC.SPECULAR, wrapFloats(materialSpecular)); }

		if (emissionDirty)
		{ gl.glcMaterial(GLC.FRONT_AND_BACK, GLC.EMISSION, wrapFloats(materialEmission)); }

		if (shininessDirty)
		{ gl.glcMaterial(GLC.FRONT_AND_BACK, GLC.SHININESS, materialShininess); }

		// Clearing the flags here means a setter called during this flush would lose its change.
		setAllDirty(false);
	}

	/**
	 * Does nothing without a fixed pipeline, leaving the caches and stacks as they are.
	 */
	public final void syncFromContext(IGL gl)
	{
		if (!gl.isSupported(GLApiExt.fixedPipeline))
		{ return; }

		// read both matrices back from the context.
		gl.glGetFloat(GLC.PROJECTION_MATRIX, float16Buffer);
		// This assumes float16Buffer is at position 0. The rewind afterwards restores that for the
		// next read or wrapMat4.
		float16Buffer.get(lastProjection.m);
		float16Buffer.rewind();

		gl.glGetFloat(GLC.MODELVIEW_MATRIX, float16Buffer);
		float16Buffer.get(lastModelview.m);
		float16Buffer.rewind();

		// apply them to the stacks as well.
		syncFromMatrices(lastProjection, lastModelview);
	}

	public final void syncFromMatrices(Mat4x4 projection, Mat4x4 modelview)
	{
		lastProjection.set(projection);
		projectionStack.set(projection);

		lastModelview.set(modelview);
		modelviewStack.set(modelview);

		// The light slots were transformed against the old matrices and their context state is no
		// longer known, so they are invalidated.
		unsyncLights();
	}

	/**
	 * -1 in the red channel makes the next flush see a mismatch and resend the light model
	 * ambient, unless the global ambient red is exactly -1. Clearing enabled and enabledOverride
	 * forces every slot to be re-sent and re-enabled or disabled.
	 */
	public final void unsyncLights()
	{
		// unsync light model
		lightModelAmbient[0]=-1;
		
		// unsync light states
		LightPairState[] lightStates=this.lightStates;
		for (int i=0; i<8; i++)
		{
			LightPairState light;
			(light=lightStates[i]).enabled=false;
			light.enabledOverride=null;
		}
	}

	/**
	 * After a lost context everything must be re-sent, and per-context objects are dropped. Only a
	 * context created without a shared one clears objectsByType. A context built on a shared one
	 * leaves the common table alone.
	 */
	public final void onContextLost()
	{
		setAllDirty(true);
		unsyncLights();
		Arrays.fill(lastProjection.m, Float.NaN);
		Arrays.fill(lastModelview.m, Float.NaN);
		Arrays.fill(globalObjects, null);
		if (!sharedContext)
		{
			Arrays.fill(objectsByType, null);
		}
	}

	private final void setAllDirty(boolean dirty)
	{
		colorDirty=dirty;
		ambientDirty=dirty;
		diffuseDirty=dirty;
		specularDirty=dirty;
		emissionDirty=dirty;
		shininessDirty=dirty;
	}

//-----------------------------------------------------------------
// FLOAT BUFFER WRAPPERS <-- simple wrappers to ease use
//-----------------------------------------------------------------

	// Wraps the passed float array into float4Buffer and returns it.
	private final FloatBuffer wrapFloats(float[] floatRGBA)
	{
		// float4Buffer is shared by all color and material sends. Its contents last only until the
		// next wrapFloats.
		BufferPool.wrap(float4Buffer,floatRGBA);
		return float4Buffer;
	}

	/**
	 * Wraps the upper-left 3x3 part of the matrix into float9Buffer and returns it.
	 */
	public final FloatBuffer wrapMat3(Mat4x4 matrix)
	{
		/*			float positioning in the
					wrapped matrix array #3x3
					and matrix array #4x4     */
		float9Buffer.put(matrix.m, 0, 3);//   0,  1,  2,
		float9Buffer.put(matrix.m, 4, 3);//     4,  5,  6,
		float9Buffer.put(matrix.m, 8, 3);//      8,  9, 10,
		// The puts advance the position, and the next wrapMat3 relies on starting at 0. The
		// returned buffer is overwritten by the next call.
		float9Buffer.rewind();
		return float9Buffer;
	}

	/**
	 * Wraps the matrix into float16Buffer and returns it.
	 */
	public final FloatBuffer wrapMat4(Mat4x4 matrix)
	{
		// float16Buffer is also used by syncFromContext, so a returned buffer stays valid only
		// until the next use of either method.
		float16Buffer.put(matrix.m);
		float16Buffer.rewind();
		return float16Buffer;
	}
	
//-----------------------------------------------------------------
// OBJECTS BY TYPE
//-----------------------------------------------------------------

	public final Object getObjectByType(int type)
	{
		if (type<=0)
		{ // types <= 0 are per-context
			// globalObjects has a single slot, so 0 is the only per-context type that fits.
			return globalObjects[type];
		}
		else
		{ return objectsByType[type]; }
	}

	/** Not synchronized. */
	public final void setObjectByType(int type, Object object)
	{
		if (type<=0)
		{ // types <= 0 are per-context
			globalObjects[type]=object;
		}
		else
		{ objectsByType[type]=object; }
	}
}
