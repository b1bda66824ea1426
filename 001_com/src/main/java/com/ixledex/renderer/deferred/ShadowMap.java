/*
 * Renders shadow maps for one light in up to four depth partitions and adds their shadowing into a
 * deferred lighting target. The nested command drives each frame. It calls init to rebuild
 * shaders, filters and targets from the dirty flags the setters raise, then update to split the
 * camera depth range and fit a light view and projection to each partition. For each partition it
 * then runs start, a depth-only draw, restoreState, blurShadowMap and accumulate. Split depths and
 * partition boxes come from compute passes over the G-buffer depth when those load, otherwise from
 * a CPU read-back of the same depth. Because activePartition, partitionDepths and the light
 * matrices are shared between these steps, the calls must keep this order.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.IxleDex;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.light.Light;
import com.ixledex.light.LightType;
import com.ixledex.math.Int;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Mat4x4Array;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.LocalMemory;
import com.ixledex.memory.MemoryStack;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.pipeline.Command;
import com.ixledex.pipeline.ICommandPlugin;
import com.ixledex.pipeline.PipelinePluginApi;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.ComputeShader;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderState;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.nio.FloatBuffer;

/**
 * Owns the GL objects it creates (framebuffer, quad batch, accumulation and compute shaders,
 * filters, storage buffer) and releases them in destroy. The per-partition matrices are
 * overwritten by update and start, so one instance holds the state of one light at a time.
 */
public class ShadowMap implements IDestroyable {
	/**
	 * The enum name becomes an SM_ define in the accumulation shader, so ssm becomes SM_SSM. vsm,
	 * esm, sevsm and evsm also select a moment-writing resolve pass and a float target in init.
	 */
	public static enum ShadowFilter {
		ssm, pcf, vsm, esm, sevsm, evsm
	}
	
	/**
	 * Pipeline plugin that runs the whole shadow pass for the light and casters last given to
	 * update. register and unregister do nothing, so all work happens when the pipeline executes
	 * it.
	 */
	public static class ShadowMapCommand implements ICommandPlugin {
		public static final String SHADOWMAP_GEOMETRY_NOMAT = "NoMat";
		
		public static final String SHADOWMAP_FRAMEBUFFER_DEFERRED = "deferred";
		public static final String SHADOWMAP_FRAMEBUFFER_SHADOW = "shadow";
		
		private final ShadowMap map;
		
		private Light light;
		private Array<IBoundable> objects;
		/**
		 * When true, execute skips setDefaultStates and update, so the partitions and light
		 * matrices from the last non-debug execution are drawn again.
		 */
		private boolean debugMode;
		/**
		 * Index of the only partition to render and accumulate; any negative value renders all of
		 * them.
		 */
		private int debugPartition;

		private ShadowMapCommand(ShadowMap map) {
			this.map = map;
			
			// Starts out rendering every partition with normal fitting.
			setDebugMode(false, -1);
		}
			
		/**
		 * Stores references only, and execute reads them on every run. The light must be set
		 * before the first execution, because init dereferences it.
		 */
		public void update(Light light, Array<IBoundable> objects) {
			this.light = light;
			this.objects = objects;
		}
		
		public void setDebugMode(boolean debugMode, int debugPartition) {
			this.debugMode = debugMode;
			this.debugPartition = debugPartition;
		}
		
		@Override
		public void register(PipelinePluginApi api) {
			
		}

		@Override
		public void unregister(PipelinePluginApi api) {
			
		}
		
		/**
		 * Any failure in init or isInitialized returns before any framebuffer or renderer binding,
		 * so the shadow pass is skipped for this execution.
		 */
		@Override
		public void execute(PipelinePluginApi api) {
			IGLApi glApi = api.getGLApi();
			IGL gl = api.getGL();
		
			GLc glc = gl.getGLc();
			
			// scene
			api.execute(Command.view("scene"));
			
			// projection and modelview
			Mat4x4 projMat = glc.getProjection().peek();
			// These are the camera matrices, peeked after the scene view is applied. init reads
			// projMat to tell an orthographic camera from a perspective one, and accumulate reuses
			// both for every partition.
			Mat4x4 viewMat = glc.getModelview().peek();
			
			// init
			boolean init = map.init(glApi, light, projMat);
			if (!init || !map.isInitialized(gl)) {
				return;
			}
			
			// unbind
			api.execute(Command.framebuffer(null));
			
			// bind renderer and framebuffer			
			Renderer renderer = api.bindRenderer();
			// The deferred framebuffer supplies the G-buffer depth for partition fitting, and the
			// depth and derivative textures for accumulation.
			Framebuffer fb = api.getFramebuffer(SHADOWMAP_FRAMEBUFFER_DEFERRED);
			
			// update light partitions
			if (!debugMode) {
				// In debug mode neither default states nor partition fitting run here.
				renderer.setDefaultStates();
			
				map.update(glApi, api.getSceneView(), GBuffer.getDepth(fb), light, objects);
			}
			
			// render shadowmaps
			boolean singleMode = debugPartition >= 0;
			// i walks all partitions while n counts only the ones drawn. The first drawn partition
			// gets pass 0 and overwrites the target, and later ones blend additively. Example:
			// debugPartition 2 draws only i = 2, with n = 0.
			for (int i = 0, n = 0; i < map.getNumPartitions(); i++) {
				if (!singleMode || i == debugPartition) {
					// start shadow map
					map.start(glApi, i);
					
					// render objects
					api.execute(Command.draw(SHADOWMAP_GEOMETRY_NOMAT));
					
					// end shadow map
					map.restoreState(glApi);
					
					// unbind renderer while filters run
					boolean computePass = map.resolvePass != null || map.blurPass != null;
					
					// The resolve and blur filters run their own passes, so the renderer is
					// released around blurShadowMap and bound again before accumulation. With
					// neither filter present it stays bound.
					if (computePass) {
						api.unbindRenderer();
					}
					
					map.blurShadowMap(glApi);
					
					if (computePass) {
						api.bindRenderer();
					}
					
					// bind default
					api.execute(Command.framebuffer(SHADOWMAP_FRAMEBUFFER_SHADOW));
					
					// accumulation
					map.accumulate(renderer, projMat, viewMat, fb, n++);
					
					// bind default
					api.execute(Command.framebuffer(null));
						
					// single mode?
					if (singleMode) {
						// The requested partition is done, so the remaining indices are not
						// scanned.
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Global switch shared by all instances. For directional lights it adds SM_PARALLELTEST to the
	 * accumulation shader, and it makes a change of light kind rebuild that shader.
	 */
	public static boolean PARALLEL_TEST = false;
	
	/**
	 * When set, updateGpuPartitions maps and unmaps the parameter buffer once, between the
	 * reduction writes and the partitioning pass.
	 */
	public static boolean AMD_WORKAROUND = false;
	
	// --------------------------------------------------- //
	
	private final Batch quadBatch;
	
	/**
	 * Sampler bindings for the accumulation shader, filled and cleared on every accumulate call.
	 */
	private final SamplerState samplers = new SamplerState();
	/**
	 * Additive blending, set in the constructor, used by accumulate for every pass after the
	 * first.
	 */
	private final RenderState renderState = new RenderState();

	/**
	 * Depth-only framebuffer that every partition renders into. Its depth attachment is replaced
	 * whenever the sample count or filter setup is rebuilt.
	 */
	private Framebuffer framebuffer;
	private int shadowMapSize;
	private boolean shadowMapMipmap;
	private int shadowMapAniso;
	/**
	 * Above 1 the depth attachment is multisampled, and the ssm and pcf filters get a resolve
	 * pass.
	 */
	private int shadowMapSamples;
	
	private ShadowFilter filter;
	
	private Filter.Kernel blurFilter;
	private int blurSize;
	
	/**
	 * Converts the depth attachment into the sampled shadow map. For the moment filters it writes
	 * moments; for ssm and pcf it exists only with multisampling.
	 */
	private Filter resolvePass;
	/**
	 * Present only when blurSize is above 1; it reads the resolved or raw map and writes
	 * shadowMapTarget through sampleTarget.
	 */
	private Filter blurPass;
	
	/**
	 * Intermediate target of the blur, null unless blurring.
	 */
	private RenderTarget sampleTarget;
	/**
	 * Filtered shadow map. When null, the depth attachment itself is what accumulate samples.
	 */
	private RenderTarget shadowMapTarget;
	
	// ------------------------------------------------- //
	
	private boolean depthAttachDirty;
	/**
	 * filterDirty rebuilds the resolve and blur passes and their targets, and also forces a new
	 * depth attachment.
	 */
	private boolean filterDirty;
	/**
	 * mapDirty rebuilds the accumulation shader, whose defines depend on the filter, size, mipmap,
	 * anisotropy and camera kind.
	 */
	private boolean mapDirty;
	
	// --
	
	private final Vec3 lightDirection = new Vec3();
	
	/**
	 * Per-partition light view and projection, filled by update and pushed onto the matrix stacks
	 * by start.
	 */
	private final Mat4x4[] lightViews = Mat4x4.allocate(4);
	private final Mat4x4[] lightProjs = Mat4x4.allocate(4);
	/**
	 * Per-partition bounds of the visible G-buffer points: light view space for directional
	 * lights, world space otherwise. The array length of 4 caps numPartitions.
	 */
	private final Box[] partitionBoxes = {
		Box.empty(), Box.empty(), Box.empty(), Box.empty()
	};
	/**
	 * Split distances as positive eye depths. Entry k starts partition k and entry numPartitions
	 * is the far end, so four partitions need five values.
	 */
	private final float[] partitionDepths = new float[4 + 1];
	
	private int numPartitions;
	
	/**
	 * Set by start and read by accumulate, so accumulate always uses the partition started last.
	 */
	private int activePartition;
	
	/**
	 * Tells readers of getPartitionBox which space the boxes are in; it is true for directional
	 * lights.
	 */
	private boolean partitionBoxInLightSpace;
	
	/**
	 * True only when all four compute shaders loaded and the parameter buffer exists. It chooses
	 * between GPU and CPU fitting in update.
	 */
	private boolean computeReady;
	/**
	 * Raised by setNumPartitions and by a change of camera or light kind, and consumed by init to
	 * rebuild the compute shaders.
	 */
	private boolean partitionsDirty;
	
	/**
	 * Camera and light kind the compute shaders were compiled for.
	 */
	private boolean cameraOrtho;
	private boolean directionalView;
	private ComputeShader clearShader;
	private ComputeShader reductionShader;
	private ComputeShader partitioningShader;
	private ComputeShader tightBoxShader;
	private ShaderUniform<Vec2> partitionPlane;
	private ShaderUniform<Vec2> tightPlane;
	private ShaderUniform<Vec2> reduceSize;
	private ShaderUniform<Vec2> tightReduceSize;
	private ShaderUniform<Mat4x4> tightProjInv;
	private ShaderUniform<Mat4x4> tightViewInv;
	private ShaderUniform<Mat4x4Array> tightViewInvs;
	/**
	 * Storage buffer shared by all compute passes. It is read as 2 skipped floats, 5 split depths,
	 * 1 skipped float and 24 box floats: 32 floats, or 128 bytes.
	 */
	private int paramBuffer;
	private int paramBufferSize;
	/**
	 * Box bounds copied from the buffer: four minimum xyz triples followed by four maximum
	 * triples, each in the [0, 1] range that scaleToRange expands.
	 */
	private float[] readback;
	
	private Shader accumShader;
	private ShaderUniform<Mat4x4> projInvUniform;
	private ShaderUniform<Mat4x4> eyeToLightUniform;
	private ShaderUniform<Vec2> depthPlaneUniform;
	private ShaderUniform<Vec2> partitionUniform;
	private ShaderUniform<Vec2> gbufferStepUniform;
	private ShaderUniform<Vec3> lightDirUniform;
	
	/**
	 * Camera and light kind the current accumulation shader was built for.
	 */
	private boolean lastCameraOrtho;
	private boolean lastDirectional;
	/**
	 * Both flags are read back from the generated defines. accumulate needs a valid derivative
	 * texture only when both are true.
	 */
	private boolean derivativeEnabled;
	private boolean accurateDerivative;
	
	// --
	
	private final Mat4x4 invView = new Mat4x4();
	/**
	 * Scratch matrices for the CPU path that map eye space into the space of each partition box.
	 */
	private final Mat4x4[] lightViewProjs = Mat4x4.allocate(4);
	/**
	 * Scratch corners of one partition box for the perspective light fit.
	 */
	private final Vec3[] frustumCorners = {
		new Vec3(), new Vec3(), new Vec3(), new Vec3(),
		new Vec3(), new Vec3(), new Vec3(), new Vec3()
	};
	
	// ------------------------------------------------- //
	
	private ShadowMapCommand command;
	
	/**
	 * Defaults go through the setters, so each changed value raises its dirty flag and the first
	 * init builds everything. setShadowMapMipmap(false) changes nothing and raises no flag. The
	 * quad starts at (-1, -1) with sides of 2, so one draw covers clip space.
	 */
	public ShadowMap() {
		// default settings
		setFilter(ShadowFilter.ssm);
		setBlurFilter(Filter.Kernel.gaussian);
		setBlurSize(1);
		
		// Starting from 0, this raises partitionsDirty, so the first init builds the compute
		// shaders.
		setNumPartitions(4);
		
		setShadowMapSize(1024);
		setShadowMapSamples(1);
		setShadowMapMipmap(false);
		setShadowMapAniso(16);
		
		// framebuffer
		framebuffer = new Framebuffer();
		
		// quad
		quadBatch = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, true, false, new IShapeRepresentation[] { new Quad(new Vec3(2, 0, 0), new Vec3(0, 2, 0), Vec2.ZERO).at(new Vec3(-1, -1, 0)) });
		
		// render state
		renderState.blending = TextureID.AlphaMode.Additive;
		
		// uniforms
		projInvUniform = new ShaderUniform<Mat4x4>("projInv", ShaderType.mat4);
		// These uniforms live as long as the object and are added to every rebuilt accumulation
		// shader; accumulate only changes their values.
		eyeToLightUniform = new ShaderUniform<Mat4x4>("eyeToLightCS", ShaderType.mat4);
		gbufferStepUniform = new ShaderUniform<Vec2>("gbufferStep", ShaderType.vec2);
		depthPlaneUniform = new ShaderUniform<Vec2>("plane", ShaderType.vec2);
		partitionUniform = new ShaderUniform<Vec2>("partition", ShaderType.vec2);
		lightDirUniform = new ShaderUniform<Vec3>("lightDir", ShaderType.vec3);
	}

	// ------------------------------------------------- //
	
	public void setFilter(ShadowFilter filter) {
		// The filter shapes both the shader defines and the filter targets, so it dirties both.
		if (this.filter != filter) {
			this.filter = filter;
			mapDirty = filterDirty = true;
		}
	}
	
	public ShadowFilter getFilter() {
		return filter;
	}

	public void setBlurFilter(Filter.Kernel blurFilter) {
		if (this.blurFilter != blurFilter) {
			this.blurFilter = blurFilter;
			filterDirty = true;
		}
	}

	public Filter.Kernel getBlurFilter() {
		return blurFilter;
	}

	public void setBlurSize(int blurSize) {
		// Only values above 1 create a blur pass and sampleTarget.
		if (this.blurSize != blurSize) {
			this.blurSize = blurSize;
			filterDirty = true;
		}
	}
	
	public int getBlurSize() {
		return blurSize;
	}
	
	public int getNumPartitions() {
		return numPartitions;
	}
	
	public void setNumPartitions(int numPartitions) {
		// Clamped to 1 through 4, the number of partition slots: 7 becomes 4 and 0 becomes 1. A
		// change rebuilds the compute shaders, because the tight-box pass compiles NUM_PARTITIONS
		// in.
		numPartitions = MathFunc.clamp(numPartitions, 1, this.partitionBoxes.length);
		if (this.numPartitions != numPartitions) {
			this.numPartitions = numPartitions;
			partitionsDirty = true;
		}
	}

	public int getShadowMapSize() {
		return shadowMapSize;
	}

	public void setShadowMapSize(int shadowMapSize) {
		// Used for both framebuffer dimensions and compiled into the shader as SM_SIZE.
		if (this.shadowMapSize != shadowMapSize) {
			this.shadowMapSize = shadowMapSize;
			mapDirty = true;
		}
	}

	public int getShadowMapSamples() {
		return shadowMapSamples;
	}

	public void setShadowMapSamples(int shadowMapSamples) {
		// Samples decide the resolve pass and the depth attachment, so they go through
		// filterDirty, which also renews the attachment.
		if (this.shadowMapSamples != shadowMapSamples) {
			this.shadowMapSamples = shadowMapSamples;
			filterDirty = true;
		}
	}

	public boolean isShadowMapMipmap() {
		return shadowMapMipmap;
	}

	public void setShadowMapMipmap(boolean shadowMapMipmap) {
		if (this.shadowMapMipmap != shadowMapMipmap) {
			this.shadowMapMipmap = shadowMapMipmap;
			// Mipmapping and anisotropy switch SM_DERIVATIVE in the shader and change the sampler
			// setup in init.
			mapDirty = true;
		}
	}

	public int isShadowMapAniso() {
		return shadowMapAniso;
	}

	public void setShadowMapAniso(int shadowMapAniso) {
		if (this.shadowMapAniso != shadowMapAniso) {
			this.shadowMapAniso = shadowMapAniso;
			mapDirty = true;
		}
	}
	
	/**
	 * These getters return the live array entries, which update and start overwrite.
	 */
	public final Mat4x4 getLightView(int partition) {
		return lightViews[partition];
	}
	
	public final Mat4x4 getLightProj(int partition) {
		return lightProjs[partition];
	}
	
	public final Box getPartitionBox(int partition) {
		return partitionBoxes[partition];
	}
	
	public final float getPartitionNear() {
		return partitionDepths[0];
	}
	
	/**
	 * Reads slot numPartitions, so with four partitions it returns slot 4.
	 */
	public final float getPartitionFar() {
		return partitionDepths[getNumPartitions()];
	}
	
	public boolean isPartitionBoxInLightSpace() {
		return partitionBoxInLightSpace;
	}
	
	// ------------------------------------------------- //
	
	public final boolean init(IGLApi api, Light light, Mat4x4 projMat) {
		// Brings GL resources in line with the current settings and returns whether the
		// framebuffer and filter targets initialized. Sections run in order: compute shaders on
		// partitionsDirty, accumulation shader on mapDirty, filters and targets on filterDirty,
		// depth attachment on depthAttachDirty, then sizing. Sampler setup runs only when one of
		// the last three sections rebuilt something. With nothing dirty, only the init calls of
		// the targets run.
		IGL gl = api.getGL();
		
		// light params
		boolean changed = false;
		
		// A zero in m[11] marks an orthographic camera projection; a perspective projection has a
		// nonzero value there.
		boolean cameraOrtho = projMat.m[11] == 0.0f;
		boolean directionalView = light.getLightType().isDirectional();
		
		// dirty?
		if (computeReady
				&& (this.cameraOrtho != cameraOrtho || this.directionalView != directionalView)) {
			// A different camera or light kind needs differently compiled compute shaders. The
			// check applies only once they were ready; before that, partitionsDirty alone triggers
			// the build.
			partitionsDirty = true;
		}
		
		// The accumulation shader compiles CAM_ORTHO in, so a camera change rebuilds it.
		mapDirty |= lastCameraOrtho != cameraOrtho;
		
		if (PARALLEL_TEST) {
			mapDirty |= lastDirectional != directionalView;
		}
		
		if (partitionsDirty) {
			partitionsDirty = false;
			
			// Cleared first, so an exit from the block leaves update on the CPU path. Exits
			// include no compute support and an unreadable shader source.
			this.computeReady = false;
			
			compute:
			if (gl.isSupported(GLApiExt.shaderCompute)) {
				// destroy
				destroyShaders(api);
				
				// code
				String code;
				try {
					code = Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/shadowMap.csh"));
				} catch (IOException e) {
					// Leaves the labeled block with computeReady still false.
					break compute;
				}
				
				///
				/// clear
				///
				String clearCode = withDefine(code, "PASS_CLEAR");
				
				// Each pass compiles the same source with a different PASS_ define, and its code
				// string is dropped once loaded.
				clearShader = new ComputeShader("clear", clearCode);
				clearShader.load(api);
				clearShader.setCode(null);
				
				///
				/// reduction
				///
				String reductionCode = withDefine(code, "PASS_REDUCTION");
				
				reduceSize = new ShaderUniform<Vec2>("reduceTexSize", ShaderType.vec2);
				ShaderUniform<Int> reduceTexUniform = new ShaderUniform<Int>("reduceTex", ShaderType.sampler2D);
				reduceTexUniform.setValue(new Int(0));
				
				reductionShader =  new ComputeShader("minMaxReduction", reductionCode);
				reductionShader.getState().addUniform(reduceTexUniform);
				reductionShader.getState().addUniform(reduceSize);
				reductionShader.load(api);
				reductionShader.setCode(null);
			
				///
				/// partitioning
				///
				String partitioningCode = withDefine(code, "PASS_PARTITIONING");
				if (cameraOrtho) {
					partitioningCode = withDefine(partitioningCode, "CAM_ORTHO");
				}
				
				partitionPlane = new ShaderUniform<Vec2>("plane", ShaderType.vec2);
				
				partitioningShader = new ComputeShader("logPartitioning", partitioningCode);
				partitioningShader.getState().addUniform(partitionPlane);
				partitioningShader.load(api);
				partitioningShader.setCode(null);
				
				///
				/// tight partitions
				///
				String tightCode = withDefine(code, "PASS_TIGHT_BOX");
				// The tight-box pass is compiled for the current partition count. It uses the same
				// 1000 scale that scaleToRange applies when reading its results.
				tightCode = withDefine(tightCode, "NUM_PARTITIONS " + numPartitions);
				tightCode = withDefine(tightCode, "FLOAT_QUANTIZE_MAX 1000");
				if (cameraOrtho) {
					tightCode = withDefine(tightCode, "CAM_ORTHO");
				}
				if (directionalView) {
					tightCode = withDefine(tightCode, "VIEW_ORTHO");
				}
				
				tightPlane = new ShaderUniform<Vec2>("plane", ShaderType.vec2);
				tightProjInv = new ShaderUniform<Mat4x4>("projInv", ShaderType.mat4);
				tightViewInv = new ShaderUniform<Mat4x4>("viewInv", ShaderType.mat4);
				// Directional lights get one eye-to-light matrix per partition, sent as a
				// four-element array under the same name viewInv. Other lights use the single
				// inverse view.
				tightViewInvs = new ShaderUniform<Mat4x4Array>("viewInv", ShaderType.mat4, 4);
				tightReduceSize = new ShaderUniform<Vec2>("reduceTexSize", ShaderType.vec2);
				ShaderUniform<Int> tightReduceTexUniform = new ShaderUniform<Int>("reduceTex", ShaderType.sampler2D);
				tightReduceTexUniform.setValue(new Int(0));
				
				tightBoxShader = new ComputeShader("tightBox", tightCode);
				tightBoxShader.getState().addUniform(tightReduceTexUniform);
				tightBoxShader.getState().addUniform(tightReduceSize);
				tightBoxShader.getState().addUniform(tightPlane);
				tightBoxShader.getState().addUniform(tightProjInv);
				if (directionalView) {
					tightBoxShader.getState().addUniform(tightViewInvs);
				} else {
					tightBoxShader.getState().addUniform(tightViewInv);
				}
				tightBoxShader.load(api);
				tightBoxShader.setCode(null);
				
				///
				/// param buffer
				///
				readback = new float[12 * (1 + 1)];
				// 24 box floats plus 8 floats (2 skipped, 5 split depths, 1 skipped), times 4
				// bytes: 4 * (8 + 24) = 128.
				paramBufferSize = 4 * (8 + readback.length);
				paramBuffer = gl.glGenBuffer();
				
				// GL_SHADER_STORAGE_BUFFER, GL_DYNAMIC_DRAW
				gl.glBindBuffer(37074, paramBuffer);
				gl.glBufferData(37074, paramBufferSize, null, 35048);
				gl.glBindBuffer(37074, 0);
				
				///
				/// upload
				///
				boolean errors = paramBuffer == 0 || clearShader == null || reductionShader == null || partitioningShader == null || tightBoxShader == null;
				// Any unloaded shader or a zero buffer name keeps computeReady false, so update
				// uses the CPU path.
				errors |= !clearShader.isLoaded() || !reductionShader.isLoaded() || !partitioningShader.isLoaded() || !tightBoxShader.isLoaded();
				
				// update ready
				this.cameraOrtho = cameraOrtho;
				this.directionalView = directionalView;
				this.computeReady = !errors;
			}
		}
		
		if (mapDirty) {
			mapDirty = false;
			changed = true;
			
			if (accumShader != null) {
				accumShader.unload(api);
				accumShader = null;
			}
			
			int glVersion = IxleDex.get().getGlslVersion();
			boolean glsl130 = glVersion >= 130;
			// Mipmaps or anisotropy turn on the derivative defines, and they also force the GLSL
			// 130 headers below.
			boolean shadowMapDerivative = shadowMapAniso > 1 || shadowMapMipmap;
			
			//
			// COMMON CODE
			///
			String code = ShaderGenerator.N_DECOMPRESS_DEFINE;
			
			// pcf gives #define SM_PCF, and a size of 1024 gives #define SM_SIZE 1024.
			code = code + "#define SM_" + filter.name().toUpperCase() + "\n";
			code = code + "#define SM_SIZE " + shadowMapSize + "\n";
			
			code = code + "#define SM_PARTITIONTEST\n";
			code = code + "#define SM_FRUSTUMTEST\n";
			code = code + "#define SM_BACKGROUNDTEST\n";
			
			if (PARALLEL_TEST && directionalView) {
				code = code + "#define SM_PARALLELTEST\n";
			}
			
			if (shadowMapDerivative) {
				code = code + "#define SM_DERIVATIVE\n";
				code = code + "#define SM_DERIVATIVE_ACCURATE\n";
			}
			
			code = code + "#define SM_DEPTHSCALE\n";
			
			// filter specific code
			switch (filter) {
				case pcf:
					code = code + "#define PCF_SAMPLES 3\n";
					code = code + "#define PCF_RADIUS 1.0\n";
					code = code + "#define SM_BIAS 0.006\n";
					code = code + "#define SM_SCALE 0.999\n";
					break;
				case ssm:
					code = code + "#define SM_BIAS 1.0E-4\n";
					code = code + "#define SM_SCALE 0.999\n";
					break;
				case vsm:
					code = code + "#define VSM_MIN_VARIANCE 1.0E-6\n";
					break;
				case esm:
					// Appends 88.0, matching the exponent in the esm resolve snippet below.
					code = code + "#define ESM_EXPONENT " + MathFunc.abs(88.0f) + "\n";
					break;
				case sevsm:
				case evsm:
					// These exponents match the 42 and -38 used by the sevsm and evsm resolve
					// snippets.
					code = code + "#define EVSM_EXPONENTS_POS 42.0\n";
					code = code + "#define EVSM_EXPONENTS_NEG -38.0\n";
					code = code + "#define EVSM_DERIVATION 1.0E-4\n";
					break;
			}
			
			code = code + "#define LIGHT_BLEED 0.2\n";
			
			// cam projection
			if (cameraOrtho) {
				code = code + "#define CAM_ORTHO\n";
			}
		
			// Restarts line numbering for the shader file text that follows the generated defines.
			code = code + "#line 0\n";
			
			///
			/// SHADER
			///			
			String vs = null;
			String fs = null;
			try {
				String vsHeader = "";
				String fsHeader = "";
				
				if (shadowMapDerivative || glsl130) {
					// The headers map attribute, varying, texture2D and gl_FragColor onto GLSL 130
					// keywords, so the same sources compile with or without them.
					vsHeader = "#version 130\n#define attribute in\n#define varying out\n#line 0\n";
					fsHeader = "#version 130\n#define varying in\n#define texture2D texture\n#define gl_FragColor fragColor\nout vec4 fragColor;\n#line 0\n";
				}
				
				vs = vsHeader + code + Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/screenQuadWithView.vsh"));
				fs = fsHeader + code + Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/shadowMap.fsh"));
			} catch (IOException e) {
				Log.printStack(e);
			}
			
			Shader shader = new Shader(null, vs, fs);
		
			ShaderUniform<Int> shadowMapTexUniform = new ShaderUniform<Int>("shadowMapTex", ShaderType.sampler2D);
			ShaderUniform<Int> depthTexUniform = new ShaderUniform<Int>("depthTex", ShaderType.sampler2D);
			ShaderUniform<Int> derivativeTexUniform = new ShaderUniform<Int>("derivativeTex", ShaderType.sampler2D);
			
			shadowMapTexUniform.setValue(new Int(0));
			depthTexUniform.setValue(new Int(1));
			derivativeTexUniform.setValue(new Int(2));
			
			ShaderState state = shader.getState();
			
			state.addUniform(shadowMapTexUniform);
			state.addUniform(depthTexUniform);
			state.addUniform(derivativeTexUniform);
			state.addUniform(projInvUniform);
			state.addUniform(eyeToLightUniform);
			state.addUniform(depthPlaneUniform);
			state.addUniform(partitionUniform);
			state.addUniform(gbufferStepUniform);
			state.addUniform(lightDirUniform);
			
			// The previous shader was already unloaded, so a failed load leaves accumShader null
			// and isInitialized false.
			if (shader.load(api)) {
				shader.setVertexCode(null);
				shader.setFragmentCode(null);
				
				accumShader = shader;
				lastCameraOrtho = cameraOrtho;
				lastDirectional = directionalView;
				
				// Taken from the generated text rather than the settings, so accumulate's
				// derivative checks follow exactly what was compiled.
				derivativeEnabled = code.contains("#define SM_DERIVATIVE\n");
				accurateDerivative = derivativeEnabled && code.contains("#define SM_DERIVATIVE_ACCURATE\n");
			}
		}
		
		if (filterDirty) {
			filterDirty = false;
			// A new sample count or filter also needs a new depth attachment.
			depthAttachDirty = true;
			changed = true;
			
			// destroy current filters
			destroyFilters(api);
			
			///
			/// Filter Shaders
			///
			
			String code;
			
			// variance shadow mapping
			code = "";
			// Each snippet is handed to Filter with its #SAMPLE# and #OUT# tokens. vsm stores
			// depth, and its square widened by a quarter of the squared screen-space depth
			// gradient.
			code = code + "float d = float(#SAMPLE#);\n";
			code = code + "vec2 dXy = vec2(dFdx(d), dFdy(d));\n";
			code = code + "#OUT# = vec2(d, d * d + 0.25 * dot(dXy, dXy));";
			
			String vsm = code;
			
			// exponential shadow mapping
			code = "";
			// Depth is remapped from [0, 1] to [-1, 1] before exponentiating: 0.75 becomes 0.5,
			// giving exp(44).
			code = code + "float d = float(#SAMPLE#) * 2.0 - 1.0;\n";
			code = code + "#OUT# = exp(88.0 * d);";
			
			String esm = code;
			
			// exponential variance shadow mapping (single component)
			code = "";
			code = code + "float d = float(#SAMPLE#) * 2.0 - 1.0;\n";
			code = code + "float m = exp(42.0 * d);\n";
			code = code + "#OUT# = vec2(m, m * m);";
			
			String sevsm = code;
			
			// exponential variance shadow mapping
			code = "";
			code = code + "float d = float(#SAMPLE#) * 2.0 - 1.0;\n";
			code = code + "vec2 moments = exp(vec2(42.0, -38.0) * d);\n";
			// The negative-exponent moment is negated, so the four channels hold m+, -m-, and
			// their squares.
			code = code + "moments.y = -moments.y;\n";
			code = code + "#OUT# = vec4(moments, moments * moments);";
			
			String evsm = code;
			
			// multisampling or blur?
			boolean passMSAA = shadowMapSamples > 1;
			boolean passBLUR = blurSize > 1;

			// Channel count of the filtered map: 2 for vsm and sevsm, 1 for esm, 4 for evsm, and 1
			// for ssm and pcf. The blur pass is built with it.
			int components = 1;
			
			// create targets
			switch (filter) {
				case vsm:
					components = 2;
					resolvePass = new Filter(api, null, 1, shadowMapSamples, 2, vsm);
					sampleTarget = passBLUR ? new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RG, GLEnums.DataType.Float, GLEnums.InternalFormat.RG32f) : null;
					shadowMapTarget = new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RG, GLEnums.DataType.Float, GLEnums.InternalFormat.RG32f);
					break;
				case esm:
					components = 1;
					resolvePass = new Filter(api, null, 1, shadowMapSamples, 1, esm);
					sampleTarget = passBLUR ? new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.Red, GLEnums.DataType.Float, GLEnums.InternalFormat.R32f) : null;
					shadowMapTarget = new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.Red, GLEnums.DataType.Float, GLEnums.InternalFormat.R32f);
					break;
				case sevsm:
					components = 2;
					resolvePass = new Filter(api, null, 1, shadowMapSamples, 2, sevsm);
					sampleTarget = passBLUR ? new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RG, GLEnums.DataType.Float, GLEnums.InternalFormat.RG32f) : null;
					shadowMapTarget = new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RG, GLEnums.DataType.Float, GLEnums.InternalFormat.RG32f);
					break;
				case evsm:
					components = 4;
					resolvePass = new Filter(api, null, 1, shadowMapSamples, 4, evsm);
					sampleTarget = passBLUR ? new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RGBA, GLEnums.DataType.Float, GLEnums.InternalFormat.RGBA32f) : null;
					shadowMapTarget = new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RGBA, GLEnums.DataType.Float, GLEnums.InternalFormat.RGBA32f);
					break;
				default:
					// ssm and pcf keep raw depth. A resolve pass exists only with multisampling,
					// and a float target only when multisampling or a blur needs one. With
					// neither, shadowMapTarget stays null and accumulate samples the depth
					// attachment.
					if (passMSAA) {
						resolvePass = new Filter(api, null, 1, shadowMapSamples, 1, null);
					}
					sampleTarget = passBLUR ? new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.Red, GLEnums.DataType.Float, GLEnums.InternalFormat.R32f) : null;
					shadowMapTarget = passBLUR || passMSAA ? new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.Red, GLEnums.DataType.Float, GLEnums.InternalFormat.R32f) : null;
					break;
			}
			
			// blur filter
			if (passBLUR) {
				// The blur filter always has a sample count of 1, because it reads an already
				// resolved or single-sample map.
				blurPass = new Filter(api, blurFilter, blurSize, 1, components, false, null);
			}
		}
		
		// create or modify depthbuffer
		if (depthAttachDirty) {
			depthAttachDirty = false;
			changed = true;
			
			// Depth attachment with the current sample count. attach hands back the previous one,
			// which is destroyed.
			RenderTarget depthRT = new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.Depth, GLEnums.DataType.UByte, null, shadowMapSamples);
			
			RenderTarget prevDepth = framebuffer.attach(gl, depthRT, GLEnums.Attachment.Depth);
			if (prevDepth != null) {
				prevDepth.destroy(api);
			}
		}
		
		// framebuffer
		boolean valid = framebuffer.init(gl, shadowMapSize, shadowMapSize);
		
		// sample buffer
		if (sampleTarget != null) {
			// Every target is sized to the square map on each call, and valid becomes false if any
			// of them fails.
			valid &= sampleTarget.init(gl, shadowMapSize, shadowMapSize);
		}
		
		// shadow map RT
		if (shadowMapTarget != null) {
			valid &= shadowMapTarget.init(gl, shadowMapSize, shadowMapSize);
		
			// configure sampler
			if (changed) {
				// Sampler parameters are set only after a rebuild, since an unchanged texture
				// keeps its earlier settings.
				TextureID texture = shadowMapTarget.getTexture();
				
				texture.bind(gl);
				
				// min filter: GL_LINEAR_MIPMAP_NEAREST or GL_LINEAR
				gl.glTexParameter(texture.target, 10241, shadowMapMipmap ? 9985 : 9729);
				
				// max anisotropy
				gl.glTexParameter(texture.target, 34046, shadowMapAniso);
				
				// wrap: GL_CLAMP_TO_BORDER
				gl.glTexParameter(texture.target, 10242, 33069);
				gl.glTexParameter(texture.target, 10243, 33069);
				
				texture.unbind(gl);
			}
		}
		
		// depth texture
		{
			// When shadowMapTarget is null, accumulate samples this depth texture, so it gets the
			// mipmap, anisotropy and border settings. Otherwise it only feeds the filter passes
			// and uses plain linear filtering, anisotropy 1 and edge clamping. Multisample
			// textures take no sampler parameters and are skipped.
			TextureID texture = framebuffer.getRenderTarget(GLEnums.Attachment.Depth).getTexture();
		
			// configure sampler (skipped for GL_TEXTURE_2D_MULTISAMPLE)
			if (changed && texture.target != 37120) {
				boolean hwSampling = shadowMapTarget == null;
				
				texture.bind(gl);
				
				// min filter: GL_LINEAR_MIPMAP_NEAREST or GL_LINEAR
				gl.glTexParameter(texture.target, 10241, hwSampling && shadowMapMipmap ? 9985 : 9729);
				
				// max anisotropy
				gl.glTexParameter(texture.target, 34046, hwSampling ? shadowMapAniso : 1);
				
				// wrap: GL_CLAMP_TO_BORDER or GL_CLAMP_TO_EDGE
				gl.glTexParameter(texture.target, 10242, hwSampling ? 33069 : 33071);
				gl.glTexParameter(texture.target, 10243, hwSampling ? 33069 : 33071);
				
				texture.unbind(gl);
			}
		}
		
		return valid;
	}
	
	private static String withDefine(String code, String def) {
		// find index to insert define after
		int index = MathFunc.max(code.indexOf("#version"), code.lastIndexOf("extension"));
		if (index >= 0) {
			index = code.indexOf("\n", index + 1);
		}
		
		if (index >= 0) {
			StringBuilder builder = new StringBuilder(code);
			
			// insert after index + 1
			builder.insert(index + 1, "#define " + def + "\n");
			return builder.toString();
		}
		else {
			return "#define " + def + "\n#line 0\n" + code;
		}
	}
	
	/**
	 * A resolve pass must work without a temporary target and a blur pass must have one. This
	 * matches blurShadowMap, which gives the resolve pass no intermediate and gives the blur
	 * sampleTarget.
	 */
	public final boolean isInitialized(IGL gl) {
		boolean initState = true;
		
		// framebuffer
		initState &= framebuffer.isValid(gl);
		
		// shader
		initState &= accumShader != null;
		
		// filter
		if (resolvePass != null) {
			initState &= resolvePass.isInitialized() && resolvePass.isRequireTmpRT() == false;
		}
		
		if (blurPass != null) {
			initState &= blurPass.isInitialized() && blurPass.isRequireTmpRT();
		}
		
		return initState;
	}
	
	/**
	 * Fits the partitions to the depth in targetRT, then fits a light projection per partition to
	 * both its box and the casters in objects. Directional lights get orthographic fits and an
	 * eye-space light direction for the accumulation shader. Other lights get perspective fits
	 * from the light position.
	 */
	public final void update(IGLApi api, SceneView view, RenderTarget targetRT, Light light, Array<IBoundable> objects) {
		PerspectiveProjection proj = view.getProjection().getPerspective();
		
		Mat4x4 viewMat = view.getModelview().getMatrix();
		
		LightType lightType = light.getLightType();
		
		// Both fitting paths depend on this, so it is set before either runs.
		partitionBoxInLightSpace = lightType.isDirectional();
		
		if (this.computeReady) {
			// GPU partitions
			updateGpuPartitions(api, proj, viewMat, targetRT, light);
		} else {	
			// Scopes the pooled float buffer that fitPartitionsToDepth takes for the depth
			// read-back.
			BufferPool.push();
			
			// CPU partitions
			fitPartitionsToDepth(api, targetRT, proj, viewMat, light);
			
			BufferPool.pop();
		}
		
		// light
		if (light.getLightType().isDirectional()) {
			fitOrthoPartitions(objects, light);
		} else {
			fitPerspectivePartitions(objects, light);
		}
		
		if (lightType.isDirectional()) {
			// Negated to point toward the light, then taken into eye space by the camera view
			// matrix.
			Vec4 lightDir = LocalMemory.get().vec4_1.set(light.getPositionOrDirection());
			lightDir.multiply(lightDir, -1);
			
			viewMat.multiply(lightDir, lightDir);
			
			lightDirection.set(lightDir);
		}
	}

	/**
	 * Expands the quantized bounds from [0, 1] to [-1000, 1000]: 0 gives -1000, 0.5 gives 0 and 1
	 * gives 1000.
	 */
	private static float scaleToRange(float depth) {
		return ((depth * 2.0f) - 1.0f) * 1000.0f;
	}

	/**
	 * Runs four compute passes over the storage buffer bound at index 0: clear, min/max depth
	 * reduction, split computation and tight partition boxes. It then maps the buffer and copies
	 * the split depths and box bounds back into the CPU-side arrays. The depth texture stays bound
	 * for all passes.
	 */
	private final void updateGpuPartitions(IGLApi api, PerspectiveProjection proj, Mat4x4 viewMat, RenderTarget targetRT, Light light) {
		IGL gl = api.getGL();
		
		// memory
		LocalMemory memory = LocalMemory.get();
	
		// inv view
		invView.inverse(viewMat);
		
		// directional light?
		boolean directional = light.getLightType().isDirectional();
		
		// depth dims
		TextureID textureID = targetRT.getTexture();
		
		int width = textureID.getWidth();
		int height = textureID.getHeight();
		
		int clearX = 1;
		int clearY = 1;
		
		// 64 pixels per work group
		int reduceX = (width + 64 - 1) / 64;
		int reduceY = (height + 64 - 1) / 64;
		
		// buffers (GL_SHADER_STORAGE_BUFFER)
		gl.glBindBufferRange(37074, 0, paramBuffer, 0, paramBufferSize);
		
		// bind depth
		textureID.bind(gl);
		
		// clear buffer
		clearShader.bind(gl);
		// A single work group resets the buffer.
		clearShader.setWorkGroup(clearX, clearY, 1);
		clearShader.run(gl);
		clearShader.unbind(gl);
		
		// min/max reduction
		reduceSize.setValue(memory.vec2_1.set(width - 1, height - 1));
		// The shader gets the last texel index per axis, for example 1919 by 1079.
		reductionShader.bind(gl);
		reductionShader.sendUniforms(gl);
		reductionShader.setWorkGroup(reduceX, reduceY, 1);
		reductionShader.run(gl);
		reductionShader.unbind(gl);
		
		// GL_SHADER_STORAGE_BARRIER_BIT
		gl.glMemoryBarrier(8192);
		
		// Mapping read-only here touches the buffer once between the two passes; the mapped
		// contents are not read.
		if (AMD_WORKAROUND) {
			// amd workaround (GL_READ_ONLY)
			gl.glMapBuffer(37074, 35000);
			gl.glUnmapBuffer(37074);
		}
		
		// partition depths
		assert cameraOrtho == (proj.getMatrix().m[11] == 0.0f);
		
		setPlaneUniform(partitionPlane, proj.getMatrix());
		
		partitioningShader.bind(gl);
		partitioningShader.sendUniforms(gl);
		// One work group per split boundary, numPartitions + 1 of them, so five for four
		// partitions.
		partitioningShader.setWorkGroup(numPartitions + 1, 1, 1);
		partitioningShader.run(gl);
		partitioningShader.unbind(gl);
		
		// tight partitions
		assert cameraOrtho == (proj.getMatrix().m[11] == 0.0f);
		
		setPlaneUniform(tightPlane, proj.getMatrix());
		
		Mat4x4 projMatInv = memory.mtx_1.inverse(proj.getMatrix());
		tightProjInv.setValue(projMatInv);
		
		assert directional == directionalView;
		
		// Builds the same light view as the CPU path, and view times invView maps camera eye space
		// into each partition's light space. The up vector switches to Z when the direction is
		// nearly parallel to Y, where lookAt with a Y up vector degenerates.
		if (directional) {
			Mat4x4Array viewInvs = tightViewInvs.getValue();
			
			for (int i = 0; i < numPartitions; i++) {
				Vec3 origin = memory.vec_1.setZero();
				Vec3 dir = memory.vec_2.set(light.getPositionOrDirection());
				Vec3 up = MathFunc.abs(dir.dot(Vec3.AXIS_Y)) >= 0.999f ? Vec3.AXIS_Z : Vec3.AXIS_Y;
				
				Mat4x4 view = getLightView(i);
				view.lookAt(origin, dir, up);
				
				Mat4x4 viewInv = memory.mtx_1.multiply(view, invView);
				
				viewInvs.set(i, viewInv);
			}
			
			// update
			tightViewInvs.updateValue(viewInvs);
		} else {
			// update
			tightViewInv.updateValue(invView);
		}
		
		// reduction buffer size
		tightReduceSize.setValue(memory.vec2_1.set(width - 1, height - 1));
		tightBoxShader.bind(gl);
		tightBoxShader.sendUniforms(gl);
		tightBoxShader.setWorkGroup(reduceX, reduceY, 1);
		tightBoxShader.run(gl);
		tightBoxShader.unbind(gl);
		
		// unbind depth
		textureID.unbind(gl);
		
		// The tight-box writes must be visible before the buffer is mapped. The read then skips 2
		// floats, takes 5 split depths, skips 1 float and takes 24 box floats.
		gl.glMemoryBarrier(8192);
		
		// buffer (GL_READ_ONLY)
		FloatBuffer floatBuffer = gl.glMapBuffer(37074, 35000).asFloatBuffer();
		
		// skip
		floatBuffer.position(floatBuffer.position() + 2);
		
		// read
		floatBuffer.get(partitionDepths);
		
		// skip
		floatBuffer.position(floatBuffer.position() + 1);
		
		// read
		floatBuffer.get(readback);
		
		// unmap
		gl.glUnmapBuffer(37074);
		
		// apply
		for (int i = 0; i < numPartitions; i++) {
			// Minimum corners sit at floats 0 to 11 and maximum corners at 12 to 23. Partition 1
			// reads its minimum from 3 to 5 and its maximum from 15 to 17.
			int rIndex = i * 3;
			int rIndex1 = (i + 4) * 3;
			
			partitionBoxes[i].getMin().set(
				scaleToRange(readback[rIndex]),
				scaleToRange(readback[rIndex + 1]),
				scaleToRange(readback[rIndex + 2])
			);
			
			partitionBoxes[i].getMax().set(
				scaleToRange(readback[rIndex1]),
				scaleToRange(readback[rIndex1 + 1]),
				scaleToRange(readback[rIndex1 + 2])
			);
		}
		
		// unbind
		gl.glBindBufferRange(37074, 0, 0, 0, 0);
	}

	/**
	 * CPU form of the partition fit. It reads the whole depth texture back, finds the nearest and
	 * farthest non-background depth, and splits that range logarithmically. It then grows each
	 * partition box over the unprojected pixels that fall into it. Two full passes over width
	 * times height values run per call.
	 */
	private final void fitPartitionsToDepth(IGLApi api, RenderTarget targetRT, PerspectiveProjection proj, Mat4x4 viewMat, Light light) {
		IGL gl = api.getGL();
		
		// memory
		LocalMemory memory = LocalMemory.get();
	
		// inv view
		invView.inverse(viewMat);
		
		// directional light?
		boolean directional = light.getLightType().isDirectional();
		
		// depth dims
		int width = targetRT.getWidth();
		int height = targetRT.getHeight();
		
		// buffer depth values
		FloatBuffer depthBuffer = BufferPool.useFloatBuffer(width * height);
		
		// temp framebuffer
		Framebuffer tmpFB = new Framebuffer();
		// glReadPixels needs the depth texture attached to a bound framebuffer. The texture is
		// detached again before the temporary framebuffer is destroyed.
		tmpFB.attach(gl, targetRT, GLEnums.Attachment.Depth);
		tmpFB.init(gl, width, height);

		// read buffer (GL_DEPTH_COMPONENT, GL_FLOAT)
		tmpFB.start(gl);
		gl.glReadPixels(0, 0, width, height, 6402, 5126, depthBuffer);
		tmpFB.end(gl);
	
		// destroy
		tmpFB.dettach(gl, GLEnums.Attachment.Depth);
		tmpFB.destroy(api);
		
	
		// min/max depth
		float minDepth = 1.0f;
		float maxDepth = 0.0f;
		
		// find depth min/max
		for (int i = 0; i < height; ++i) {
			for (int j = 0; j < width; ++j) {
				int index = j + i * width;
				
				float depth = depthBuffer.get(index);
				// Depth 1.0 is the cleared background and is ignored. If every pixel is
				// background, min and max keep their start values of 1 and 0.
				if (depth != 1.0f) {
					minDepth = MathFunc.min(minDepth, depth);
					maxDepth = MathFunc.max(maxDepth, depth);
				}
			}
		}
		
		// depthToZ returns eye-space z; negating it gives the positive distances that
		// partitionDepths holds.
		float nearDepth = -proj.depthToZ(minDepth);
		float farDepth = -proj.depthToZ(maxDepth);
		
		// logarithmic distribution
		partitionDepths[0] = nearDepth;
		
		// Split k sits at near * (far / near)^(k / n). With near 1, far 100 and four partitions,
		// the splits are 1, 3.16, 10, 31.6 and 100.
		float depthRatio = farDepth / nearDepth;
		for (int i = 1; i < numPartitions; i++) {
			partitionDepths[i] = nearDepth * MathFunc.pow(depthRatio, (float) i / numPartitions);
		}
		
		partitionDepths[numPartitions] = farDepth;
		
		// light bounding box
		for (int i = 0; i < numPartitions; i++) {
			Box partitionBox = partitionBoxes[i];
			// Boxes start inverted, with min at the largest value and max at the smallest, so the
			// first point sets both.
			partitionBox.getMin().set(Vec3.MAX_VALUE);
			partitionBox.getMax().set(Vec3.MIN_VALUE);
		
			Mat4x4 lightViewProj = lightViewProjs[i];
			
			// view to light space?
			if (partitionBoxInLightSpace) {
				assert directional;
			
				Vec3 origin = memory.vec_1.setZero();
				Vec3 dir = memory.vec_2.set(light.getPositionOrDirection());
				Vec3 up = MathFunc.abs(dir.dot(Vec3.AXIS_Y)) >= 0.999f ? Vec3.AXIS_Z : Vec3.AXIS_Y;
				
				Mat4x4 view = getLightView(i);
				view.lookAt(origin, dir, up);
				
				lightViewProj.multiply(view, invView);
			} else {
				// use inverse view
				lightViewProj.set(invView);
			}
		}
		
		// fit
		Mat4x4 projMatInv = memory.mtx_1.inverse(proj.getMatrix());
		
		for (int i = 0; i < height; ++i) {
			// Row 0 maps to NDC y -1 and the last row to +1; columns map to x the same way.
			float ndcY = (((float) i) / (height - 1)) * 2.0f - 1.0f;
			
			for (int j = 0; j < width; ++j) {
				int index = j + i * width;
				
				float depth = depthBuffer.get(index);
				if (depth != 1.0f) {
					float ndcX = (((float) j) / (width - 1)) * 2.0f - 1.0f;
					
					// depth to view depth
					float eyeDepth = proj.depthToZ(depth);
					
					// find partition
					int partition = 0;
					
					// Scans from the farthest split down and takes the first one the distance
					// reaches; anything nearer than split 1 falls to partition 0. With splits 1,
					// 3.16, 10 and 31.6, a distance of 15 fails 31.6 and passes 10, giving
					// partition 2.
					for (int k = numPartitions - 1; k > 0; k--) {
						if (-eyeDepth >= partitionDepths[k]) {
							partition = k;
							break;
						}
					}

					// partition
					Box partitionBox = partitionBoxes[partition];
					Mat4x4 lightViewProj = lightViewProjs[partition];
					
					// box corners
					Vec3 boxMin = partitionBox.getMin();
					Vec3 boxMax = partitionBox.getMax();
					
					// NDC
					Vec3 ndc = memory.vec_1;
					
					// The pixel is unprojected at NDC depth 0 and then scaled by eyeDepth / z.
					// This slides it along the same view ray to the pixel's real eye depth before
					// it goes into box space.
					ndc.set(ndcX, ndcY, 0.0f);
					
					// NDC to eye
					projMatInv.multiply(ndc, ndc);
					
					// eye pos
					ndc.multiply(eyeDepth / ndc.z);
					
					// to light
					lightViewProj.multiply(ndc, ndc);
					
					// min/max
					boxMin.min(boxMin, ndc);
					boxMax.max(boxMax, ndc);
				}
			}
		}
	}
	
	/**
	 * For each partition, re-centers an orthographic light view on the box and extends the near
	 * plane toward the light, so casters between the light and the box still land in the map. The
	 * box must be in light view space, and it is rewritten in place relative to the new center,
	 * which changes what getPartitionBox returns.
	 */
	private final void fitOrthoPartitions(Array<IBoundable> objects, Light light) {
		// memory
		LocalMemory memory = LocalMemory.get();
		
		// light partition setup
		for (int i = 0; i < numPartitions; i++) {
			Mat4x4 proj = getLightProj(i);
			Mat4x4 view = getLightView(i);
			
			Box box = partitionBoxes[i];
			Vec3 boxMin = box.getMin();
			Vec3 boxMax = box.getMax();
		
			// adjust plane
			Plane plane = memory.plane;
			
			// planar light dir
			Vec3 center = memory.vec_1;
			Vec3 dir = memory.vec_2.set(light.getPositionOrDirection());
			Vec3 up = MathFunc.abs(dir.dot(Vec3.AXIS_Y)) >= 0.999f ? Vec3.AXIS_Z : Vec3.AXIS_Y;
			
			// center
			box.getCenter(center);
			// The center takes the box's largest z, the face nearest the light in a view looking
			// down -z. After the subtraction below, boxMax.z is 0 and boxMin.z is minus the box
			// depth.
			center.z = boxMax.z;
			
			// range to center
			boxMin.subtract(boxMin, center);
			boxMax.subtract(boxMax, center);
		
			// world pos of new center
			Mat4x4 viewInv = memory.mtx_1.inverse(view);
			// Uses the light view built earlier in update to take the center back to world space.
			// dir then becomes a look target one direction length past it.
			viewInv.transform(center, center);
			
			// offset center along old center
			dir.add(dir, center);
			
			// view orientation
			view.lookAt(center, dir, up);
			
			// plane through the new center
			plane.setFromNormal(memory.vec_1.subtract(center, dir), center);
			
			// frustum
			Frustum frustum = memory.frustum;
		
			// update frustum
			proj.setOrthographicProjection(boxMin.x, boxMax.x, boxMin.y, boxMax.y, boxMax.z - 1e9f, boxMax.z);
			// The provisional projection reaches 1e9 units back toward the light from the box
			// face, so its frustum catches casters along the whole way. The plane passes through
			// the new center with normal center minus target, which is the negated light
			// direction.
			frustum.update(proj, view);
			
			// nearest z
			float minZ = -Float.MAX_VALUE;
			
			// find surfaces that intersect with light frustum
			for (IBoundable bounds : objects) {
				IVolume volume = bounds.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));
				if (volume != null) {
					IVolume casterVolume = volume;
					
					if (casterVolume.insideFrustum(frustum)) {
						float vz = casterVolume.distanceToPlane(plane, false);
						
						// minZ ends as the largest caster distance, or -Float.MAX_VALUE when no
						// caster is inside.
						minZ = MathFunc.max(minZ, vz);
					}
				}
			}
			
			// push plane back to minZ
			minZ = MathFunc.min(0.0f, MathFunc.min(0.0f, -minZ));
			
			// bias
			float zBias = 0.05f;
			// Because boxMax.z is 0, near is min(0, -minZ) - 0.05 and far is -boxMin.z + 0.05.
			// Example: a box spanning z -20 to -5 with a largest caster distance of 8 gives near
			// -8.05 and far 15.05. With no caster, near is -0.05.
			float vertBias = 0.05f;
			
			// final projection
			proj.setOrthographicProjection(
				boxMin.x, boxMax.x,
				boxMin.y - vertBias, boxMax.y + vertBias,
				minZ + boxMax.z - zBias, -boxMin.z + zBias
			);
		}
	}

	/**
	 * For a light with a position, aims a perspective view from the light at each partition box,
	 * here in world space. The vertical and horizontal field of view come from the angles of the
	 * box's eight corners. Near and far come from the box and from casters in front of it. The six
	 * stack vectors taken here are freed at the end and must stay paired.
	 */
	private final void fitPerspectivePartitions(Array<IBoundable> objects, Light light) {
		// memory
		LocalMemory memory = LocalMemory.get();
		
		// vectors
		Vec3 eye = MemoryStack.useVec3();
		Vec3 center = MemoryStack.useVec3();
		Vec3 up = MemoryStack.useVec3();
		Vec3 left = MemoryStack.useVec3();
		Vec3 forward = MemoryStack.useVec3();
		Vec3 trans = MemoryStack.useVec3();
		
		for (int i = 0; i < numPartitions; i++) {
			Mat4x4 proj = getLightProj(i);
			Mat4x4 view = getLightView(i);
			
			Box box = partitionBoxes[i];
			Vec3 boxMin = box.getMin();
			Vec3 boxMax = box.getMax();
					
			// fit
			eye.set(light.getPositionOrDirection());
			box.getCenter(center);
			view.lookAt(eye, center, Vec3.AXIS_Y);
			view.getLookAtForward(forward);
			view.getLookAtUp(up);
			view.getLookAtLeft(left);
			
			// frustum corners
			frustumCorners[0].set(boxMin.x, boxMin.y, boxMin.z);
			frustumCorners[1].set(boxMin.x, boxMin.y, boxMax.z);
			frustumCorners[2].set(boxMin.x, boxMax.y, boxMin.z);
			frustumCorners[3].set(boxMin.x, boxMax.y, boxMax.z);
			frustumCorners[4].set(boxMax.x, boxMin.y, boxMin.z);
			frustumCorners[5].set(boxMax.x, boxMin.y, boxMax.z);
			frustumCorners[6].set(boxMax.x, boxMax.y, boxMin.z);
			frustumCorners[7].set(boxMax.x, boxMax.y, boxMax.z);
			
			// sizeSide and sizeTop are angular spans in radians. angleY is sizeSide in degrees for
			// setPerspectiveProjection.
			float angleY, sizeSide, sizeTop;
			
			// find fovY
			{
				//
				// side view (Y, Z)
				//
				float minSide = +Float.MAX_VALUE;
				float maxSide = -Float.MAX_VALUE;
				
				for (Vec3 ws : frustumCorners) {
					Plane plane = memory.plane;
					Line line = memory.line;
					
					// project corner (Y, Z) on line eye-look
					plane.setFromDirections(up, forward, eye);
					// Each corner is projected into the up-forward plane through the eye, and its
					// angle from the forward axis is atan(ty / tz).
					plane.projectPoint(trans, ws);		

					// get up and forward depth
					float ty = line.setDirection(eye, up).distanceAlongLine(trans);
					float tz = line.setDirection(eye, forward).distanceAlongLine(trans);

					// fov
					float angle = MathFunc.atan(ty / tz);
					
					// min/max
					minSide = MathFunc.min(minSide, angle);
					maxSide = MathFunc.max(maxSide, angle);
				}
				
				// size
				sizeSide = maxSide - minSide;

				// fovY
				angleY = MathFunc.toDegrees(sizeSide);
				
				// corrected look-at
				float angle = (minSide + maxSide) / 2.0f;
				
				// Re-aims the view at the middle angle so the corners spread evenly on both sides.
				// Corner angles from -0.1 to 0.3 give a span of 0.4 and a new aim 0.1 up.
				center.addScale(eye, up, MathFunc.sin(angle));
				center.addScale(center, forward, MathFunc.cos(angle));
			
				view.lookAt(eye, center, Vec3.AXIS_Y);
				view.getLookAtForward(forward);
				view.getLookAtLeft(left);
			}
			
			// find fovX
			{		
				//
				// top view (-X, Z)
				//
				float minTop = +Float.MAX_VALUE;
				float maxTop = -Float.MAX_VALUE;
				
				for (Vec3 ws : frustumCorners) {
					Plane plane = memory.plane;
					Line line = memory.line;
					
					// project corner (X, Z) on line eye-look
					plane.setFromDirections(left, forward, eye);
					plane.projectPoint(trans, ws);
					
					// get left and forward depth
					float tx = line.setDirection(eye, left).distanceAlongLine(trans);
					float tz = line.setDirection(eye, forward).distanceAlongLine(trans);
					
					// fov
					float angle = MathFunc.atan(tx / tz);
					
					// min/max
					minTop = MathFunc.min(minTop, angle);
					maxTop = MathFunc.max(maxTop, angle);
				}
				
				// size
				sizeTop = maxTop - minTop;
				
				// corrected look-at
				float angle = (minTop + maxTop) / 2.0f;
				
				center.addScale(eye, forward, MathFunc.cos(angle));
				center.addScale(center, left, MathFunc.sin(angle));
			
				view.lookAt(eye, center, Vec3.AXIS_Y);
				view.getLookAtForward(forward);
			}

			// Aspect compares the half-angle tangents: spans of 0.6 horizontally and 0.4
			// vertically give tan(0.3) / tan(0.2), about 1.53.
			float aspect = MathFunc.tan(sizeTop / 2.0f) / MathFunc.tan(sizeSide / 2.0f);
			
			// adjust plane
			Plane plane = memory.plane.setFromNormal(forward, eye);
			
			// Distances of the box's nearest and farthest points along forward from the plane
			// through the light.
			float nearDepth = box.distanceToPlane(plane, true);
			float farDepth = box.distanceToPlane(plane, false);
			
			// frustum
			Frustum frustum = memory.frustum;
		
			// perspective matrix
			proj.setPerspectiveProjection(angleY, aspect, 0.1f, nearDepth);
			// The provisional frustum covers the space from 0.1 up to the box's near face, where
			// casters that shade the box can sit.
			frustum.update(proj, view);

			// update plane
			plane.setFromNormal(forward, eye);
			
			// nearest z
			float farZ = +Float.MAX_VALUE;
			
			// find surfaces that intersect with light frustum
			for (IBoundable bounds : objects) {
				IVolume volume = bounds.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));
				if (volume != null) {
					IVolume casterVolume = volume;
					
					if (casterVolume.insideFrustum(frustum)) {
						float vz = casterVolume.distanceToPlane(plane, true);
						
						// farZ becomes the smallest caster distance. The final near is that
						// distance limited to the box's near face and raised to at least 0.1. A
						// box from 10 to 30 with a caster at 4 gives near 4 and far 30; with no
						// caster, near stays 10.
						farZ = MathFunc.min(farZ, vz);
					}
				}
			}
			
			// clamp to near
			farZ = MathFunc.min(nearDepth, farZ);
			
			// update matrix
			proj.setPerspectiveProjection(angleY, aspect, MathFunc.max(farZ, 0.1f), farDepth);
		}
		
		MemoryStack.freeVec3(eye);
		MemoryStack.freeVec3(center);
		MemoryStack.freeVec3(up);
		MemoryStack.freeVec3(left);
		MemoryStack.freeVec3(forward);
		MemoryStack.freeVec3(trans);
	}

	/**
	 * Begins partition n: binds the shadow framebuffer at full map size, clears depth, masks color
	 * writes and pushes the partition's light matrices. restoreState must follow to pop them, and
	 * n stays as activePartition for accumulate.
	 */
	public void start(IGLApi api, int n) {
		IGL gl = api.getGL();
		
		GLc glc = gl.getGLc();
		MatrixStack proj = glc.getProjection();
		MatrixStack modv = glc.getModelview();

		// start
		framebuffer.start(gl);

		// viewport
		gl.glViewport(0, 0, framebuffer.getWidth(), framebuffer.getHeight());
		
		// partition
		this.activePartition = n;
		
		// clear depth buffer (GL_DEPTH_BUFFER_BIT)
		gl.glClear(256);
		
		// disable color writes
		gl.glColorMask(false, false, false, false);
		
		// projection / modelview
		proj.push().set(this.getLightProj(activePartition));
		modv.push().set(this.getLightView(activePartition));
	}
	
	/**
	 * execute calls these two steps separately, so that it can release the renderer between them.
	 */
	public void end(IGLApi api) {
		// restore state
		restoreState(api);
		
		// post process
		blurShadowMap(api);
	}
	
	/**
	 * Pops what start pushed and re-enables color writes before leaving the framebuffer.
	 */
	private void restoreState(IGLApi api) {
		IGL gl = api.getGL();
		
		GLc glc = gl.getGLc();
		MatrixStack proj = glc.getProjection();
		MatrixStack modv = glc.getModelview();
	
		// projection / modelview
		proj.pop();
		modv.pop();
		
		// enable color writes
		gl.glColorMask(true, true, true, true);
		
		// end
		framebuffer.end(gl);
	}
	
	/**
	 * Chains the filters. The depth attachment goes through the resolve pass into shadowMapTarget,
	 * then through the blur, which uses sampleTarget in between and writes shadowMapTarget again.
	 * Mipmaps are built for whichever texture was written last, or for the depth texture when no
	 * filter exists.
	 */
	private void blurShadowMap(IGLApi api) {
		IGL gl = api.getGL();
		
		// filter shadow map
		RenderTarget inputRT = framebuffer.getRenderTarget(GLEnums.Attachment.Depth);
		
		// resolve samples
		if (resolvePass != null) {
			resolvePass.blur(api, inputRT, null, shadowMapTarget);
			inputRT = shadowMapTarget;
		}
		
		// blur shadow map
		if (blurPass != null) {
			blurPass.blur(api, inputRT, sampleTarget, shadowMapTarget);
			inputRT = shadowMapTarget;
		}
		
		// mipmap generation?
		if (shadowMapMipmap) {
			TextureID textureID = inputRT.getTexture();
			
			// generate mipmaps
			textureID.bind(gl);
			gl.glGenerateMipmap(textureID.target);
			textureID.unbind(gl);
		}
	}
	
	/**
	 * Draws one full-screen quad with the accumulation shader. The shader gets the inverse camera
	 * projection, the eye-to-light-texture matrix, the active partition's depth range and the
	 * eye-space light direction. Pass 0 draws with default state and later passes blend
	 * additively. Throws IllegalArgumentException when the shadow map, G-buffer depth or a
	 * required derivative texture is invalid.
	 */
	public void accumulate(Renderer renderer, Mat4x4 projMat, Mat4x4 viewMat, Framebuffer gbuffer, int pass) {
		// memory
		LocalMemory memory = LocalMemory.get();

		// gbuffer
		RenderTarget scopeRT = GBuffer.getDerivative(gbuffer);
		RenderTarget depthRT = GBuffer.getDepth(gbuffer);
		
		// shadow map
		RenderTarget shadowMapRT = getShadowMap();
		
		// validity
		boolean valid = shadowMapRT.isValid() && depthRT.isValid();
		// The derivative texture is required only when both derivative flags are on.
		valid &= derivativeEnabled == false || accurateDerivative == false || scopeRT.isValid();
		
		if (valid == false) {
			throw new IllegalArgumentException();
		}
		
		// inverse projection
		Mat4x4 invProjMat = memory.mtx_1.inverse(projMat);
		
		// The partition range sent below is widened by 0.05 on each side, so splits of 3.16 and 10
		// become 3.11 to 10.05 and neighboring partitions overlap slightly.
		projInvUniform.setValue(invProjMat);
		
		// linearize depth
		setPlaneUniform(depthPlaneUniform, projMat);
		
		// partition uniform
		partitionUniform.setValue(memory.vec2_1.set(
			partitionDepths[activePartition] - 0.05f,
			partitionDepths[activePartition + 1] + 0.05f)
		);
		
		// gbuffer step
		gbufferStepUniform.setValue(memory.vec2_1.set(1.0f / depthRT.getWidth(), 1.0f / depthRT.getHeight()));
		
		// camera to light space
		Mat4x4 invCamera = memory.mtx_1.inverse(viewMat);
		// Forms lightProj * lightView * inverse camera view, which takes eye-space points into the
		// light's clip space.
		Mat4x4 eyeToLightMat = invCamera.multiply(getLightView(activePartition), invCamera);
		
		eyeToLightMat.multiplyProjectionModelview(getLightProj(activePartition), eyeToLightMat);
		
		// eye to light + [-1, +1] to [0, 1]
		Mat4x4 shadowBias = memory.mtx_2.setIdentity();
		// Scale and offset of 0.5 map light clip coordinates from [-1, 1] to [0, 1] for texture
		// lookups: x = -1 becomes 0 and x = 1 becomes 1.
		shadowBias.m[0] = 0.5f;
		shadowBias.m[5] = 0.5f;
		shadowBias.m[10] = 0.5f;
		shadowBias.m[15] = 1.0f;
		shadowBias.m[12] = 0.5f;
		shadowBias.m[13] = 0.5f;
		shadowBias.m[14] = 0.5f;
		
		eyeToLightMat.multiply(shadowBias, eyeToLightMat);
		
		eyeToLightUniform.setValue(eyeToLightMat);
		
		// light direction
		lightDirUniform.setValue(lightDirection);
		
		samplers.bindSampler("shadowMapTex", shadowMapRT.getTexture());
		samplers.bindSampler("depthTex", depthRT.getTexture());
		
		if (derivativeEnabled && accurateDerivative) {
			samplers.bindSampler("derivativeTex", scopeRT.getTexture());
		}
		
		// state changes
		boolean firstPass = pass == 0;
		
		// additive blending after the first pass
		renderer.setRenderState(firstPass ? RenderState.RENDERSTATE_DEFAULT : renderState);
		
		renderer.getSamplerState().bindSamplers(samplers);
		renderer.render(quadBatch, null, accumShader, 1);
		renderer.getSamplerState().unbindSamplers(samplers);
		
		// restore
		if (firstPass == false) {
			// Only later passes changed the render state, so only they restore the default.
			renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
		}
		
		samplers.unbindSamplers();
	}
	
	/**
	 * Reduces the projection's depth terms A = m[10] and B = m[14] to a vec2. For a perspective
	 * projection, x simplifies to (A - 1) / 2 and y is -B / 2. For an orthographic one, y is 2 / A
	 * and x simplifies to -(1 + B) / A.
	 */
	private static boolean setPlaneUniform(ShaderUniform<Vec2> uniform, Mat4x4 projMat) {
		float A = projMat.m[10];
		float B = projMat.m[14];
		
		float x = 0.0f, y = 0.0f;
		
		boolean ortho = projMat.m[11] == 0.0f;
		
		if (ortho) {
			y = 2.0f / A;
			x = y * (1.0f / ((+B + 1.0f) / (1.0f - B) + 1.0f) - 1.0f);
		}
		else {
			x = A - 1.0f / ((1.0f - A) / (A + 1.0f) + 1.0f);
			y = -B / 2.0f;
		}
		
		// uniform
		uniform.setValue(LocalMemory.get().vec2_1.set(x, y));
		
		return ortho;
	}

	/**
	 * Returns what accumulate samples: the filtered target when one exists, otherwise the raw
	 * depth attachment.
	 */
	public RenderTarget getShadowMap() {
		RenderTarget inputRT = framebuffer.getRenderTarget(GLEnums.Attachment.Depth);
		if (shadowMapTarget != null) {
			inputRT = shadowMapTarget;
		}
		
		return inputRT;
	}
	
	/**
	 * Sums the framebuffer and the optional sample and shadow map targets.
	 */
	public int getMemoryUsage() {
		int memoryUsage = 0;
		
		// framebuffer
		memoryUsage += framebuffer.getMemoryUsage();
		
		// sample buffer
		memoryUsage += sampleTarget == null ? 0 : sampleTarget.getMemoryUsage();
		
		// shadow map RT
		memoryUsage += shadowMapTarget == null ? 0 : shadowMapTarget.getMemoryUsage();
		
		// done
		return memoryUsage;
	}

	@Override
	public void destroy(IGLApi api) {
		quadBatch.free();
		quadBatch.destroy(api);
		
		if (accumShader != null) {
			accumShader.unload(api);
			accumShader = null;
		}
		
		framebuffer.destroy(api);
		
		destroyFilters(api);
		destroyShaders(api);
	}
	
	/**
	 * Each field is nulled after destruction, so a second call does nothing and the null checks
	 * elsewhere find no target.
	 */
	private final void destroyFilters(IGLApi api) {
		// filters
		if (resolvePass != null) {
			resolvePass.destroy(api);
			resolvePass = null;
		}
		
		if (blurPass != null) {
			blurPass.destroy(api);
			blurPass = null;
		}
		
		// shadow map
		if (sampleTarget != null) {
			sampleTarget.destroy(api);
			sampleTarget = null;
		}
		
		if (shadowMapTarget != null) {
			shadowMapTarget.destroy(api);
			shadowMapTarget = null;
		}
	}
	
	private final void destroyShaders(IGLApi api) {
		if (clearShader != null) {
			clearShader.unload(api);
			clearShader = null;
		}
		
		if (reductionShader != null) {
			reductionShader.unload(api);
			reductionShader = null;
		}
		
		if (partitioningShader != null) {
			partitioningShader.unload(api);
			partitioningShader = null;
		}
		
		if (tightBoxShader != null) {
			tightBoxShader.unload(api);
			tightBoxShader = null;
		}
		
		///
		
		IGL gl = api.getGL();
	
		// Zero marks no buffer, so the storage buffer is deleted at most once.
		if (paramBuffer != 0) {
			gl.glDeleteBuffer(paramBuffer);
			paramBuffer = 0;
		}
	}
	
	// ------------------------------------------------- //
	
	public ShadowMapCommand getCommand() {
		// Created on first request and reused, so every caller shares one light, object list and
		// debug setting.
		if (command == null) {
			command = new ShadowMapCommand(this);
		}
		
		return command;
	}
}
