package com.ixledex.model.asset;

import app.engine.AsyncTextureAsset;

import com.ixledex.IxleDex;
import com.ixledex.io.cache.Cache;
import com.ixledex.io.log.Check;
import com.ixledex.io.log.Log;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderList;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureLoader;
import com.ixledex.texture.TextureParam;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.threading.TaskQueue;
import com.ixledex.util.ReaderSettings;
import com.ixledex.util.Sets;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AssetManager implements IDestroyable, OnLoadListener<Texture> {

	protected static final int MODEL_PRIORITY = 0;
	/**
	 * Animation and diffuse textures sit one step below models, and other texture maps go lower
	 * still.
	 */
	protected static final int ANIM_PRIORITY = MODEL_PRIORITY - 1;
	protected static final int TEXTURE_DIFFUSE_PRIORITY = MODEL_PRIORITY - 1;

	/**
	 * The texture library to cache the textures. While a shader generator is set, this
	 * manager is registered with {@link TextureList#addOnLoadListener(OnLoadListener)}
	 * to regenerate shaders when a texture is loaded.<br>
	 * <br>
	 * {@link #create()} sets a {@link TextureList} with a {@link TextureLoader}.
	 */
	public TextureList textures;

	private final Finder textureFinder = new Finder();
	private boolean readTextureAsync;
	private final TaskQueue<Texture> textureQueue = new TaskQueue<Texture>();

	/**
	 * The shader library to cache the shaders used by the materials.
	 */
	public ShaderList shaders;

	/**
	 * The shader manger information using where to find shader files.
	 */
	private final Finder shaderFinder = new Finder();

	/**
	 * The shader generator used to generate the material shaders.<br>
	 * <br>
	 * The {@link #textures} list must be set before setting it. When set, this manager
	 * is added with {@link TextureList#addOnLoadListener(OnLoadListener)}.<br>
	 * <br>
	 * {@link #create()} sets a generator with the default {@link ShaderGeneratorConfig}.
	 */
	private ShaderGenerator shaderGenerator;
	private final ShaderGenerationProcessor shaderGenerationTask = new ShaderGenerationProcessor();
	private final MeshTangentProcessor meshTangentTask = new MeshTangentProcessor();

	/**
	 * The model library to cache the models.<br>
	 * <br>
	 * If this is null, the managing of loaded models can be done manually.<br>
	 * <br>
	 * {@link #create()} sets a {@link ModelLibrary}.
	 */
	public ModelLibrary models;
	public MotionLibrary motions;
	public SplineLibrary splines;
	public MaterialLibrary materials;
	public AnimGraphLibrary animGraphs;

	/**
	 * The loader context.
	 */
	public ClassLoader context;

	public static AssetManager create() {
		return create(false);
	}

	/**
	 * Textures must be assigned before setShaderGenerator, which checks them and registers this
	 * manager as their load listener.
	 */
	public static AssetManager create(boolean multiThread) {
		AssetManager manager = new AssetManager();
		manager.textures = new TextureList(new TextureLoader());
		manager.setReadTextureAsync(true);
		manager.models = new ModelLibrary(multiThread);
		manager.shaders = new ShaderList();
		manager.materials = new MaterialLibrary(multiThread);
		manager.setShaderGenerator(new ShaderGenerator(new ShaderGeneratorConfig()));
		return manager;
	}

	/**
	 * Only the shader generation task is reported here; the tangent task is not.
	 */
	public final boolean isWorking() {
		return shaderGenerationTask.shaderTask.isComputing();
	}

	/**
	 * Precondition: textures is set. A null generator unregisters the texture listener, so loaded
	 * textures no longer trigger shader regeneration.
	 */
	public final void setShaderGenerator(ShaderGenerator shaderGenerator) {
		Check.checkState(textures != null);
		this.shaderGenerator = shaderGenerator;
		if (shaderGenerator != null) {
			textures.addOnLoadListener(this);
		} else {
			textures.removeOnLoadListener(this);
		}
	}

	private final boolean hasShaderGenerator() {
		return shaderGenerator != null;
	}

	/**
	 * Waits for the model loading task to finish and returns the {@link Model}. The model
	 * is obtained with {@link #loadModel(ModelReaderSettings)} and released after
	 * loading.<br>
	 * <br>
	 * Note: If using {@link #loadModel(ModelReaderSettings)} is recommend to use
	 * {@link AsyncModel#getSync()}.
	 * 
	 * @param s The reader setting.
	 * @return The loaded {@link Model}.
	 * @throws IOException
	 */
	@Deprecated
	public final Model loadModelSync(ModelReaderSettings s) throws IOException {
		AsyncModel asset = loadModel(s);
		try {
			return asset.getSync();
		} finally {
			asset.release();
		}
	}

	/**
	 * Without a model library, each call builds a separate AsyncModel with a use count of 1. The
	 * caller must release it.
	 */
	public final AsyncModel loadModel(ModelReaderSettings s) {
		if (models != null)
			return models.use(this, s);
		AsyncModel model = new AsyncModel(this, s);
		model.use();
		return model;
	}

	/**
	 * Loads the {@link AsyncModel} by the settings id and caches it into the
	 * {@link #models}. If not cached yet, the settings stream is queued in the
	 * {@link Cache} and the model loading waits for it.<br>
	 * <br>
	 * Note: If using {@link #loadModel(ModelReaderSettings)} is recommend to use
	 * {@link AsyncModel#getSync()}.
	 * 
	 * @param s The reader settings.
	 * @return The loaded {@link AsyncModel}.
	 * @throws IllegalStateException If the {@link #models} is null.
	 */
	public final AsyncModel loadModelWithCache(ModelReaderSettings s)
			throws IllegalStateException {
		// Unlike loadModel, this does not call use(), so the returned model's reference count is
		// unchanged.
		requireModels();
		String cacheId = s.getId();
		AsyncModel model = models.get(cacheId);
		if (model == null) {
			Cache.AsyncStream cached = Cache.get().get(s.stream);
			Cache.get().queue(cached);
			model = new AsyncModel(this, s);
			// Sets the cached task as parent of the asset loading task.
			model.getLoaderTask().addDependency(cached.getTask());
			models.add(s, model);
		}
		return model;
	}

	private final AtomicInteger loadedModelCount = new AtomicInteger();

	/**
	 * Textures are queued before shader generation. Each load also counts toward
	 * hasAsyncModelLoaded.
	 */
	protected final void onLoad(Model model) {
		loadedModelCount.incrementAndGet();

		// Read the textures asynchronously to avoid stuck main thread.
		if (readTextureAsync)
			readTextures(model);

		// Generates the shaders and re-generate mesh tangents.
		if (hasShaderGenerator())
			generateShadersAsync(model);
	}

	public final boolean hasAsyncModelLoaded() {
		// The counter is reset on read. Several loads between two polls yield a single true.
		return loadedModelCount.getAndSet(0) > 0;
	}

	public final AsyncMotion loadMotion(ReaderSettings settings) {
		if (motions != null)
			return motions.getOrCreate(this, settings, m -> {
			});
		return new AsyncMotion(this, settings);
	}

	public final AsyncMotion loadMotionWithCache(ReaderSettings settings)
			throws IllegalStateException {
		Check.checkArgument(motions != null, "motions is null");
		Cache cache = Cache.get();
		// The factory runs only for a new entry. It adds the dependency on the cached stream
		// before queueing that stream.
		return motions.getOrCreate(this, settings, m -> {
			Cache.AsyncStream cached = cache.get(settings.stream);
			m.getLoaderTask().addDependency(cached.getTask());
			cache.queue(cached);
		});
	}

	private final AtomicInteger loadedMotionCount = new AtomicInteger();

	protected final void onLoad(Motion motion) {
		loadedMotionCount.incrementAndGet();
	}

	public final boolean hasAsyncMotionLoaded() {
		return loadedMotionCount.getAndSet(0) > 0;
	}

	// Load and set the model textures
	// =========================================

	public final void readTextures(Model model) {
		// Diffuse maps are queued before all other maps, and each task then gets its own priority.
		Set<IMaterial> materials = Utils.listMaterials(model, true);
		for (Map map : Utils.listDiffuseMaps(materials))
			applyTexturePriority(map);
		for (Map map : Utils.listExceptDiffuseMaps(materials))
			applyTexturePriority(map);
	}

	private final void applyTexturePriority(Map map) {
		AsyncTextureAsset asset = queueTextureLoad(map.getTexture(), null);
		if (asset == null)
			return;
		Task<Texture> task = asset.getLoaderTask();
		// The priorities are relative: diffuse gets TEXTURE_DIFFUSE_PRIORITY, specular and normal
		// one less, and every other map type two less.
		switch (map.type) {
		case Diffuse:
			task.setPriority(TEXTURE_DIFFUSE_PRIORITY);
			break;
		case Specular:
		case Normal:
			task.setPriority(TEXTURE_DIFFUSE_PRIORITY - 1);
			break;
		default:
			task.setPriority(TEXTURE_DIFFUSE_PRIORITY - 2);
			break;
		}
	}

	private AsyncTextureAsset queueTextureLoad(Texture texture, TextureParam param) {
		// A null texture, or one whose data is already present, queues nothing and returns null.
		if (texture == null || texture.get() != null)
			return null;
		AsyncTextureAsset loading = new AsyncTextureAsset(this, texture, param);
		Task<Texture> task = loading.getLoaderTask();
		textureQueue.queue(task, IxleDex.get().requestWorker());
		return loading;
	}

	public final void readTexture(Texture texture, TextureParam param) {
		queueTextureLoad(texture, param);
	}

	@Override
	public final void onLoad(Texture texture) {
		// Regenerate shaders for loaded textures.
		if (hasShaderGenerator()) {
			// With a generator set, a null model library fails here on every texture load.
			requireModels();
			// Collecting into a set visits each loaded model once. Models not loaded yet are
			// skipped, since their own onLoad generates shaders later.
			Set<Model> groups = new HashSet<>();
			for (AsyncModel group : models.assets()) {
				Model grp = group.getIfLoaded();
				if (grp != null)
					groups.add(grp);
			}

			// Adds the materials to be generated again asynchronously.
			for (Model group : groups)
				for (Model model : Utils.listModels(group))
					for (MaterialStandard material : Utils.listMaterialsUsing(model, texture))
						shaderGenerationTask.addMaterial(model, material);
			shaderGenerationTask.startShaderGeneration();
		}
	}

	// Destroy and context lost
	// =========================================

	@Override
	public final void destroy(IGLApi api) {
		destroy(api, false);
	}

	/**
	 * With force, everything is destroyed; otherwise only what no longer has references. Models go
	 * first and textures last.
	 */
	public final void destroy(IGLApi api, boolean force) {
		if (models != null) {
			if (force)
				models.destroyAll(api);
			else
				models.destroyUnreferenced(api);
		}
		if (motions != null)
			motions.destroy();
		if (materials != null) {
			if (force)
				materials.destroyAll();
			else
				materials.destroy();
		}
		if (shaders != null) {
			if (force)
				shaders.destroyAll(api);
			else
				shaders.destroyUnreferenced(api);
		}
		if (textures != null) {
			if (force)
				textures.destroyAll(api);
			else
				textures.destroyUnreferenced(api);
		}
	}

	public final void onContextLost() {
		if (textures != null)
			textures.onContextLost();
		if (shaders != null)
			shaders.onContextLost();
		if (materials != null)
			materials.onContextLost();
		if (motions != null)
			motions.onContextLost();
		if (models != null)
			models.onContextLost();
	}

	/**
	 * Rerunning onLoad queues the textures and shaders again for the new context. It also bumps
	 * the loaded model count.
	 */
	public final void onContextLost(Model model) {
		model.onContextLost();
		onLoad(model);
	}

	// Shader generation
	// =========================================

	/**
	 * Checks that the model library is set.
	 */
	private final void requireModels() throws IllegalStateException {
		if (models == null)
			throw new IllegalStateException("models is null");
	}

	/**
	 * A null material queues the whole node for generation rather than a single material.
	 */
	public final void generateShadersAsync(Model model) throws IllegalStateException {
		for (Model node : Utils.listModels(model))
			shaderGenerationTask.addMaterial(node, null);
		shaderGenerationTask.startShaderGeneration();
	}

	/**
	 * With no changed material, any material using tangents selects all meshes. Otherwise only
	 * meshes using the changed material are queued.
	 */
	public final void onMaterialChanged(Model model, MaterialStandard changed) {

		// Check if has any material that use tangent space.
		boolean useTangents = false;
		if (changed == null) {
			for (int i = 0; i < model.getNumMaterials(); i++) {
				if (usesTangents(model.getMaterial(i))) {
					useTangents = true;
					break;
				}
			}
		} else {
			useTangents = usesTangents(changed);
		}

		if (!useTangents)
			return;

		HashSet<Mesh> meshes = Utils.listMeshes(model, -1, false);
		if (changed != null)
			meshes = Utils.listMeshesUsing(meshes, changed);

		// Set to use tangent to all meshes and re-generate again for that needed.
		if (meshes.isEmpty())
			return;
		for (Mesh mesh : meshes)
			meshTangentTask.addMesh(mesh);
		meshTangentTask.startMeshTangentGeneration();
	}

	/**
	 * This only queues the mesh. Processing waits for the next startMeshTangentGeneration.
	 */
	public final void onMaterialChanged(Mesh mesh, IMaterial mat) {
		if (usesTangents(mat))
			meshTangentTask.addMesh(mesh);
	}

	/**
	 * A material needs tangents when any of its surfaces has a shader with an active tangent
	 * input.
	 */
	private final static boolean usesTangents(IMaterial material) {
		for (ISurface mesh : material.getSurfaces()) {
			MaterialShader shader = mesh.getShader();
			if (shader != null && shader.isInputActive(ShaderIn.tangent))
				return true;
		}
		return false;
	}

	// Getters
	// =========================================

	public Finder getTextureFinder() {
		return textureFinder;
	}

	/**
	 * Gets if the textures will be readed asynchronously.
	 */
	public boolean isReadTextureAsync() {
		return readTextureAsync;
	}

	/**
	 * Sets if the textures will be read asynchronously to avoid context stuck in the main
	 * thread. {@link #create()} sets it to true.
	 * 
	 * @param readTextureAsync The value.
	 */
	public void setReadTextureAsync(boolean readTextureAsync) {
		this.readTextureAsync = readTextureAsync;
	}

	public Finder getShaderFinder() {
		return shaderFinder;
	}

	public ShaderGenerator getShaderGenerator() {
		return shaderGenerator;
	}

	public AssetManager() {
	}

	final class MeshTangentProcessor implements Task.TaskProcessor {

		final Task<Boolean> tangentTask;
		final Set<Mesh> pendingMeshes = Sets.concurrent();

		public MeshTangentProcessor() {
			tangentTask = new Task<Boolean>(this);
			tangentTask.setPriority(0);
		}

		public final void addMesh(Mesh mesh) {
			pendingMeshes.add(mesh);
		}

		public final void startMeshTangentGeneration() {
			// Starts the mesh processing.
			// Note: it is not started if one is already running. The
			// running one processes the pending meshes until none is left.
			if (pendingMeshes.isEmpty() || tangentTask.isComputing())
				return;
			// If queueing is refused, the meshes stay pending and are processed by the next start
			// that succeeds.
			IWorker worker = IxleDex.get().requestWorker();
			try {
				worker.queue(tangentTask);
			} catch (IllegalArgumentException e) {
				// Queueing refused; ignored.
			}
		}

		/**
		 * The outer loop picks up meshes added while a pass runs. Each mesh leaves the set before
		 * processing, so one that throws is logged and not retried.
		 */
		private Boolean processMeshTangents() throws Throwable {
			while (!pendingMeshes.isEmpty()) {
				Iterator<Mesh> it = pendingMeshes.iterator();
				while (it.hasNext()) {
					Mesh m = it.next();
					it.remove();
					try {
						int numGeometries = m.getNumGeometries();
						// There is one flag per geometry, and geometries without a material stay
						// false. Tangents are applied only when some geometry needs them and has
						// none yet.
						boolean[] useTangents = new boolean[numGeometries];
						boolean any = false;
						for (int i = 0; i < numGeometries; i++) {
							GeometryData g = m.getGeometries().get(i);
							IMaterial mat = g.getMaterial();
							if (mat != null) {
								useTangents[i] = usesTangents(mat);
								if (useTangents[i] && g.getVertices().tangents == null)
									any = true;
							}
						}
						if (any)
							m.useTangents(useTangents);
					} catch (Throwable t) {
						Log.printStack(t);
					}
				}
			}
			return true;
		}

		@Override
		public final Object processTask(Task task) throws Throwable {
			return processMeshTangents();
		}
	}

	final class ShaderGenerationProcessor implements Task.TaskProcessor {

		final Task<Boolean> shaderTask;
		private final Set<ModelMaterialKey> pendingMaterials = Sets.concurrent();
		private AssetManager assetManager = AssetManager.this;

		public ShaderGenerationProcessor() {
			shaderTask = new Task<Boolean>(this);
			shaderTask.setPriority(0);
		}

		public final void addMaterial(Model model, MaterialStandard material) {
			pendingMaterials.add(new ModelMaterialKey(model, material));
		}

		public final void startShaderGeneration() {
			// Starts the material processing.
			// Note: it is not started if one is already running. The
			// running one processes the pending materials until none is left.
			if (pendingMaterials.isEmpty() || shaderTask.isComputing())
				return;
			// If queueing is refused, the materials stay pending until the next start that
			// succeeds.
			IWorker worker = IxleDex.get().requestWorker();
			try {
				worker.queue(shaderTask);
			} catch (IllegalArgumentException e) {
				// Queueing refused; ignored.
			}
		}

		private Boolean processMaterials() throws Throwable {
			// The generator is read once per run, so a change during processing takes effect on
			// the next run.
			ShaderGenerator shaderGen = assetManager.shaderGenerator;
			while (!pendingMaterials.isEmpty()) {
				Iterator<ModelMaterialKey> it = pendingMaterials.iterator();
				while (it.hasNext()) {
					ModelMaterialKey mt = it.next();
					it.remove();
					try {
						if (mt.material == null) {
							shaderGen.generate(mt.model, false);
						} else {
							// Only a material whose generation returns true has its tangent needs
							// checked again.
							if (shaderGen.generate(assetManager, mt.material)) {
								assetManager.onMaterialChanged(mt.model, mt.material);
							}
						}
					} catch (Throwable t) {
						Log.printStack(t);
					}
				}
			}
			return true;
		}

		@Override
		public final Object processTask(Task task) throws Throwable {
			return processMaterials();
		}
	}

	static final class ModelMaterialKey {
		final Model model;
		final MaterialStandard material;

		public ModelMaterialKey(Model model, MaterialStandard material) {
			this.model = model;
			this.material = material;
		}

		@Override
		public final int hashCode() {
			// The model is never null; the material may be.
			int result = model.hashCode();
			if (material != null) {
				long l = 31L * (31L + result) + material.hashCode();
				result = (int) (l ^ (l >> 32));
			}
			return result;
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ModelMaterialKey other = (ModelMaterialKey) obj;
			// Keys are equal only when both model and material are the same instances.
			if (model == other.model && material == other.material)
				return true;
			else
				return false;
		}
	}
}
