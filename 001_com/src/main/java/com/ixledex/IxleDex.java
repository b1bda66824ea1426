package com.ixledex;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.ISurfaceType;
import com.ixledex.material.SurfaceTypes;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.bonzai.JmfReader;
import com.ixledex.model.reader.bonzai.TexReader;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.shader.ShaderGeneratorConfig.LightingAlgo;
import com.ixledex.texture.ITextureIO;
import com.ixledex.texture.TextureIO;
import com.ixledex.threading.IWorker;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Main and single engine class which handle global singleton settings and data.
 */
public final class IxleDex {

	/**
	 * These are constant false, so code that tests these flags never runs.
	 */
	public static final boolean ASSERT = false;
	public static final boolean VERIFY = false;
	
	//The maximum number of matrices processed by GPU.
	public static int MAX_NUM_HW_MATRICES = 32;

	/**
	 * Created eagerly when the class loads, so the default readers, texture IO and surface types
	 * are registered on first use of IxleDex.
	 */
	private static final IxleDex instance = new IxleDex();

	public static final IxleDex get() {
		return instance;
	}

	// ---------------------------------------------------------------------------------
	/** Resources waiting to be destroyed by {@link #flushRecycle(IGLApi)}. */
	@SuppressWarnings("unchecked")
	private final CopyOnWriteArrayList<IDestroyable> recycleList = new CopyOnWriteArrayList<IDestroyable>();

	@Deprecated
	public final void recycle(IDestroyable resource) {
		recycleList.add(resource);
	}

	@SuppressWarnings("unchecked")
	public final void flushRecycle(IGLApi gl) {
		// The list is drained until it is empty, so resources added during the flush are destroyed
		// in the same call. A destroy that throws is logged and does not stop the rest.
		while (!recycleList.isEmpty()) {
			try {
				recycleList.remove(0).destroy(gl);
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}

	// ---------------------------------------------------------------------------------

	// Threading
	private IWorker worker;
	private IWorker internalWorker;

	/**
	 * Stays -1 until detectGlslVersion or setGlslVersion sets a value such as 330.
	 */
	private int glslVersion = -1;

	private boolean multipleRenderingContext = true;

	/** All the model readers allowed for file import. */
	@SuppressWarnings("unchecked")
	private final HashSet<Class<? extends IModelReader>> readers;

	/**
	 * On the 0-255 scale, 5 is about 2% of full alpha.
	 */
	private int textureAlphaTestThreshold = 5; // 0-255

	private boolean useAlphaToCoverage;

	/** Export normal for 3ds model when saving them. */
	private boolean writerExportNormals;

	/** Swap model position Y and Z when saving them. */
	private boolean writer3dsSwapPosition;

	/** Distance used to detect duplicate vertices and materials. */
	private final float[] positionMergeDistances = new float[] { 0.001f, 0.01f, 0.1f };

	/** Distance used to detect duplicate vertices and materials. */
	private final float[] rotationMergeDistances = new float[] { 0.00001f, 0.001f, 0.01f };

	/** Distance used to detect duplicate vertices and materials. */
	private final float[] scaleMergeDistances = new float[] { 0.00001f, 0.001f, 0.01f };

	/** Percentage used to detect duplicate vertices and materials. */
	private final float[] percentMergeDistances = new float[] { 0.01f, 0.05f, 0.1f };

	private LightingAlgo defaultLightingAlgo = LightingAlgo.PerPixel;

	private final HashMap<String, ISurfaceType> surfaceTypes;

	private float defaultLodDistance = 40;

	private boolean parallelizeOnMultipleThreads = true;
	private KeyStore keyStore;
	
	/**
	 * Interface to store and provide encryption-keys. (think of a database) The
	 * interface simply maps a stream (input byte data) to its encryption key.
	 */
	public static interface KeyStore {
		public Object get(Stream stream);
	}
	
	private IxleDex() {
		// The set must exist before registerDefaultReaders adds to it.
		readers = new HashSet<Class<? extends IModelReader>>();
		registerDefaultReaders();

		final TextureIO textureIO = TextureIO.get();
		// Failures are swallowed, so the engine still constructs when this class is absent or
		// fails to load.
		try {
			textureIO.register(TexReader.class);
		} catch (Throwable t) {
			// Ignore
		}
		// Loaded by name, so the engine still works when the writer class is not on the classpath.
		try {
			textureIO.register((Class<? extends ITextureIO>) Class.forName("com.ixledex.model.writer.bonzai.TexWriter"));
		} catch (Throwable t) {
			// Ignore
		}

		// Created before SurfaceTypes receives this engine, so any addSurfaceType call made from
		// there finds the map.
		surfaceTypes = new HashMap<String, ISurfaceType>();
		SurfaceTypes.registerDefaultSurfaceTypes(this);
	}

	private void registerDefaultReaders() {
		
		final String[] readers = new String[] { 
				"bonzai.Jmf", "bonzai.Jma", 
				"ds3.Ds3",
				"dae.Collada", "fbx.Fbx", "bvh.Bvh", 
				"obj.Obj", "ase.Ase", "lwo.Lwo",
				"ms3d.Ms3d", "md2.Md2", "md3.Md3", "md5.Md5", 
				"kmz.Kmz", 
				"ac3d.Ac3d", 
				"mdl7.Mdl7", "x3d.X3d", "stl.Stl", 
				"osgjs.Osgjs", 
				"heightmap.Heightmap" };

		String path;
		// Each name expands to a class under com.ixledex.model.reader, e.g. "obj.Obj" becomes
		// com.ixledex.model.reader.obj.ObjReader. A class that is missing or fails to load is
		// skipped silently. The cast is unchecked, so the added class is not verified to implement
		// IModelReader.
		for (String reader : readers) {
			path = "com.ixledex.model.reader." + reader + "Reader";
			try {
				registerReader((Class<? extends IModelReader>) Class.forName(path));
			} catch (Throwable t) {
				// Ignore
			}
		}
	}

	/**
	 * Returns false if the class was already registered.
	 */
	public final boolean registerReader(Class<? extends IModelReader> reader) {
		return this.readers.add(reader);
	}

	public final boolean unregisterReader(Class<? extends IModelReader> reader) {
		return this.readers.remove(reader);
	}

	public final boolean registerTextureIO(Class<? extends ITextureIO> textureIO) {
		return TextureIO.get().register(textureIO);
	}

	public final boolean unregisterTextureIO(Class<? extends ITextureIO> textureIO) {
		return TextureIO.get().unregister(textureIO);
	}
	
	public final void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}
	
	public final byte[] requestKey(Stream stream) {

		final StackTraceElement[] trace = new Throwable().getStackTrace();

		// When the key is requested by a specific reader, that accepts keyes, we
		// (try) find the key, that is associated with the stream, and return it.
		final KeyStore keyStore;
		// A key is handed out only when a KeyStore is set and the direct caller of requestKey is
		// TexReader or JmfReader. Any other caller, or a KeyStore that throws, gets null.
		if (trace.length >= 0 && (keyStore = IxleDex.this.keyStore) != null) {
			// Element 0 of the trace is requestKey itself, so element 1 is the method that called
			// it.
			String name = trace[1].getClassName();
			if (
					name.equals(TexReader.class.getName()) || 
					name.equals(JmfReader.class.getName())) {
				try {
					return (byte[])keyStore.get(stream);
				} catch (Exception e) {
					// could not find/access encryption-key. 
					// Just return null and handle it the caller.
				}
			}
		}

		return null;
	}

	public final Model read(AssetManager assets, ModelReaderSettings settings) throws IOException {
		// The set is a HashSet, so the order in which readers are probed is unspecified. The first
		// reader whose isSupported accepts the settings handles the file. No other reader is
		// tried, even if that reader then fails.
		for (Class<? extends IModelReader> readerClass : readers) {
			IModelReader reader = null;
			try {
				// A reader class that cannot be instantiated is reported and skipped.
				reader = readerClass.newInstance();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			if (reader != null && reader.isSupported(settings)) {
				final Model model = new Model(assets);
				try {
					reader.read(model, settings);
				} catch (Throwable t) {
					throw ParserUtils.toIOException(t);
				}
				// Each lower LOD is read only if the previous one succeeded. A failed LOD is
				// reported and left null, and the base model is still returned.
				if (settings.lod1 != null) {
					Model lod1 = null;
					Model lod2 = null;
					Model lod3 = null;

					// Each LOD's settings are handed the parent settings through
					// setStreamListeners before that LOD is read.
					settings.lod1.setStreamListeners(settings);
					try {
						lod1 = read(assets, settings.lod1);
					} catch (Throwable t) {
						t.printStackTrace();
					}
					if (lod1 != null && settings.lod2 != null) {
						settings.lod2.setStreamListeners(settings);
						try {
							lod2 = read(assets, settings.lod2);
						} catch (Throwable t) {
							t.printStackTrace();
						}
						if (lod2 != null && settings.lod3 != null) {
							settings.lod3.setStreamListeners(settings);
							try {
								lod3 = read(assets, settings.lod3);
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					}

					// Called even when all three LODs are null.
					Utils.mergeLods(model, lod1, lod2, lod3);
				}
				return model;
			}
		}
		// Reached when no registered reader supports the settings, including when the set is
		// empty.
		throw new IOException("Format not supported: " + settings.getFormatExtension());
	}

	/**
	 * Parse the glsl version number of this computer, ex: (1.10), (1.50), (3.00), (4.20). <br>
	 * Should be called only with an OpenGL context initialized.
	 */
	public final void detectGlslVersion(IGL gl) {
		String text = gl.glGetString(35724); // GL_SHADING_LANGUAGE_VERSION
		// With no string the version is left unchanged, which is -1 if it was never set.
		if (text == null) return;
		try {
			// Takes the first and third characters of the string, so "4.20" gives 42 and then 420,
			// and "1.10" gives 110. A string shorter than three characters lands in the catch
			// below.
			int version = ParserUtils.parseInt("" + text.charAt(0) + text.charAt(2));
			version *= 10;
			setGlslVersion(version);
			Log.println("Detected glsl version: " + version);
		} catch (Exception e) {
			Log.println("Fail to parse glsl version in " + text);
		}
	}

	/**
	 * level indexes the three-entry merge arrays, 0 being the tightest and 2 the loosest by
	 * default. Any other value throws ArrayIndexOutOfBoundsException, and the same holds for every
	 * getter and setter below.
	 */
	public final float getPercentMergeDistance(int level) {
		return percentMergeDistances[level];
	}

	public final void setPercentMergeDistance(int level, float mergeDistance) {
		this.percentMergeDistances[level] = mergeDistance;
	}

	public final float getPositionMergeDistance(int level) {
		return positionMergeDistances[level];
	}

	public final void setPositionMergeDistance(int level, float mergeDistance) {
		this.positionMergeDistances[level] = mergeDistance;
	}

	public final float getRotationMergeDistance(int level) {
		return rotationMergeDistances[level];
	}

	public final void setRotationMergeDistance(int level, float mergeDistance) {
		this.rotationMergeDistances[level] = mergeDistance;
	}

	public final float getScaleMergeDistance(int level) {
		return scaleMergeDistances[level];
	}

	public final void setScaleMergeDistance(int level, float mergeDistance) {
		this.scaleMergeDistances[level] = mergeDistance;
	}

	/**
	 * Returns true if the two transform are considered identical according to defined merge distances.
	 */
	public final boolean isMerge(int level, Transform t1, Transform t2) {
		// The temporaries are shared by the paired checks. Each distance is taken before the next
		// getter call reuses them, and && stops at the first failing check.
		final Vec3 c1 = new Vec3();
		final Vec3 c2 = new Vec3();
		final Quat q1 = new Quat();
		final Quat q2 = new Quat();
		// The rotation tolerance also applies to the scale rotation. Transforms with different
		// inverse-axis flags never merge.
		return (
				t1.getPosition(c1).distance(t2.getPosition(c2)) <= positionMergeDistances[level]
						&& t1.getRotation(q1).distance(t2.getRotation(q2)) <= rotationMergeDistances[level]
						&& t1.getScaleRotate(q1).distance(t2.getScaleRotate(q2)) <= rotationMergeDistances[level]
						&& t1.getScale(c1).distance(t2.getScale(c2)) <= scaleMergeDistances[level] && t1.isInverseAxis() == t2.isInverseAxis());
	}

	/**
	 * @return an IWorker able to perform concurrent tasks.
	 * @see #setWorker(IWorker)
	 */
	public final IWorker requestWorker() {
		// Throws rather than returning null, unlike getWorker.
		if (worker == null) throw new IllegalStateException("Not available, use IxleDex.get().setWorker");
		return worker;
	}

	public final IWorker requestInternalWorker() {
		if (internalWorker == null) throw new IllegalStateException("Not available, use IxleDex.get().setInternalWorker");
		return internalWorker;
	}

	/**
	 * @param name
	 *            a String denoting a type of surface. Ex: "wood", "floor"
	 * @param type
	 *            the associated {@link ISurfaceType}.
	 */
	public final void addSurfaceType(String name, ISurfaceType type) {
		// A second type under the same name replaces the first.
		surfaceTypes.put(name, type);
	}

	public final ISurfaceType getSurfaceType(String name) {
		return surfaceTypes.get(name);
	}
	
	public final String[] getSurfaceTypeNames () {
		// Key order follows the HashMap and is unspecified.
		final String[] names = new String[surfaceTypes.size()];
		surfaceTypes.keySet().toArray(names);
		return names;
	}

	/**
	 * @return the {@link IWorker} which process multi-threaded operations.
	 * @see #requestWorker()
	 */
	public final IWorker getWorker() {
		return worker;
	}

	public final void setWorker(IWorker worker) {
		this.worker = worker;
	}

	/** @return an IWorker dedicated to the engine to process multi-threaded operations. */
	public final IWorker getInternalWorker() {
		return internalWorker;
	}

	public final void setInternalWorker(IWorker worker) {
		this.internalWorker = worker;
	}

	/** Return the glsl version (ex: 150-330) */
	public final int getGlslVersion() {
		return glslVersion;
	}

	/** Indicate the glsl version (ex: 150-330). */
	public final void setGlslVersion(int glslVersion) {
		this.glslVersion = glslVersion;
	}

	/** @return false if sharing of resources among multiple rendering context is impossible */
	public final boolean isMultipleRenderingContext() {
		return multipleRenderingContext;
	}

	public final void setMultipleRenderingContext(boolean multipleRenderingContext) {
		this.multipleRenderingContext = multipleRenderingContext;
	}

	/**
	 * Minimum alpha component below which alpha testing must be done.
	 */
	public final int getTextureAlphaTestTreshold() {
		return textureAlphaTestThreshold;
	}

	public final void setTextureAlphaTestTreshold(int alphaTestTreshold) {
		this.textureAlphaTestThreshold = alphaTestTreshold;
	}

	/**
	 * If true, then the alpha channels located in the surface maps are used to determine which part of image must be
	 * masked. A value of alpha > 0 means that the pixel will be kept for the image. This is used as an alternative to
	 * the classical alpha channel of the texture and depth-sorting issue that can occurs. Alpha to coverage
	 * works on grass or tree foliage rendering, for example.
	 */
	public final boolean isUseAlphaToCoverage() {
		return useAlphaToCoverage;
	}

	public final void setUseAlphaToCoverage(boolean useAlphaToCoverage) {
		this.useAlphaToCoverage = useAlphaToCoverage;
	}

	/** Export normal for 3ds model when saving them. */
	public final boolean isWriterExportNormals() {
		return writerExportNormals;
	}

	public final void setWriterExportNormals(boolean export) {
		this.writerExportNormals = export;
	}

	/** Swap model position Y and Z when saving them. */
	public final boolean isWriter3dsSwapPosition() {
		return writer3dsSwapPosition;
	}

	public final void setWriter3dsSwapPosition(boolean exportNormals) {
		this.writer3dsSwapPosition = exportNormals;
	}

	/** The default lighting algorithm to be implemented on surface. */
	public final LightingAlgo getDefaultLightingAlgo() {
		return defaultLightingAlgo;
	}

	public final void setDefaultLightingAlgo(LightingAlgo defaultLightingAlgo) {
		this.defaultLightingAlgo = defaultLightingAlgo;
	}

	/** The default lower distance of any Lod. */
	public final float getDefaultLodDistance() {
		return defaultLodDistance;
	}

	public final void setDefaultLodDistance(float defaultLodDistance) {
		this.defaultLodDistance = defaultLodDistance;
	}

	/**
	 * if false: multiple threads should not be used for parallel work
	 */
	public final boolean isParallelizeOnMultipleThreads() {
		return parallelizeOnMultipleThreads;
	}

	public final void setParallelizeOnMultipleThreads(boolean parallelizeOnMultipleThreads) {
		this.parallelizeOnMultipleThreads = parallelizeOnMultipleThreads;
	}

}
