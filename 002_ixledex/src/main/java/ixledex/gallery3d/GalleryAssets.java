/*
 * Resolves gallery settings and turns asset requests into cache streams. initialize must run
 * first: it reads each setting from a JVM system property, falling back to an applet parameter,
 * builds the gallery and spline XML paths, and writes the cache settings as system properties. It
 * then registers this object as the cache's finder and installs a two-thread worker. After that,
 * find maps each requested asset path under the assets root, choosing an LZMA-compressed variant
 * according to GalleryConfig.
 */
package ixledex.gallery3d;

import com.ixledex.IxleDex;
import com.ixledex.app.IApplication;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.cache.Cache;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.Finder;
import com.ixledex.threading.WorkerDispatcher;

import java.applet.Applet;

final class GalleryAssets implements Finder.FinderCallback {
	private static GalleryAssets instance;

	/**
	 * Created on the first call and shared after that, so the assetOwner and paths set by
	 * initialize are visible to GalleryConfig and the other callers.
	 */
	public static GalleryAssets getInstance () {
		if (instance == null) {
			instance = new GalleryAssets();
		}
		return instance;
	}

	public static enum AssetType {
		font, xml, model, texture, display, none
	}

	private IApplication application = null;

	private String assetsPath;

	private String gameXmlPath;
	private String splineXmlPath;

	public final void initialize (IApplication application) {

		this.application = application;

		assetsPath = getProperty("gallery3d_assets");
		Log.printf("Gallery 3D assets: %s\n", assetsPath);
		// The assets root is the one setting with no default; without it initialize stops here,
		// before any cache property is written.
		if (assetsPath == null) {
			throw new IllegalArgumentException("gallery3d_assets required");
		}

		final String cacheName = getProperty("al_title", "gallery3d");
		Log.printf("Cache name: %s\n", cacheName);

		final String xmlPath = getProperty("gallery3d_xml_path", "/xmls/");
		// With neither XML setting given, the default "/xmls/" directory plus "gallery.xml" gives
		// "/xmls/gallery.xml".
		gameXmlPath = xmlPath + getProperty("gallery3d_xml", "gallery.xml");
		Log.printf("Gallery xml: %s\n", gameXmlPath);
		splineXmlPath = xmlPath + getProperty("gallery3d_spline_xml", "gallery.spline.xml");
		Log.printf("Spline xml: %s\n", splineXmlPath);

		final boolean expiracy = ParserUtils.parseBool(getProperty("al_cache_expiracy", Boolean.toString(true)));
		final boolean clear = ParserUtils.parseBool(getProperty("al_cache_clear", Boolean.toString(false)));

		System.setProperty("jouvieje.cache.name", cacheName);
		System.setProperty("jouvieje.cache.base", assetsPath);
		System.setProperty("jouvieje.cache.expiracy", Boolean.toString(expiracy));
		System.setProperty("jouvieje.cache.numThreads", Integer.toString(3));
		System.setProperty("jouvieje.cache.numRetry", Integer.toString(1));
		System.setProperty("jouvieje.cache.clear", Boolean.toString(clear));
		Cache.get().setFinderCallback(this);

		IxleDex.get().setWorker(new WorkerDispatcher(2));

		assetOwner = getProperty("asset_owner");
	}

	public final boolean isWorking2 () {
		// Reports busy while either the worker or the cache still has work.
		return IxleDex.get().requestWorker().isWorking() || Cache.get().isWorking();
	}


	String assetOwner = null;

	private AssetType assetType = AssetType.none;

	public final AssetType getAssetType () {
		return assetType;
	}

	public final void setAssetType (AssetType assetType) {
		this.assetType = assetType;
	}

	private String getProperty (final String key, final String defValue) {
		String val = getProperty(key);
		val = val == null ? defValue : val;
		return val;
	}

	private String getProperty (final String key) {
		String val = System.getProperty(key);
		// A system property always takes precedence; the applet parameter is consulted only when
		// the application is an Applet. Otherwise the result is null.
		if (val == null && application != null && application instanceof Applet) {
			val = ((Applet)application).getParameter(key);
		}
		return val;
	}

	public final String getGameXmlPath () {
		return gameXmlPath;
	}

	public final String getSplineXmlPath () {
		return splineXmlPath;
	}

	@Override
	public final Stream find (Stream stream) {
		// Backslashes become forward slashes, so a request for "textures\wall.png" with LZMA
		// enabled maps to "textures/wall.png.lzma" under the "lzma:"-prefixed root.
		final String path = stream.getPath().replace("\\", "/");
		final boolean needExt = GalleryConfig.getInstance().needsLzma(stream.getExtension());
		if (GalleryConfig.getInstance().lzmaEnabled && needExt) {
			return new Stream("lzma:" + assetsPath, path + ".lzma");
		} else {
			return new Stream(assetsPath, path);
		}
	}
}
