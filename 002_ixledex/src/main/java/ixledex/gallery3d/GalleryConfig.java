/*
 * Holds the gallery's shared flags and an encoded name in one lazily created instance. Other
 * classes read the package-visible flags directly: GalleryAssets checks lzmaEnabled and needsLzma,
 * and RoomList checks useJmf. setEncodedKey must be called before getDecodedName returns anything
 * but null.
 */
package ixledex.gallery3d;

import com.ixledex.app.FullscreenMode;

final class GalleryConfig {
	private static GalleryConfig instance;

	public static GalleryConfig getInstance () {
		if (instance == null) {
			instance = new GalleryConfig();
		}
		return instance;
	}

	private static final String assetOwnerToken = "#ASSET_OWNER#";
	
	private int[] encodedKey = null;
	private Class<?> keyClass = null;

	private GalleryConfig () {

	}

	/**
	 * obj must be non-null, since only its class is kept; the class's simple name later serves as
	 * the XOR sequence.
	 */
	final void setEncodedKey (int[] key, Object obj) {
		encodedKey = key;
		keyClass = obj.getClass();
	}
	
	// XOR-decodes the key with the simple name of the given object's class
	final String getDecodedName () {
		if (encodedKey == null) {
			return null;
		}
		
		final String keyClassName = keyClass.getSimpleName();
		final int[] template = new int[keyClassName.length()];
		for (int i = 0; i < keyClassName.length(); ++i) {
			template[i] = keyClassName.charAt(i);
		}

		int t = 0;
		String decryptedString = "";

		for (int cipher : encodedKey) {
			decryptedString += (char)(cipher ^ template[t]);
			++t;
			// The index wraps at the end of the class name. With a five-letter name, the sixth
			// value is XORed with the first letter again.
			t = t == keyClassName.length() ? 0 : t;
		}

		// The owner read by GalleryAssets.initialize replaces the token; if initialize has not run
		// or set no owner, the token is simply removed.
		decryptedString = decryptedString.replace(assetOwnerToken, GalleryAssets.getInstance().assetOwner == null ? "" : GalleryAssets.getInstance().assetOwner);

		return decryptedString;
	}

	private boolean hasEncodedKey () {
		return encodedKey != null;
	}


	// App and Rendering
	private String appName = "gallery3d";
	private boolean useCache = true;
	private boolean preloadAll = false;

	private String defaultFont = "CourrierNew16.fnt";

	private boolean showFps = true;
	private boolean vsync = true;
	private boolean antialias = true;
	boolean debugOverlay = false;

	private boolean shadows = true;
	private boolean reflections = true;
	private boolean depthTest = true;
	private boolean lighting = true;
	private boolean animated = true;

	boolean useJmf = false;
	boolean lzmaEnabled = true;
	private boolean autoRotate = true;
	private boolean showLabels = true;

	private String modelPath = "/models/";
	private String xmlPath = "/xmls/";

	private final String[] compressedExtensions = { "xml", "lzma" };


	final FullscreenMode fullscreenMode = new FullscreenMode();

	/**
	 * Returns false only for "xml" and "lzma", in any letter case, and true for any other
	 * extension. For example, "PNG" gives true, so find adds ".lzma" when compression is enabled.
	 */
	final boolean needsLzma (final String format) {
		final String ext = format.toLowerCase();
		for (String s : compressedExtensions) {
			if (s.equals(ext)) {
				return false;
			}
		}
		return true;
	}
}
