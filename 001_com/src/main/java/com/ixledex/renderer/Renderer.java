/*
 * Drives drawing for one thread: each thread gets its own Renderer, which owns a persistent batch,
 * a cached GL state and per-call flags. A frame is bracketed by start, which initializes the GL
 * state from the context and flushes recycled resources, and end, which detaches the context from
 * that state. Between them, each render overload runs setUp to check the GL state and reset the
 * flags. It then pushes an optional transform onto the modelview stack and hands the batch or
 * model to the geometry or multi-pass renderers, which read the public current fields set here. A
 * state given to setRenderState takes effect only at the next setUp.
 */
package com.ixledex.renderer;

import app.engine.DebugRenderer;
import app.engine.RenderState2;
import app.engine.GeometryRenderer;
import app.engine.RenderPasses;
import app.engine.ShaderBinder;
import app.engine.SurfaceRenderer;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Check;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.Material;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shader.Shader;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.texture.TextureID;
import com.ixledex.visibility.IBoundable;

import java.nio.ByteBuffer;

public final class Renderer
{
	public static float POLYGON_OFFSET_SCALE = -0.5f;
	public static float POLYGON_OFFSET_UNITS = -1.0f;

	/**
	 * One renderer per thread, created on the first get from that thread, so the mutable per-call
	 * fields below are never shared between threads.
	 */
	private static final ThreadLocal<Renderer> threadRenderer = ThreadLocal.withInitial( Renderer::new );
	public static final Renderer get()
	{
		return Renderer.threadRenderer.get();
	}

	// the vao batch renderer.
	private final Batch batch;

	/*** openGL rendering context ***/
	private IGL renderingContext;

	/**
	 * Accepts a context only while none is set; any later call, even with the same object, throws
	 * IllegalStateException. start compares the GL it is given against this context to set
	 * contextMatches.
	 */
	public final void setRenderingContext( final IGL renderContext )
	{
		if ( renderingContext != null )
			throw new IllegalStateException( "Rendering context has already been set. Either disable multiple rendering context in IxleDex, or mark old context has terminated." );

		renderingContext = renderContext;
	}
	public final boolean isRenderingContextSet()
	{
		return renderingContext != null ? true : false;
	}
	/**
	 * Identity comparison, not equals; a null argument matches only while no context has been set.
	 */
	public final boolean isRenderingContext( final IGL context )
	{
		return renderingContext == context ? true : false;
	}
	/*********************************/

	/*** opengl state cache ***/
	public final RenderState2 glState;
	/********************************************************************************************/
	private RenderState renderState;
	/**
	 * Mirrors renderState after applyRenderState; it is null when no state was pending or when the
	 * default state was just applied.
	 */
	public RenderState currentRenderState;
	public final SamplerState samplerState;
	
	public final Mat4x4 modelviewMatrix;

	private final RenderOptions defaultOptions;
	private final RenderOptions lightingOptions;

	// specific render methods/functions to configurate the gl state
	private RenderPasses<Model> modelPassRenderer;
	public final DebugRenderer visibilityRenderer;
	private GeometryRenderer materialRenderer;
	public final SurfaceRenderer alphaStack;
	public final ShaderBinder auxRenderer;

	public RenderOptions currentOptions;
	public Model currentModel;
	public ISurface currentSurface;
	public boolean surfaceIsStandard;
	public Shader currentShader;
	public Shader overrideShader;

	public boolean contextMatches;
	public Pass currentPass;
	public String currentMaterialName;
	public boolean lightingEnabled;
	public boolean shadowPass;
	public boolean colorPass;
	public int drawIndex;
	public boolean wireframe;
	public boolean alphaToCoverage;
	public boolean depthOnly;
	public boolean cullingDisabled;
	public float alphaScale;
	public float transparentAlpha;
	public float offsetFactor;
	public float offsetUnits;
	public boolean depthWriteDisabled;

	/**
	 * Receives the Transform matrix in the batch render overloads so no matrix is allocated per
	 * call; its contents are overwritten by the next such call.
	 */
	private final Mat4x4 transformScratch = new Mat4x4();

	public int batchCount;
	public int transparentBatchCount;
	public int nestingDepth;
	public boolean deferredFlush;

	public static enum Pass {
		All,
		Opaque,
		Transparent
	}

	/**
	 * Clears every GPU object reference on the data and sets both update stamps to -1; a null
	 * argument is ignored.
	 */
	public static final void onContextLost( final HwData data )
	{
		if ( data != null )
		{
			data.vao = null;
			data.vertexData = null;
			data.morphData = null;
			data.animData = null;
			data.skinData = null;
			data.lastVtxUpdate = -1L;
			data.lastAnimUpdate = -1L;
		}
	}
	
	/**
	 * The material renderer built here is also passed to the model pass renderer alongside two
	 * differently flagged geometry renderers, so picking settings made on it in render(Model)
	 * reach the model path.
	 */
	private Renderer()
	{
		samplerState = new SamplerState();
		glState = new RenderState2();
		modelviewMatrix = new Mat4x4();
		batch = Batch.newPersistent();
		batch.setDynamicHint( true );
		batch.reserve( 65536, 8192, Batch.PolygonType.POINTS );
		batch.alloc( false, false, false );
		batch.free();

		defaultOptions = new RenderOptions();
		lightingOptions = new RenderOptions();

		// debug renderer 
		visibilityRenderer = new DebugRenderer( this );

		// material renderer
		materialRenderer = new GeometryRenderer( this, false, false );

		// primary alpha stack
		alphaStack = new SurfaceRenderer( this );

		auxRenderer = new ShaderBinder( this );

		// multi render [pass] renderer		
		modelPassRenderer = new RenderPasses<>(
				this,
				this.materialRenderer,
				new GeometryRenderer( this, true, false ),
				new GeometryRenderer( this, false, true )
		);
	}

	/**
	 * duplicate shares the content but has its own position, limit and mark, and its byte order
	 * starts as big-endian, so the source order is copied back.
	 */
	public static final ByteBuffer copyBuffer( ByteBuffer src_buf )
	{
		final ByteBuffer ret = src_buf.duplicate();
		ret.order( src_buf.order() );
		return ret;
	}

	// Returns a contiguous and independent buffer as a slice of the input
	static final ByteBuffer sliceBuffer( ByteBuffer inbuf, int start_pos, int len )
	{
		// start_pos is relative to the current position: with position 10, start 4 and len 8 the
		// slice covers bytes 14 to 21 with capacity 8. The limit is moved first so the new
		// position never lies beyond the current limit, which would throw.
		int old_pos = inbuf.position();
		int old_limit = inbuf.limit();
		inbuf.limit( old_pos + start_pos + len ); //position = old_pos + start; limit = old_pos + start + len
		inbuf.position( old_pos + start_pos );
		//slice() method: start = position; capacity = limit - position = len!
		ByteBuffer retbuf = inbuf.slice();
		// slice also starts big-endian, so the input's order is carried over.
		retbuf.order( inbuf.order() );
		// The input's position and limit are restored so the caller sees them unchanged; the bytes
		// are still shared with the slice.
		inbuf.position( old_pos );
		inbuf.limit( old_limit );
		return retbuf;
	}

	public final void setDefaultStates()
	{
		glState.resetState();
	}

	/**
	 * end sets api to null, so this check fails after end until the next start.
	 */
	public final IGLApi getCurrentContext()
	{
		Check.checkState( glState.api != null );
		return glState.api;
	}

	/**
	 * Blend modes enable blending and turn off alpha test, AlphaTest uses the test without
	 * blending, and any other mode turns both off. The default state is applied once and then
	 * cleared, while any other state stays pending and is applied again on every setUp.
	 */
	private final void applyRenderState()
	{
		if ( renderState != null )
		{
			glState.setDepthTest( renderState.depthTest );
			glState.setDepthWrite( renderState.depthWrite );

			switch ( renderState.blending )
			{
				case AdditiveMax:
				case Additive:
				case AlphaBlend:
					glState.enableBlend();
					glState.setAlphaMode( renderState.blending );
					glState.setAlphaTest( false );
					break;
				case AlphaTest:
					glState.disableBlend();
					glState.setAlphaTest( true );
					break;
				default:
					glState.disableBlend();
					glState.setAlphaTest( false );
					break;
			}

			glState.setCull( renderState.cull );

			if ( renderState == RenderState.RENDERSTATE_DEFAULT )
			{
				renderState = null;
			}
		}
		currentRenderState = renderState;
	}
	/**
	 * Only stored here; the GL state cache sees it at the next setUp.
	 */
	public final void setRenderState( final RenderState state )
	{
		this.renderState = state;
	}

	/**
	 * Runs a whole start, render and end cycle on this thread's renderer. Called between an outer
	 * start and end, its end would clear the outer caller's gl and api.
	 */
	@Deprecated
	public static final void render( final IGLApi contextApi, final Model model, final RenderOptions sceneRenderer )
	{
		final Renderer r = Renderer.get();
		r.start( contextApi );
		r.render( model, sceneRenderer );
		r.end();
	}

	public final SamplerState getSamplerState()
	{
		return samplerState;
	}
	
	public final void render( 
			final Batch batch,
			final Transform tuniformTransform,
			final IMaterial material,
			final int target_batch
	)
	{
		// setUp resets currentOptions to defaultOptions, so the lights used below come from the
		// default options.
		if( !this.setUp() ) return;

		final Mat4x4 uniformTransform;
		final boolean apply_uniformTransform;

		final MatrixStack stack = this.glState.gl.getGLc().getModelview();
		// Snapshot of the modelview taken before any transform push, kept for the renderers to
		// read.
		this.modelviewMatrix.set( stack.peek() );

		this.setPass( Pass.All );

		// An identity transform skips the push and pop; otherwise the matrix is written into
		// transformScratch.
		if( tuniformTransform != null && !tuniformTransform.isIdentity() )
		{
			uniformTransform = tuniformTransform.getMatrix( this.transformScratch );
			apply_uniformTransform = true;
		}
		else
		{
			uniformTransform = null;
			apply_uniformTransform = false;
		}

		if ( apply_uniformTransform )
		{
			// Push and pop depend on the same flag, so the stack depth is unchanged on return.
			stack.push();
			stack.multiply3x4( uniformTransform );
		}

		final GeometryRenderer r = this.materialRenderer;
		final Batch b = batch;
		final IGLApi api = r.renderer.glState.api;
		if ( r.applyMaterial( material, null ) )
		{
			// pick a batch shader matching the surface when none is bound yet
			if ( r.renderer.glState.shaderSupported && r.renderer.currentShader == null )
			{
				final ISurface surface = r.renderer.currentSurface;
				final Lights lights = r.renderer.currentOptions.getLights();
				// Texture support is requested only when the surface has a diffuse map, and alpha
				// support only for AlphaTest surfaces; a null surface requests neither.
				final Shader shader = b.selectShader(
						api,
						surface != null && surface.getMapList().get( Map.MapType.Diffuse ) != null,
						surface != null && surface.getAlphaMode() == TextureID.AlphaMode.AlphaTest,
						false,
						lights
				);
				// An unloaded shader is ignored and currentShader stays null.
				if ( shader != null && shader.isLoaded() )
				{
					r.renderer.currentShader = shader;
				}
			}
			r.renderer.overrideShader = null;
			r.renderBatch( b, target_batch );
		}

		if ( apply_uniformTransform )
		{
			stack.pop();
		}
	}
	
	public final void render( 
			final Batch batch,
			final Transform tuniformTransform,
			final boolean texture_support,
			final boolean alpha_support,
			final Lights<?> lights,
			final int target_batch
	)
	{
		// The validity check comes first because selectShader needs the GL api.
		if( !this.glState.isValid() )
			return;
		
		final Shader shader = batch.selectShader( this.glState.api,  texture_support, alpha_support, false, lights );
				
		// lightingOptions becomes currentOptions for this call, so the lights stay set on it after
		// return.
		lightingOptions.setLights( lights );
		this.render( batch, lightingOptions, tuniformTransform, shader, target_batch );	
	}

	public final void render( 
			final Batch batch,
			final Transform tuniformTransform,
			final Shader shader,
			final int target_batch
	)
	{
		// Null options fall back to defaultOptions in the overload called here.
		this.render( batch, null, tuniformTransform, shader, target_batch );
	}

	public final void render			
	(
		final Batch batch,
		final RenderOptions renderOptions,
		final Transform tuniformTransform,
	 	final Shader shader,
		final int target_batch
	)
	{
		// Zero or negative counts return before setUp, so no state is reset.
		if( target_batch <= 0 ) return;
		if( !this.setUp() ) return;

		// set current state
		final MatrixStack stack = this.glState.gl.getGLc().getModelview();
		this.modelviewMatrix.set( stack.peek() );

		this.currentOptions = ( renderOptions != null ) ? renderOptions : this.defaultOptions;
		this.setPass( Pass.All );
		// Overrides the name setPass just read from the options; noMaterial also turns colour off
		// in the GL state through setMaterialName.
		this.setMaterialName( "noMaterial" );

		// translation matrix
		final Mat4x4 uniformTransform;
		final boolean apply_uniformTransform;

		// geometry transform
		if( tuniformTransform != null && !tuniformTransform.isIdentity() )
		{
			uniformTransform = tuniformTransform.getMatrix( transformScratch );
			apply_uniformTransform = true;
		}
		else
		{
			uniformTransform = null;
			apply_uniformTransform = false;
		}

		if ( apply_uniformTransform )
		{
			stack.push();
			stack.multiply3x4( uniformTransform );
		}

		final GeometryRenderer r = this.materialRenderer;
		final Batch b = batch;
		// The given shader is used only when shaders are supported and it is loaded; otherwise
		// currentShader is null.
		r.renderer.currentShader = ( r.renderer.glState.shaderSupported && shader != null && shader.isLoaded() ) ? shader : null;
		r.renderer.overrideShader = null;
		r.renderBatch( b, target_batch );

		if ( apply_uniformTransform )
		{
			stack.pop();
		}
	}

	public final void render
	(
		final Model model,
		final RenderOptions renderOptions
	)
	{
		this.render( model, renderOptions, Pass.All );
	}

	/**
	 * Invisible or culled models return before setUp and leave the previous call's state. The
	 * options' render mode is read as bits: bits 0 to 2 pick a polygon mode and a normal pass
	 * render; otherwise bit 3, then bit 16, then bit 4 choose one alternative path. Bits 8, 9, 10
	 * and 12 add overlay renders and bits 13 to 15 the skeleton draw.
	 */
	public final void render
	(
		final Model model,
		final RenderOptions renderOptions,
		final Pass renderPass
	)
	{
		if ( !model.isVisibleAndNotCulled() ) return;
		if( !this.setUp() ) return;

		// set current state
		final MatrixStack stack = this.glState.gl.getGLc().getModelview();
		this.modelviewMatrix.set( stack.peek() );

		this.currentOptions = ( renderOptions != null ) ? renderOptions : this.defaultOptions;
		this.setMaterialName( this.currentOptions.getSurface() );

		// resetState clears only pickingActive and picker, so pickEnabled keeps the last value set
		// here.
		this.materialRenderer.pickingActive = this.currentOptions.isPicking();
		this.materialRenderer.picker = this.currentOptions.getPickingPicker();
		this.materialRenderer.pickEnabled = this.currentOptions.isPickingRootModelOnly();

		// model render pass
		final RenderPasses<Model> r = this.modelPassRenderer;
		final Model m = model;
		final IGLApi api = r.renderer.glState.api;
		final IGL gl = r.renderer.glState.gl;
		final RenderState2 state = r.renderer.glState;
		final RenderOptions options = r.renderer.currentOptions;
		final int renderMode = options.getRenderMode();
		// Pass.All counts as both opaque and transparent, so both kinds of branch can run in one
		// call.
		final boolean opaquePass = renderPass == Pass.All || renderPass == Pass.Opaque;
		final boolean transparentPass = renderPass == Pass.All || renderPass == Pass.Transparent;

		if ( opaquePass && r.renderer.currentOptions.isDrawWorldAxis() )
		{
			state.beginImmediateMode();
			state.disableBlend();
			ShapeRenderer.renderShape( api, true, null, new Axis( 10.0f ) );
			state.endImmediateMode();
		}

		final int debugMode = renderMode & 0xe000;
		// The skeleton is drawn only for exact Model instances, not subclasses.
		if ( opaquePass && debugMode != 0 && m.getClass() == Model.class )
		{
			r.renderer.visibilityRenderer.drawModelSkeleton( m, debugMode );
		}

		// polygon modes: 6912 = GL_POINT, 6913 = GL_LINE, 6914 = GL_FILL
		if ( ( renderMode & 7 ) != 0 )
		{
			// Bit 1 wins over bit 2: mode 6 draws lines, mode 4 points and mode 1 filled.
			if ( ( renderMode & 2 ) != 0 )
			{
				state.setPolygonMode( 6913 );
			}
			else if ( ( renderMode & 4 ) != 0 )
			{
				state.setPolygonMode( 6912 );
			}
			else
			{
				state.setPolygonMode( 6914 );
			}
			r.render( m, renderMode, renderPass );
		}
		else if ( ( renderMode & 8 ) != 0 )
		{
			final float transparentAlpha = options.getTransparentAlpha();
			// Alpha of 1 or more draws as opaque in any pass; alpha between 0 and 1 draws only in
			// the transparent pass; 0 or less draws nothing.
			if ( transparentAlpha >= 1.0f )
			{
				state.setPolygonMode( 6914 );
				r.render( m, renderMode, renderPass );
			}
			else if ( transparentPass && transparentAlpha > 0.0f )
			{
				state.setPolygonMode( 6914 );
				r.renderWithAlpha( m, renderMode, transparentAlpha );
			}
		}
		else if ( ( renderMode & 0x10000 ) != 0 )
		{
			final float transparentAlpha = options.getTransparentAlpha();
			if ( transparentAlpha >= 1.0f )
			{
				state.setPolygonMode( 6914 );
				r.render( m, renderMode, renderPass );
			}
			else if ( transparentPass && transparentAlpha > 0.0f )
			{
				state.setPolygonMode( 6914 );
				// depth-only pre pass before the transparent pass
				r.renderer.setPass( Pass.All );
				// The colour mask must be restored before renderWithAlpha, or the transparent pass
				// would write no colour.
				gl.glColorMask( false, false, false, false );
				r.mainRenderer.render( m );
				gl.glColorMask( true, true, true, true );
				r.renderWithAlpha( m, renderMode, transparentAlpha );
			}
		}
		else if ( ( renderMode & 0x10 ) != 0 )
		{
			r.renderPlain( m );
		}

		// The bit 10 overlay draws at full alpha in the opaque pass, and in the transparent pass
		// only for alpha strictly between 0 and 1, bracketed by pushAlpha and popAlpha.
		if ( ( renderMode & 0x400 ) != 0 )
		{
			final float transparentAlpha = options.getTransparentAlpha();
			if ( opaquePass && transparentAlpha >= 1.0f )
			{
				state.setPolygonMode( 6914 );
				r.renderer.setPass( Pass.All );
				state.prepareOverlay();
				r.secondaryRenderer.render( m );
			}
			else if ( transparentPass && transparentAlpha > 0.0f && transparentAlpha < 1.0f )
			{
				state.setPolygonMode( 6914 );
				r.renderer.setPass( Pass.All );
				state.prepareOverlay();
				r.renderer.pushAlpha( transparentAlpha );
				r.secondaryRenderer.render( m );
				r.renderer.popAlpha();
			}
		}

		if ( opaquePass )
		{
			if ( ( renderMode & 0x100 ) != 0 )
			{
				state.setPolygonMode( 6914 );
				r.renderer.setPass( Pass.All );
				state.prepareOverlay();
				r.secondaryRenderer.render( m );
			}
			if ( ( renderMode & 0x200 ) != 0 )
			{
				state.setPolygonMode( 6913 );
				r.renderer.setPass( Pass.All );
				state.prepareOverlay();
				r.secondaryRenderer.render( m );
			}
			if ( ( renderMode & 0x1000 ) != 0 )
			{
				r.renderer.setPass( Pass.All );
				state.prepareOverlay();
				r.tertiaryRenderer.render( m );
			}
			// Bounds are drawn in model space: the model's transform, or identity for models that
			// are not transformable, is pushed unless it is identity, and popped afterwards.
			if ( options.isDrawBoundingVolume() && m instanceof IBoundable )
			{
				final MatrixStack boundsStack = gl.getGLc().getModelview();
				if ( m instanceof ITransformable )
				{
					( (ITransformable) m ).getTransform( r.transform );
				}
				else
				{
					r.transform.setIdentity();
				}
				final boolean apply_transform = !r.transform.isIdentity();
				if ( apply_transform )
				{
					boundsStack.push();
					boundsStack.multiply3x4( r.transform.getMatrix( r.matrix ) );
				}
				r.renderer.visibilityRenderer.drawBounds( (IBoundable) m );
				if ( apply_transform )
				{
					boundsStack.pop();
				}
			}
		}
	}

	/**
	 * Must come before any render on this thread, since setUp needs the GL state that initialize
	 * fills from this context.
	 */
	public final void start( final IGLApi context )
	{
		final IGL gl = context.getGL();

		this.glState.initialize( context );

		this.contextMatches = this.isRenderingContext( gl );

		IxleDex.get().flushRecycle( context );
	}

	/**
	 * Detaches the GL handles from the state cache after resetting it, so getCurrentContext fails
	 * until the next start.
	 */
	public final void end()
	{
		renderState = null;
		this.glState.resetState();
		this.glState.vao = null;
		this.glState.gl = null;
		this.glState.api = null;
		this.resetState();
	}

	// validates the gl state and resets the per-call state
	private boolean setUp()
	{
		if ( !this.glState.isValid() )
			return false;

		this.resetState();
		this.resetFlags();
		// Applied after the resets, because resetState clears currentRenderState.
		this.applyRenderState();

		return true;
	}

	/**
	 * Returns per-call fields to their defaults; the options fall back to defaultOptions, so code
	 * reading currentOptions never sees null.
	 */
	private final void resetState()
	{
		this.setMaterialName( (String) null );
		this.currentSurface = null;
		this.surfaceIsStandard = false;
		this.overrideShader = null;
		this.currentShader = null;
		this.currentOptions = this.defaultOptions;
		this.currentModel = null;
		this.currentRenderState = null;

		this.glState.clearSurface();

		this.materialRenderer.pickingActive = false;
		this.materialRenderer.picker = null;
	}

	private final void resetFlags()
	{
		this.currentPass = Pass.All;
		this.transparentAlpha = 1.0f;
		this.offsetUnits = 0;
		this.offsetFactor = 0;

		this.glState.alpha = 1;

		this.lightingEnabled = false;
		this.shadowPass = false;
		this.colorPass = false;
		this.drawIndex = 0;
		this.wireframe = false;
		this.alphaToCoverage = false;
		this.depthOnly = false;
		this.alphaScale = 1.0f;
		this.depthWriteDisabled = false;
		this.cullingDisabled = false;
		this.batchCount = 0;
		this.transparentBatchCount = 0;
		this.nestingDepth = 0;
		this.deferredFlush = false;
	}

	/**
	 * Reads the material name from currentOptions, so that field must be set first. When
	 * nestingDepth is above zero, a flush is only flagged through deferredFlush.
	 */
	public final void setPass( final Pass pass )
	{
		this.currentPass = pass;
		this.batchCount = 0;

		this.setMaterialName( this.currentOptions.getSurface() );
		this.glState.alpha = 1;

		if ( this.nestingDepth > 0 )
		{
			this.deferredFlush = true;
		}
	}

	/**
	 * Looks up the surface by the current material name. A null material clears the surface and
	 * returns true; an exact Material with no matching surface returns false; any other material
	 * type returns true even without a surface.
	 */
	public final boolean setMaterial( final IMaterial material )
	{
		if ( material == null )
		{
			this.currentSurface = null;
			this.surfaceIsStandard = false;
			return true;
		}

		this.currentSurface = material.getSurface( this.currentMaterialName );

		this.surfaceIsStandard =
				( this.currentSurface != null ) &&
				( this.currentSurface.getClass() == SurfaceStandard.class );

		if ( material.getClass() == Material.class )
		{
			if ( this.currentSurface != null )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	public final void setMaterialName( final String name )
	{
		this.currentMaterialName = name;
		// Any name other than noMaterial, null included, turns colour on.
		this.glState.colorEnabled = !"noMaterial".equals( name );
	}

	public final void pushAlpha( float alpha )
	{
		this.alphaStack.resetState();
		// A negative alpha becomes 1: -0.2 gives 1, while 0.4 stays 0.4. glState.alpha holds a
		// single value, and popAlpha sets it back to 1, not to the value before the push.
		alpha = ( alpha >= 0f ) ? alpha : 1;
		this.glState.alpha = alpha;
	}

	public final void popAlpha()
	{
		this.alphaStack.restoreState();
		this.glState.alpha = 1;
	}

	public final Batch getBatch()
	{
		return this.batch;
	}

	public final int getNumBatchForTransparentPass()
	{
		// Reset to 0 by every setUp.
		return this.transparentBatchCount;
	}
}
