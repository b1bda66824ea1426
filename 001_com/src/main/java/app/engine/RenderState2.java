/*
 * Mirrors the GL state it sets in fields, so each setter makes a GL call only when the requested
 * value differs from the recorded one. initialize must run once before any setter: it fills gl,
 * detects capabilities and puts GL and the fields into the same known values. Texture bindings are
 * tracked per unit, and fixed-function-only calls are guarded by fixedPipeline. The fields are
 * used instead of querying GL, so GL state changed by other code leaves them out of step.
 */
package app.engine;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Check;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map.MapType;
import com.ixledex.math.Color4;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.RenderState.Cull;
import com.ixledex.shader.ShaderUniform.BuiltIn;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureID.AlphaMode;

/**
 * An extended render state
 */
public final class RenderState2
{	
	private static final int GL_ONE = 1;
	private static final int GL_GEQUAL = 518;
	private static final int GL_SRC_ALPHA = 770;
	private static final int GL_ONE_MINUS_SRC_ALPHA = 771;
	private static final int GL_FRONT = 1028;
	private static final int GL_BACK = 1029;
	private static final int GL_FRONT_AND_BACK = 1032;
	private static final int GL_CULL_FACE = 2884;
	private static final int GL_LIGHTING = 2896;
	private static final int GL_LIGHT_MODEL_TWO_SIDE = 2898;
	private static final int GL_DEPTH_TEST = 2929;
	private static final int GL_NORMALIZE = 2977;
	private static final int GL_ALPHA_TEST = 3008;
	private static final int GL_BLEND = 3042;
	private static final int GL_TEXTURE_2D = 3553;
	private static final int GL_FILL = 6914;
	private static final int GL_CLIP_PLANE0 = 12288;
	private static final int GL_FUNC_ADD = 32774;
	private static final int GL_MAX = 32776;
	private static final int GL_SAMPLE_ALPHA_TO_COVERAGE = 32926;
	private static final int GL_TEXTURE0 = 33984;

	public IGLApi api;
	public IGL gl;
	
	public HwVao vao;

	/**
	 * This gates setColorRgba: while it is false, every color setter that goes through
	 * setColorRgba returns without touching GL.
	 */
	public boolean colorEnabled;
	/**
	 * This is true only when both the global setting and the extension allow it, and alpha testing
	 * then uses sample alpha-to-coverage.
	 */
	private boolean alphaToCoverage;
	
	public float alpha;
	
	ISurface surface;
	boolean hasSurface;

	private boolean multiTexturing;
	/**
	 * Guards the fixed-function calls such as lighting, normalize, alpha test and enabling texture
	 * targets.
	 */
	boolean fixedPipeline;
	
	/** Is graphic card supporting shaders? */	
	public boolean shaderSupported;
	/** {@link com.ixledex.opengl.GLApiExt#va} */
	boolean vaSupported;
	/** {@link com.ixledex.opengl.GLApiExt#vboMap} */
	boolean vboMapSupported;
	
	private boolean depthTest;
	private boolean depthWrite;
	
	boolean blendEnabled;
	private AlphaMode alphaMode;
	private boolean additiveMax;
	private boolean alphaTest;
	
	private boolean cullEnabled;
	private boolean cullBack;
	
	int polygonMode;
	
	
	/**
	 * Target and texture name last bound on each unit, with one slot per MapType; the pair
	 * (GL_TEXTURE_2D, 0) means nothing is bound.
	 */
	private final int[] targets = new int[MapType.size()];
	private final int[] textureIds = new int[MapType.size()];
	/**
	 * The value -1 differs from every unit, so the first setActiveTexture call always issues
	 * glActiveTexture when multitexturing is on.
	 */
	private int activeTexture;
	
	/** Array of clip planes that are currently active */	
	final boolean[] clipPlanes = new boolean[BuiltIn.MAX_NUM_CLIP_PLANES];

	boolean lighting;
	 
	boolean lightingModel;
	
	private boolean normalize;
	
	float materialAlpha;
	

	public final void initialize(IGLApi api)
	{	
		Check.checkState(this.api == null);
		this.api = api;
		this.gl = api.getGL();

		vao = getOrCreateVao(gl);
		lighting = false;
		blendEnabled = false;
		alphaMode = AlphaMode.AlphaBlend;
		additiveMax = false;
		alphaTest = false;
		
		depthTest = true;
		depthWrite = true;
		 
		lightingModel = false;
				
		cullEnabled = false;
		cullBack = true;
		
		for(int i = 0; i < targets.length; ++i)
		{
			targets[i] = GL_TEXTURE_2D;
			textureIds[i] = 0;
		}
					
		// Unit 0 is marked with target 0 so that it differs from the unbound pair. This forces
		// unbindTextures below to really unbind unit 0, while the other units start as already
		// unbound and are skipped.
		targets[0] = 0;
		activeTexture = -1;
			
		polygonMode = GL_FILL;	
	
		normalize = false;
		
		{
			alphaToCoverage = IxleDex.get().isUseAlphaToCoverage()&& gl.isSupported(GLApiExt.textureAlphaToCoverage);
			multiTexturing = gl.isSupported(GLApiExt.multiTexturing);
			fixedPipeline = gl.isSupported(GLApiExt.fixedPipeline);
		}
		
		shaderSupported = gl.isSupported(GLApiExt.shader);
		vaSupported = gl.isSupported(GLApiExt.va);
		gl.isSupported(GLApiExt.vbo);
		vboMapSupported = gl.isSupported(GLApiExt.vboMap);
			
		// GL_ALPHA_TEST stays disabled, but its function is preset to pass alpha >= 0.5, so
		// enabling it later needs no further call.
		if (fixedPipeline)
		{
			gl.glDisable(GL_NORMALIZE);
			gl.glDisable(GL_LIGHTING);
			
			{
				gl.glDisable(GL_ALPHA_TEST);
				{
					gl.glAlphaFunc(GL_GEQUAL, 0.5f);
				}
			}
		}
						
		
		gl.glEnable(GL_DEPTH_TEST);
		gl.glDepthMask(true);
			
		// Set to true first because resetLightingModel only makes the GL call when the flag is
		// set.
		lightingModel = true;
		resetLightingModel();
		{
			this.setMaterial(false, false );
		}
				
		// The fields were set above to blending off and alpha-blend mode, and these calls make GL
		// match them.
		gl.glDisable(GL_BLEND);
		gl.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
		
		if (alphaToCoverage)
		{
			gl.glDisable(GL_SAMPLE_ALPHA_TO_COVERAGE);
		}
		
		setActiveTexture(0);
		this.unbindTextures();
			

		gl.glPolygonMode(GL_FRONT_AND_BACK, polygonMode);
		gl.glDisable(GL_CULL_FACE);
		gl.glCullFace(GL_BACK);	
	}

	public final boolean isValid()
	{
		// Valid once initialize has supplied gl and a VAO, provided the VAO is usable itself or
		// plain vertex arrays are supported.
		return !(gl == null || vao == null || !(vao.isValid() || vaSupported));
	}
	
	/**
	 * Resets certain parts of the global state
	 */
	public final void resetState()
	{
		// Each setter below touches GL only where the tracked value differs, so calling this on a
		// state that is already reset makes few GL calls.
		this.setPolygonMode(GL_FILL); 		
		this.disableBlend(); 			 
		this.setAlphaMode(AlphaMode.AlphaBlend);
		this.setAlphaTest(false);     
		this.disableLighting();
		this.setCull(Cull.NONE);
		this.setDepthTest(true);
		this.setDepthWrite(true);
		this.unbindTextures();
		this.setActiveTexture(0);
		this.resetColor();
		this.setMaterial(false, false);
		this.setNormalize(false);
		
		// disable client clip planes
		for(int i = 0; i < clipPlanes.length; ++i)
		{
			disableClipPlane(i);
		}		
	}
		
	public final void clearSurface()
	{
		surface = null;
		hasSurface = false;
	}

	/**
	 * @param mode (e.g GL_LINE, GL_FILL)
	 */
	public final void setPolygonMode(int mode)
	{
		if (polygonMode != mode)
		{
			polygonMode = mode;
			gl.glPolygonMode(GL_FRONT_AND_BACK, mode);
		}
	}
	
	/**
	 * @param index clip plane index
	 */
	private void enableClipPlane(int index)
	{
		// Plane i maps to GL_CLIP_PLANE0 + i, and index must be below MAX_NUM_CLIP_PLANES or the
		// array access throws.
		if (!clipPlanes[index])
		{
			gl.glEnable(GL_CLIP_PLANE0 + index);
			clipPlanes[index] = true;
		}	
	}
	
	/**
	 * Disables a clip plane at index
	 * 
	 * @param index clip plane index
	 */
	final void disableClipPlane(int index)
	{
		if (clipPlanes[index])
		{
			gl.glDisable(GL_CLIP_PLANE0 + index);
			clipPlanes[index] = false;
		}
	}
	
	/**
	 * The flag is cleared in every case, but the GL call is made only in the fixed pipeline and
	 * only when lighting was on.
	 */
	public final void disableLighting()
	{
		if (fixedPipeline)
		{
			if (lighting)
			{
				gl.glDisable(GL_LIGHTING);
			}
		}
		
		lighting = false;
	}

	final void resetLightingModel()
	{
		if (fixedPipeline)
		{
			if (lightingModel)
			{
				gl.glcLightModel(GL_LIGHT_MODEL_TWO_SIDE, 0.0f);
			}
		}
		
		lightingModel = false;
	}

	public final void enableBlend()
	{
		if (!blendEnabled)
		{
			blendEnabled = true;
			gl.glEnable(GL_BLEND);
		}
	}
	
	public final void disableBlend()
	{
		if (blendEnabled)
		{
			blendEnabled = false;
			gl.glDisable(GL_BLEND);
		}
	}
	
	/**
	 * Both additive modes blend with (ONE, ONE) and differ only in the blend equation, MAX or ADD,
	 * and every other mode is treated as AlphaBlend. Example: switching from Additive to
	 * AdditiveMax issues glBlendFunc again and changes only the equation.
	 */
	public final void setAlphaMode(AlphaMode alphaMode)
	{
		if (alphaMode == AlphaMode.Additive || alphaMode == AlphaMode.AdditiveMax)
		{
			if (this.alphaMode != alphaMode)
			{
				this.alphaMode = alphaMode;
				gl.glBlendFunc(GL_ONE, GL_ONE);
				
				setBlendEquation(alphaMode == AlphaMode.AdditiveMax);
			}
		}
		else if (this.alphaMode != AlphaMode.AlphaBlend)
		{
			this.alphaMode = AlphaMode.AlphaBlend;
			gl.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);	
			setBlendEquation(false);
		}
	}

	/**
	 * Without blend equation support nothing is called and additiveMax stays false, so AdditiveMax
	 * renders as plain additive.
	 */
	private void setBlendEquation(boolean additiveMax)
	{
		// is max supported?
		if (gl.isSupported(GLApiExt.blendEq) && this.additiveMax != additiveMax)
		{
			int eq = additiveMax ? GL_MAX : GL_FUNC_ADD;
			gl.glBlendEquation(eq);
			this.additiveMax = additiveMax;
		}	
	}
	
	/**
	 * With alpha-to-coverage the test is done by GL_SAMPLE_ALPHA_TO_COVERAGE; otherwise the fixed
	 * pipeline uses GL_ALPHA_TEST. When neither applies the flag never changes, so the call has no
	 * effect.
	 */
	public final void setAlphaTest(boolean alphaTest)
	{
		if (this.alphaTest == alphaTest)
		{
			return;
		}
		
		if (alphaToCoverage)
		{
			if (this.alphaTest && !alphaTest)
			{
				this.alphaTest = false;
				gl.glDisable(GL_SAMPLE_ALPHA_TO_COVERAGE);
				return;
			}
			
			if (!this.alphaTest && alphaTest)
			{
				this.alphaTest = true;
				gl.glEnable(GL_SAMPLE_ALPHA_TO_COVERAGE);
			}
		}
		else if (fixedPipeline)
		{		
			if (this.alphaTest && !alphaTest)
			{
				this.alphaTest = false;
				gl.glDisable(GL_ALPHA_TEST);
				return;
			}
			
			if (!this.alphaTest && alphaTest)
			{
				this.alphaTest = true;
				gl.glEnable(GL_ALPHA_TEST);
			}	
		}
	}
		
	/**
	 * BOTH is refused. NONE disables culling but leaves the remembered face alone, so that face is
	 * reused when culling is turned back on.
	 */
	public final void setCull(Cull cull)
	{	
		if (cull == Cull.BOTH)
		{
			throw new IllegalStateException();
		}
		
		boolean enableIt = cull != Cull.NONE;
	
		if (this.cullEnabled != enableIt)
		{
			this.cullEnabled = enableIt;
			if (enableIt)
			{
				gl.glEnable(GL_CULL_FACE);
			}
			else
			{
				gl.glDisable(GL_CULL_FACE);
			}
		}
		
		if (enableIt)
		{
			boolean backFace = cull == Cull.BACK;
			
			if (this.cullBack != backFace)
			{
				this.cullBack = backFace;
				gl.glCullFace(backFace ? GL_BACK : GL_FRONT);
			}		
		}
	}	
	
	public final void setDepthTest(boolean depthTest)
	{
		if (this.depthTest != depthTest)
		{
			this.depthTest = depthTest;
			
			if (depthTest)
			{
				gl.glEnable(GL_DEPTH_TEST);
			}
			else
			{
				gl.glDisable(GL_DEPTH_TEST);
			}
		}
	}
	
	public final void setDepthWrite(boolean depthWrite)
	{		
		if (this.depthWrite != depthWrite)
		{
			this.depthWrite = depthWrite;
			gl.glDepthMask(depthWrite);	
		}	
	}
	
	final void setColorIndex(int index)
	{
		GLc c = gl.getGLc();
		c.setColor(index);
	}
	
	public final void resetColor()
	{		
		setColorRgba(1, 1, 1, 1);
	}
	
	/**
	 * White with the current alpha field, so alpha 0.5 gives (1, 1, 1, 0.5).
	 */
	final void setAlphaColor()
	{	
		setColorRgba(1, 1, 1, alpha);
	}
	
	final void setColor2(Color4 color, boolean useAlpha)
	{
		float a = useAlpha ? alpha : color.a;
		setColorRgba(color.r, color.g, color.b, a);
	}
		
	final void setColorRgba(float r, float g, float b, float a)
	{
		if (colorEnabled)
		{
			GLc c = gl.getGLc();
			c.setColor(r, g, b, a);
		}
	}
					
	/**
	 * materialAlpha is the alpha field when useAlpha is set and 1 otherwise, and the cached
	 * surface is dropped at the end.
	 */
	final void setMaterial(boolean useAlpha, boolean whiteColor)
	{	
		materialAlpha = useAlpha ? alpha : 1;
		GLc c = gl.getGLc();

		// alpha
		c.setMaterialAlpha(materialAlpha);
		
		if (whiteColor)
		{
			c.setMaterialDiffuse(1, 1, 1);
			c.setMaterialAmbient(1, 1, 1);
			c.setMaterialSpecular(1, 1, 1);
			c.setMaterialEmission(0, 0, 0);
			c.setMaterialShininess(128);
		}
		else
		{
			// Ambient: 20% white
			// Diffuse: 80% white
			
			c.setMaterialDiffuse(0.8f, 0.8f, 0.8f);
			c.setMaterialAmbient(0.2f, 0.2f, 0.2f);
			
			c.setMaterialSpecular(0, 0, 0);
			c.setMaterialEmission(0, 0, 0);
			
			c.setMaterialShininess(128);
		}
		
		
		surface = null;
        hasSurface = false;
	}
	
	/**
	 * Without multitexturing only unit 0 is handled. Otherwise units are visited from the highest
	 * down, so if unit 0 needs unbinding it is the last unit selected.
	 */
	final void unbindTextures()
	{
		if (!multiTexturing)
		{
			unbindTexture(0);	
		}
		else
		{
			for(int i = MapType.size() - 1; i >= 0; --i)
			{
				unbindTexture(i);
			}
		}
	}
	
	/**
	 * Units already tracked as (GL_TEXTURE_2D, 0) are skipped. Without multitexturing any unit
	 * other than 0 is ignored, and the fixed pipeline also disables GL_TEXTURE_2D.
	 */
	final void unbindTexture(int activeTexture)
	{
		if (!multiTexturing)
		{
			if (activeTexture == 0 && (targets[0] != GL_TEXTURE_2D || textureIds[0] != 0))
			{
				if (fixedPipeline)
				{
					gl.glDisable(GL_TEXTURE_2D);
				}
				bindTextureRaw(0, (int)GL_TEXTURE_2D, 0);
			}	
		}
		else if ((targets[activeTexture] != GL_TEXTURE_2D || textureIds[activeTexture] != 0))
		{					
			setActiveTexture(activeTexture);
	
			if (fixedPipeline)
			{
				gl.glDisable(GL_TEXTURE_2D);
			}
			bindTextureRaw(activeTexture, (int)GL_TEXTURE_2D, 0);	
		}	
	}
	
	/**
	 * Binds only when the unit's tracked target or name differs; without multitexturing only unit
	 * 0 is accepted and other units are ignored.
	 */
	final void bindTexture(TextureID texture, int activeTexture)
	{
		if (!multiTexturing)
		{
			if (activeTexture == 0)
			{
				int target = texture.target;
				int texID = texture.id;
	
				if (targets[0] != target || textureIds[0] != texID)
				{
					if (fixedPipeline)
					{
						gl.glEnable(target);
					}
					bindTextureRaw(0, target, texID);
				}
			}
		}
		else
		{	
			
			int target = texture.target;
			int texID = texture.id;
				
			if (targets[activeTexture] != target || textureIds[activeTexture] != texID)
			{
				setActiveTexture(activeTexture);
					
				if (fixedPipeline)
				{
					gl.glEnable(target);
				}
				bindTextureRaw(activeTexture, target, texID);	
			}
		}
	}
	
	/**
	 * Binds on whichever unit is active, since callers select the unit first, and index only picks
	 * the tracking slot to update.
	 */
	private void bindTextureRaw(int index, int target, int textureID)
	{
		gl.glBindTexture(target, textureID);
	
		targets[index] = target;
		textureIds[index] = textureID;
	}
	
	private void setActiveTexture(int texture)
	{
		if (multiTexturing && activeTexture != texture)
		{
			gl.glActiveTexture(GL_TEXTURE0 + texture);
			activeTexture = texture;
		}
	}
	
	/**
	 * The tracked flag is updated even outside the fixed pipeline, where no GL call is made.
	 */
	final void setNormalize(boolean normalize)
	{
		if (fixedPipeline)
		{
			if (this.normalize != normalize)
			{
				if (normalize)
				{
					gl.glEnable(GL_NORMALIZE);
				}
				else
				{
					gl.glDisable(GL_NORMALIZE);
				}
			}
		}
		
		this.normalize = normalize;	
	}
	
	public final void resetTextureState()
	{
		disableLighting();
		this.unbindTexture(0);
	}

	/**
	 * Plain coloured drawing (axis, debug shapes): no lighting, no texture, white colour.
	 */
	public final void beginImmediateMode()
	{
		disableLighting();
		unbindTextures();
		resetColor();
	}

	/**
	 * The surface cached before the immediate drawing no longer matches GL and must be sent again.
	 */
	public final void endImmediateMode()
	{
		clearSurface();
	}

	/**
	 * Overlays (wireframe, extra) are drawn untextured and unlit over the model just drawn.
	 */
	public final void prepareOverlay()
	{
		clearSurface();
		disableLighting();
		unbindTextures();
		setAlphaColor();
	}
	
    /**
     * Returns the VAO stored in slot 0 of the GLc object and creates it on first use, falling back
     * to HwVao.empty when alloc returns null. nonCachabled is called before storing, and later
     * calls find the VAO in that slot.
     */
    public static final HwVao getOrCreateVao(IGL gl)
    {
		{
			GLc glc;
			HwVao vao = (HwVao)( glc = gl.getGLc()).getObjectByType(0);
        	if (vao == null )
	        {
	        	vao = HwVao.alloc(gl);
	        	
	        	if (vao == null)
	        	{
	        		vao = HwVao.empty(gl);
	        	}
	        	
	        	vao.nonCachabled();
	        	glc.setObjectByType(0, vao);
	        }

			return vao;
		}	
	}
}
