package com.ixledex.texture;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.Finder;
import com.ixledex.model.asset.OnLoad;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.util.SoftHashMap;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import thirdparty.NormalMapGenerator;

/**
 * The TextureList will use {@link IGLApi} to load and unload textures into the graphics card.
 */
public class TextureList implements Iterable<TextureID>
{
	public static final String DOT3_EXT = "#DOT3#";
	public static final String CUBEMAP_EXT = "#CUBE#";

	public static final String[] CUBEMAP_SUFFIXE = {
		"_posx", // POS_X
		"_negx", // NEG_X
		"_posy", // POS_Y
		"_negy", // NEG_Y
		"_posz", // POS_Z
		"_negz", // NEG_Z
	};

	/**
	 * Soft values: unreferenced wrappers may vanish from the cache under memory pressure, while
	 * their ids remain in loadedIds.
	 */
	private final SoftHashMap<String,Texture> textureCache = new SoftHashMap<>(new ConcurrentHashMap());
	private final ConcurrentHashMap<String, PendingTexture> pendingData = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, TextureID> loadedIds = new ConcurrentHashMap<>();
	private final OnLoad<Texture> onLoad = new OnLoad<>();
	private final Set<String> failedNames = Collections.synchronizedSet(new HashSet<String>());

	private final TextureLoader loader;
	private volatile boolean supportsS3tc;
	private volatile boolean supportsRgtc;
	private volatile boolean supports3dc;			// requires shader plus RGTC or 3DC
	private volatile boolean supportsEtc1;
	private volatile boolean supportsFloat;
	private volatile boolean supportsLuminanceAlpha;

	private TextureParam defaultParam;
	private TextureLibrary library;

	public TextureList(TextureLoader loader)
	{
		this.loader = loader;

		// everything is assumed supported until the capabilities are detected from the GL
		this.supportsS3tc = true;
		this.supportsRgtc = true;
		this.supports3dc = true;
		this.supportsEtc1 = true;
		this.supportsFloat = true;
		this.supportsLuminanceAlpha = true;
	}

	/**
	 * Gets a texture object with the given name and increases its reference counter.
	 * If the texture does not exist, the empty texture object is created and put into the cache.
	 * 
	 * @param textureName The texture name.
	 * @return The texture object with the given name.
	 */
	public final Texture use(String textureName)
	{
		Texture t;
		boolean exist = true;
		if ((t = this.textureCache.get(textureName)) == null)
		{
			// Double-checked creation under the cache lock. A new texture is counted by use()
			// before it is published, so each caller raises the counter exactly once.
			synchronized (this.textureCache)
			{
				if ((t = this.textureCache.get(textureName)) == null)
				{
					exist = false;
					t = new Texture(textureName);
					t.use();
					this.textureCache.put(textureName, t);
				}
			}
		}
		if (exist)
		{
			// existing texture: increase the reference counter
			t.use();
		}

		this.assignLoadedId(t);
		return t;
	}

	/**
	 * Gets the texture object with the given name without changing its reference counter.
	 * If the texture does not exist, it is created and put into the cache.
	 * 
	 * @param textureName The texture name.
	 * @return The texture object with the given name.
	 */
	public final Texture get(String textureName)
	{
		// use() followed by release() leaves the counter unchanged, but it still creates and
		// caches the texture if it was absent.
		Texture t = this.use(textureName);
		t.release();
		return t;
	}

	private final void assignLoadedId(Texture t)
	{
		TextureID id = this.loadedIds.get(t.name);
		// Computed before set(), because set() changes t.get(). Listeners fire only when a wrapper
		// without an id receives one. If loadedIds has no entry, any existing id on the wrapper is
		// overwritten with null.
		boolean isLoaded = (t.get() == null && id != null);
		t.set(id);
		if (isLoaded)
		{
			this.notifyLoadListeners(t);
		}
	}

	/**
	 * Reads the texture data from {@link Finder stream} to {@link ITexture x}.
	 * Returns false if the stream could not be found.
	 * 
	 * @param finder Resource stream provider.
	 * @param texture The texture object.
	 * @param param The texture param to be applied.
	 * @return If read was successful.
	 */
	public final boolean read(Finder finder, Texture texture, TextureParam param)
	{
		return this.read(finder, texture, param, false);
	}

	/**
	 * Reads the texture data from {@link Finder stream} to {@link ITexture x}.
	 * Returns false if the stream could not be found.
	 * 
	 * @param finder Resource stream provider.
	 * @param texture The texture object.
	 * @param param The texture param to be applied.
	 * @param forceReload If true, no cache table is checked for the texture. It is always reloaded.
	 * @return If read was successful.
	 */
	public final boolean read(Finder finder, Texture texture, TextureParam param, boolean forceReload)
	{
		String textureName = texture.name;
		if (finder == null || textureName == null)
		{
			throw new IllegalArgumentException();
		}

		if (!forceReload)
		{
			// Already read or uploaded counts as success without reading again. A recorded failure
			// returns false until resetFailures() or a later successful read clears it.
			if (this.pendingData.containsKey(textureName) || this.loadedIds.containsKey(textureName))
			{
				return true;
			}
			if (this.failedNames.contains(textureName))
			{
				return false;
			}
		}

		boolean dot3Texture = false;
		ITexture[] textures = null;

		if (texture.name.endsWith(TextureList.DOT3_EXT))
		{
			dot3Texture = true;
			// Only the local file name loses the suffix ("rock.png#DOT3#" becomes "rock.png"). The
			// pending, loaded and failed maps stay keyed by the full texture.name, suffix
			// included.
			textureName = textureName.substring(0, textureName.length() - TextureList.DOT3_EXT.length());	// removes DOT3 suffix
		}

//
// Read cube texture. Composed name is <name>.<extension>#CUBE#
//
		if (texture.name.endsWith(TextureList.CUBEMAP_EXT))
		{
			// Cube names look like "sky.jpg#CUBE#": the cube name is "sky.jpg", the extension
			// "jpg" and the prefix "sky", so the six faces read are "sky_posx.jpg" through
			// "sky_negz.jpg". All six faces must exist; the first missing face fails the whole
			// cube.
			String cubeName = textureName.substring(0, textureName.length() - TextureList.CUBEMAP_EXT.length());
			String extension = new Stream(cubeName).getExtension();
			String namePrefix = cubeName.substring(0, cubeName.length() - extension.length() - 1);	// +1 for dot

			ITexture[] cubeTextures = new ITexture[6];

			cubeTextures[0] = TextureList.readFromFinder(finder, namePrefix + TextureList.CUBEMAP_SUFFIXE[0] + "." + extension);
			if (cubeTextures[0] == null)
			{
				textures = null;
			}
			else
			{
				cubeTextures[1] = TextureList.readFromFinder(finder, namePrefix + TextureList.CUBEMAP_SUFFIXE[1] + "." + extension);
				if (cubeTextures[1] == null)
				{
					textures = null;
				}
				else
				{
					cubeTextures[2] = TextureList.readFromFinder(finder, namePrefix + TextureList.CUBEMAP_SUFFIXE[2] + "." + extension);
					if (cubeTextures[2] == null)
					{
						textures = null;
					}
					else
					{
						cubeTextures[3] = TextureList.readFromFinder(finder, namePrefix + TextureList.CUBEMAP_SUFFIXE[3] + "." + extension);
						if (cubeTextures[3] == null)
						{
							textures = null;
						}
						else
						{
							cubeTextures[4] = TextureList.readFromFinder(finder, namePrefix + TextureList.CUBEMAP_SUFFIXE[4] + "." + extension);
							if (cubeTextures[4] == null)
							{
								textures = null;
							}
							else
							{
								cubeTextures[5] = TextureList.readFromFinder(finder, namePrefix + TextureList.CUBEMAP_SUFFIXE[5] + "." + extension);
								if (cubeTextures[5] == null)
								{
									textures = null;
								}
								else
								{
									textures = cubeTextures;
								}
							}
						}
					}
				}
			}
		}

//
// Read 2D texture.
//
		else
		{
			ITexture[] texture2d = new ITexture[1];

			// read texture from finder
			texture2d[0] = TextureList.readFromFinder(finder, textureName);
			if (texture2d[0] == null)
			{
				textures = null;
			}
			else
			{
				if (dot3Texture)
				{
					// DOT3 conversion applies only to 2D textures; the cube path never checks the
					// DOT3 flag.
					texture2d[0] = NormalMapGenerator.convertToDot3(texture2d[0], 0, false);
				}

				textures = texture2d;
			}
		}


//
// Texture read failed.
//
		if (textures == null)
		{
			this.failedNames.add(texture.name);
			Log.printf("Texture not read: %s [%s]\n", texture.name, Thread.currentThread().getName());
		}

//
// Texture load if possible.
//
		else
		{
			this.read(texture, textures, param);
		}

		return textures != null;
	}

	/**
	 * Stores the given texture data as pending data of the texture.
	 * Unsupported formats are converted and the data is compressed if the param asks for it.
	 * When the {@link #load(IGLApi)} method is called, the data will be loaded to the texture unit.
	 * 
	 * @param texture The texture object.
	 * @param textures The texture data.
	 * @param param The texture params, if null default value are used.
	 */
	public final void read(Texture texture, ITexture[] textures, TextureParam param)
	{
		// Convert proprietary formats to standard formats, if not supported
		boolean reloadNecessary = false;
		// Conversion happens only if at least one entry is unsupported. Supported entries are then
		// kept as they are.
		for (ITexture t : textures)
		{
			if (t != null && !this.isSupportedFormat(t))	// t may be null in cube texture
			{
				reloadNecessary = true;
				break;
			}
		}

		if (reloadNecessary)
		{
			ITexture[] standardTextures = new ITexture[textures.length];
			for (int i = 0; i < textures.length; i++)
			{
				ITexture t = textures[i];
				if (t != null)
				{
					ITexture standard;
					if (this.isSupportedFormat(t))
					{
						standard = t;
					}
					else if (TextureUtils.getFormat(t) == Dds.DdsFormat.NoCompression)
					{
						// Uncompressed data is unsupported only with at most 2 channels and no
						// luminance-alpha support. It is widened to 3 bytes per pixel (RGB) or 4
						// bytes per pixel (RGBA), depending on alpha.
						boolean alpha = t.hasAlpha();
						int numChannels = alpha ? 4 : 3;
						standard = new TextureByte(numChannels, t.getWidth(), t.getHeight(), t.getDepth(), alpha, t.getNumTextures(), t.getNumLevels());
						TextureUtils.copy(standard, t);
					}
					else
					{
						standard = TextureUtils.copy(t);
					}
					standardTextures[i] = standard;
				}
			}
			textures = standardTextures;
		}


//
// Fill default params and convert ITexture to TextureID through IGLApi.
//
		String textureName = texture.name;
		// Param priority: the explicit param, then the library entry, then defaultParam, then a
		// fresh TextureParam.
		TextureParam fixedParam = param != null ? param : this.library != null ? this.library.get(textureName) : null;
		if (fixedParam == null)
		{
			fixedParam = this.defaultParam != null ? this.defaultParam : new TextureParam();
		}

		// The modes are taken from the first entry only, which is the "_posx" face for cubes,
		// before any compression.
		TextureID.RgbMode rgbMode = textures[0].getRgbMode(fixedParam.getAlphaTestThreshold());
		TextureID.AlphaMode alphaMode = textures[0].getAlphaMode(fixedParam.getAlphaTestThreshold());

		// Only the DXT, ATI and ETC1 formats compress, and only when the GL supports them. Any
		// other format leaves the data as it is.
		Dds.DdsFormat format = Dds.DdsFormat.get(fixedParam.getCompression());
		boolean compress = false;

		// compress texture if necessary and possible
		switch (format)
		{
			case DXT1:
			case DXT3:
			case DXT5:
				compress = this.supportsS3tc;
				break;

			case ATI1:
				compress = this.supportsRgtc;
				break;

			case ATI2:
				compress = this.supports3dc;
				break;

			case ETC1:
				compress = this.supportsEtc1;
				break;
		}

		// compress if necessary
		if (compress)
		{
			Dds.DdsSwizzling swizzling = Dds.DdsSwizzling.get(fixedParam.getCompressionSwizzling());
			ITexture[] compressedTextures = new ITexture[textures.length];
			for (int i = 0; i < compressedTextures.length; i++)
			{
				ITexture t = textures[i];
				if (!(t instanceof ITextureCompressed))	// avoid double compression
				{
					ITextureCompressed compressed = Dds.compress(t, format, swizzling, false);
					if (compressed != null)
					{
						compressedTextures[i] = compressed;
					}
					else
					{
						// If compression fails, that face keeps its uncompressed data.
						compressedTextures[i] = t;
					}
				}
				else
				{
					compressedTextures[i] = t;
				}
			}
			textures = compressedTextures;
		}

//
// Store the texture in the pending data.
//
		PendingTexture pt = new PendingTexture(textures, fixedParam, rgbMode, alphaMode);

		String name = texture.name;
		Log.printf("Texture reading: %s [%s]\n", name, Thread.currentThread().getName());

		// add only texture initially read
		if (this.library != null && !this.library.contains(name))
		{
			// A clone is stored, so later changes to the param in use do not alter the library
			// entry. Existing library entries are never replaced.
			this.library.add(name, fixedParam.clone());
		}

		// The failure mark is cleared before the data is published, so load() will not skip it. A
		// new put replaces any older pending data for the name.
		this.failedNames.remove(name);

		this.pendingData.put(name, pt);

		Log.printf("Texture read: %s [%s]\n", name, Thread.currentThread().getName());
	}

	private final boolean isSupportedFormat(ITexture texture)
	{
		boolean isSupported = false;

		Dds.DdsFormat format = TextureUtils.getFormat(texture);
		switch (format)
		{
			case NoCompression:
				// Uncompressed data is always supported with more than 2 channels. Luminance or
				// luminance-alpha data needs the luminance-alpha extension.
				isSupported = this.supportsLuminanceAlpha || texture.getNumChannels() > 2;
				break;

			case DXT1:
			case DXT3:
			case DXT5:
				isSupported = this.supportsS3tc ;
				break;

			case ATI1:
				isSupported = this.supportsRgtc;
				break;

			case ATI2:
				isSupported = this.supports3dc;
				break;

			case ETC1:
				isSupported = this.supportsEtc1;
				break;

			case R16F:
			case R32F:
			case RG16F:
			case RG32F:
			case RGBA16F:
			case RGBA32F:
				isSupported = this.supportsFloat;
				break;
		}

		return isSupported;
	}

	private static ITexture readFromFinder(Finder finder, final String name)
	{
		Stream stream;
		if ((stream = finder.find(name)) == null)
		{
			return null;
		}

		return TextureIO.get().readTexture(stream);
	}

	private final void detectCapabilities(IGL gl)
	{
		this.supportsS3tc = gl.isSupported(GLApiExt.textureCompressedS3tc);
		// Either RGTC or LATC counts as ATI1 support.
		this.supportsRgtc = gl.isSupported(GLApiExt.textureCompressedRgtc) || gl.isSupported(GLApiExt.textureCompressedLatc);
		this.supportsEtc1 = gl.isSupported(GLApiExt.textureCompressedEtc1);
		// This depends on supportsRgtc being set on the line above, so the order of these two
		// lines matters.
		this.supports3dc = gl.isSupported(GLApiExt.shader) && (this.supportsRgtc || gl.isSupported(GLApiExt.textureCompressed3dc));
		this.supportsFloat = gl.isSupported(GLApiExt.textureFloat);
		this.supportsLuminanceAlpha = gl.isSupported(GLApiExt.textureLuminanceAlpha);
	}

	/**
	 * Returns true, if some pending textures are not yet uploaded to the texture unit.
	 * @return If some pending textures exists.
	 */
	public final boolean hasPendingLoading()
	{
		return !this.pendingData.isEmpty();
	}

	/**
	 * Returns true, if the texture has been read but not uploaded to GPU yet.
	 * @param texture The texture that should be checked.
	 * @return If the texture is pending.
	 */
	public final boolean isPendingLoading(Texture texture)
	{
		this.assignLoadedId(texture);
		return this.pendingData.containsKey(texture.name);
	}

	/**
	 * Returns the texture data, which are read from the stream. Does not invoke CPU + GPU conversion.
	 * Only software data are returned.
	 * @param texture The texture object.
	 */
	@Deprecated
	public final ITexture[] getTextureSw(Texture texture)
	{
		ITexture[] textures = null;
		PendingTexture pendingTexture = this.pendingData.get(texture.name);
		if (pendingTexture != null)
		{
			textures = pendingTexture.textures;
		}

		return textures;
	}

	/**
	 * Loads all pending texture data to the graphics card.
	 * Returns the number of loaded textures in the texture unit.
	 * 
	 * @param gl
	 * @return The number of loaded textures.
	 */
	public final int load(IGLApi gl)
	{
		this.detectCapabilities(gl.getGL());

		int loadCount = 0;
		Enumeration<String> en;
		// Enumeration restarts after every successful upload. The loop ends when a full pass
		// uploads nothing, for example when every remaining entry is in failedNames. Such entries
		// stay pending.
		while (!this.pendingData.isEmpty())	// pendingData is a concurrent Map, so loaded textures are removed during loop
		{
			boolean isLoading = false;

			en = this.pendingData.keys();
			while (en.hasMoreElements())
			{
				String textureName = en.nextElement();

				if (!this.failedNames.contains(textureName))
				{
					if (this.loadByName(gl, textureName) != null)
					{
						isLoading = true;
						loadCount++;
						break;
					}
				}
			}
			
			if (!isLoading)
			{
				break;
			}
		}

		return loadCount;
	}

	public final void load(IGLApi gl, Texture texture)
	{
		TextureID id = this.loadByName(gl, texture.name);
		// The texture passed in need not be the cached instance, since the soft cache may have
		// replaced it. So it is updated and notified here if it still differs.
		if (texture.get() != id)
		{
			texture.set(id);
			this.notifyLoadListeners(texture);
		}
	}

	private final TextureID loadByName(IGLApi gl, String textureName)
	{
		Log.printf("Texture loading: %s [%s]\n", textureName, Thread.currentThread().getName());

		// search texture data, may be read but not loaded
		PendingTexture pt = this.pendingData.get(textureName);

		// search texture in list of loaded textures
		TextureID id = this.loadedIds.get(textureName);
		// An id of 0 is treated as not uploaded, so the pending data is uploaded as a new texture.
		if (id != null && id.id == 0)
		{
			id = null;
		}

		boolean pending = pt != null;

		if (pending)
		{
			if (id == null)
			{
				// try to load pending texture into GPU
				if ((id = this.loadPending(gl, textureName, pt)) != null)
				{
					this.loadedIds.put(textureName, id);
					Log.printf("Texture loaded: %s (%d) [%s]\n", id.getName(), id.id, Thread.currentThread().getName());
				}
				else
				{
					this.failedNames.add(textureName);
					Log.printf("Texture not loaded: %s [%s]\n", textureName, Thread.currentThread().getName());
				}
			}
			else
			{
				// texture may have been recreated!!!
				boolean reloaded = this.reloadPending(gl, textureName, id, pt);
				this.loadedIds.put(textureName, id);
				if (reloaded)
				{
					Log.printf("Texture reloaded: %s (%d) [%s]\n", id.getName(), id.id, Thread.currentThread().getName());
				}
			}
		}

		// apply texture to existing wrapper
		Texture t = this.textureCache.get(textureName);
		// On failure the wrapper is set to null and still notified, because pending is true.
		if (t != null && (pending || t.get() != id))
		{
			// has to be propagated
			t.set(id);
			this.notifyLoadListeners(t);
		}

		if (pending)
		{
			// Pending data is dropped after any upload attempt, successful or not. A failure is
			// remembered only through failedNames.
			this.pendingData.remove(textureName);
		}

		return id;
	}

	private final TextureID loadPending(IGLApi gl, String textureName, PendingTexture pt)
	{
		TextureID id;

		id = this.loader.loadTexture(gl, pt.textures, pt.param, pt.rgbMode, pt.alphaMode);

		// Anything the loader returns that the GL does not report as a texture is treated as a
		// failed upload.
		if (this.loader.isTexture(gl, id))
		{
			// The id carries the texture name. releaseTexture() relies on that name to find the
			// loadedIds key.
			id.set(textureName, id.getWidth(), id.getHeight());
		}
		else
		{
			id = null;
		}

		return id;
	}

	private final boolean reloadPending(IGLApi gl, String textureName, TextureID id, PendingTexture pt)
	{
		// it is possible that the reloading of a texture fails, because valid OpenGL context does not exist
		final boolean reloaded = this.loader.reloadTexture(gl, id, pt.textures, pt.param) && this.loader.isTexture(gl, id);

		if (reloaded)
		{
			id.set(textureName, id.getWidth(), id.getHeight());
		}

		return reloaded;
	}

	/**
	 * Calls synchronous {@link #read(Finder, Texture, TextureParam) read} and 
	 * {@link #load(IGLApi, Texture) load} methods.
	 * 
	 * @param gl
	 * @param finder Resource finder.
	 * @param texture The texture object.
	 * @param param The texture param.
	 */
	@Deprecated
	public final void readAndLoad(IGLApi gl, Finder finder, Texture texture, TextureParam param)
	{
		this.detectCapabilities(gl.getGL());

		this.read(finder, texture, param);
		this.load(gl, texture);
	}

	/**
	 * Unloads all textures like {@link #unloadAll(IGLApi)} and destroys the texture objects.
	 * 
	 * @param gl
	 */
	public final void destroyAll(IGLApi gl)
	{
		this.unloadMatching(gl, false, true);
	}

	/**
	 * Calls {@link #unloadUnreferenced(IGLApi)} and destroys the texture objects.
	 * 
	 * @param gl
	 */
	public final void destroyUnreferenced(IGLApi gl)
	{
		this.unloadMatching(gl, true, true);
	}

	/**
	 * Unloads all textures from the graphics card.
	 * 
	 * @param gl
	 * @see #destroyAll(IGLApi)
	 */
	public final void unloadAll(IGLApi gl)
	{
		this.unloadMatching(gl, false, false);
	}

	/**
	 * Unloads textures that are not referenced anywhere except in the texture list cache.
	 * 
	 * @param gl
	 * @see #destroyUnreferenced(IGLApi)
	 */
	public final void unloadUnreferenced(IGLApi gl)
	{
		this.unloadMatching(gl, true, false);
	}

	private final void unloadMatching(IGLApi gl, boolean onlyUnreferenced, boolean destroy)
	{
		for (Texture t : this.textureCache.values())
		{
			// Only wrappers with a reference count of 0 are unloaded in this mode.
			if (onlyUnreferenced && t.getRefCount() > 0)
			{
				continue;
			}
			this.unload(gl, t, destroy);
		}

		if (!onlyUnreferenced)
		{
			// This drains ids whose wrappers the soft cache already dropped. Each releaseTexture()
			// removes one entry, so the loop makes progress.
			while (!this.loadedIds.isEmpty())
			{
				// texture-request could occur concurrently but does not matter... we tried to delete ALL textures.
				releaseTexture(gl, this.loadedIds.values().iterator().next());
			}
		}
	}

	/**
	 * Unloads the given texture from the graphics card.
	 * 
	 * @param gl
	 * @param texture
	 * @see #unloadAll(IGLApi)
	 */
	public final void unload(IGLApi gl, Texture texture)
	{
		this.unload(gl, texture, false);
	}

	/**
	 * 
	 * @param gl
	 * @param texture
	 * @param destroy
	 * @see #unloadAll(IGLApi)
	 */
	public final void unload(IGLApi gl, Texture texture, boolean destroy)
	{
		String textureName = texture.name;

		if (destroy)
		{
			int refCount;
			if ((refCount = texture.getRefCount()) != 0)
			{
				Log.printf("%s destroy with refCount: %d\n", texture.name, refCount);
			}

			// Destroying does not clear failedNames; a failed name stays failed.
			this.textureCache.remove(textureName);
			// no load will be performed for the texture, so cache entries may be deleted
			this.pendingData.remove(textureName);
		}

		// The wrapper is detached before the GPU texture is released.
		TextureID id = texture.get();	// maybe was already unloaded, but that doesn't mean that TextureData was not loaded before.
		texture.set(null);

		if (id != null)
		{
			this.releaseTexture(gl, id);
		}
	}

	private final void releaseTexture(IGLApi gl, TextureID id)
	{
		String textureName = id.getName();

		// The name stored in the id must equal its loadedIds key, otherwise the entry stays.
		this.loadedIds.remove(textureName);
		this.loader.unloadTexture(gl, id);

		Log.printf("Unload texture: %s (%d) [%s]\n", textureName, id.id, Thread.currentThread().getName());
	}

	/**
	 * IMPORTANT: This method should only be called in very rare cases, as it undermines the ReferenceCounting.
	 * @param texture
	 * @return the unloaded texture id.
	 */
	public final TextureID unloadExternal(Texture texture)
	{
		TextureID id = texture.get();
		// The entry is removed only if it still maps to this exact id. The GPU texture is not
		// unloaded; the caller owns it from now on.
		this.loadedIds.remove(texture.name, id);
		texture.set(null);
		return id;
	}

	public final void onContextLost()
	{
		// the loaded ids are forgotten and detached from all cached textures
		this.loadedIds.clear();
		for (Texture t : this.textureCache.values())
		{
			t.set(null);
		}
	}

	/**
	 * Returns an iterator over the loaded texture ids.
	 * @return an Iterator.
	 */
	@Override
	public final Iterator<TextureID> iterator()
	{
		// This is a live view of the concurrent map; iteration is weakly consistent with
		// concurrent loads and unloads.
		return this.loadedIds.values().iterator();
	}

	/**
	 * Returns the cached texture objects.
	 * @return The cached textures.
	 */
	public final Iterable<Texture> textureIterable()
	{
		return this.textureCache.values();
	}

	/**
	 * Gets the number of loaded textures.
	 * @return The number of textures.
	 */
	public final int getNumLoadedTextures() 
	{
		return this.loadedIds.size();
	}

	public final void resetFailures()
	{
		this.failedNames.clear();
	}

	/**
	 * Gets the texture loader that is responsible for loading the texture to the GPU.
	 * @return The texture loader.
	 */
	public final TextureLoader getTextureLoader()
	{
		return this.loader;
	}

	/**
	 * Adds an OnLoadListener to be fired when a texture is loaded or load changes.
	 */
	public final void addOnLoadListener(OnLoadListener<Texture> listener)
	{
		this.onLoad.addOnLoadListener(listener);
	}

	/**
	 * Removes an OnLoadListener.
	 */
	public final void removeOnLoadListener(OnLoadListener<Texture> listener)
	{
		this.onLoad.removeOnLoadListener(listener);
	}

	private final void notifyLoadListeners(Texture t)
	{
		this.onLoad.fireProgressLoad(t);
	}

	public final TextureParam getDefaultTextureParam()
	{
		return this.defaultParam;
	}

	public final TextureList setDefaultTextureParam(TextureParam textureDefault)
	{
		this.defaultParam = textureDefault;
		return this;
	}

	public final TextureLibrary getTextureLibrary()
	{
		return this.library;
	}

	public final TextureList setTextureLibrary(TextureLibrary library)
	{
		this.library = library;
		return this;
	}

	/**
	 * Maps texture name to file names containing the texture.
	 * 
	 * @param name The texture name.
	 * @return The array of file names that should contain texture data (for cube maps, six textures).
	 */
	public static String[] mapNameToFileName(String name)
	{
		String[] filenames;
		if (name.endsWith(TextureList.DOT3_EXT))
		{
			// 6 is the length of both "#DOT3#" and "#CUBE#".
			name = name.substring(0, name.length() - 6);	// remove #DOT3# suffix

			filenames = new String[] { name };
		}
		else if (name.endsWith(TextureList.CUBEMAP_EXT))
		{
			name = name.substring(0, name.length() - 6);	// remove #CUBE# suffix
			// The extension includes the dot: "sky.jpg#CUBE#" gives "sky" and ".jpg", so the file
			// names are "sky_posx.jpg" through "sky_negz.jpg", in CUBEMAP_SUFFIXE order.
			String ext = "." + new Stream(name).getExtension();
			name = name.substring(0, name.length() - ext.length());

			filenames = new String[] {
				name + TextureList.CUBEMAP_SUFFIXE[0] + ext,
				name + TextureList.CUBEMAP_SUFFIXE[1] + ext,
				name + TextureList.CUBEMAP_SUFFIXE[2] + ext,
				name + TextureList.CUBEMAP_SUFFIXE[3] + ext,
				name + TextureList.CUBEMAP_SUFFIXE[4] + ext,
				name + TextureList.CUBEMAP_SUFFIXE[5] + ext,
			};
		}
		else
		{
			filenames = new String[] { name };
		}

		return filenames;
	}

	/**
	 * Texture data that has been read but not yet uploaded to the graphics card,
	 * together with the params and modes used for the upload.
	 */
	static final class PendingTexture
	{
		/**
		 * Holds one entry for a 2D texture, or six for a cube in CUBEMAP_SUFFIXE order.
		 */
		final ITexture[] textures;
		final TextureParam param;
		final TextureID.RgbMode rgbMode;
		final TextureID.AlphaMode alphaMode;

		PendingTexture(ITexture[] textures, TextureParam param, TextureID.RgbMode rgbMode, TextureID.AlphaMode alphaMode)
		{
			this.textures = textures;
			this.param = param;
			this.rgbMode = rgbMode;
			this.alphaMode = alphaMode;
		}
	}
}
