package ixledex.gallery3d;

import com.ixledex.app.FullscreenMode;
import com.ixledex.camera.View;
import com.ixledex.io.Stream;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.SceneView;
import com.ixledex.serialize.ThemeIO;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;

/**
 * Drives the gallery for the {@link Gallery3D} scene: loads the assets settings, the gallery
 * data and the UI, renders the current page, and handles F11 (fullscreen) and F12 (restart).
 */
final class GalleryScreen {
	enum GalleryPhase {
		Loading, Loaded
	}

	private static final String themePath = "/ixledex/gallery3d/gallery.theme.xml";

	final Gallery3D scene;
	SceneLoader loader;
	GalleryPhase phase = GalleryPhase.Loading;

	private final ISceneTarget target;
	private final UI ui;
	private GalleryPage page;
	private boolean initialized;

	GalleryScreen (ISceneTarget target, Gallery3D scene, int[] key) {
		this.target = target;
		this.scene = scene;
		// The about text is decoded from this key, with the scene's class name.
		GalleryConfig.getInstance().setEncodedKey(key, scene);

		final AssetManager uiAssets = UI.createAssets();
		final Theme theme = new Theme();
		try {
			ThemeIO.read(new Stream(themePath), uiAssets, theme);
		} catch (Throwable t) {
			Log.printStack(t);
		}
		this.ui = new UI(theme, uiAssets);
	}

	final UI getUi () {
		return ui;
	}

	/**
	 * Starts (or restarts) the gallery: the data is read again and a new view is built. The assets
	 * settings and the input listeners are set up on the first call only.
	 */
	final void reset (IGLApi api) {
		if (!initialized) {
			initialized = true;
			final ISceneTarget sceneTarget = target != null ? target : api.getSceneTarget();
			GalleryAssets.getInstance().initialize(sceneTarget.getApplication());
			ui.registerListeners(sceneTarget.getComponent());
		}

		if (page != null) {
			ui.setContents(null);
			page.destroy(api);
			page = null;
		}
		if (loader != null) {
			loader.assets.destroy(api, true);
		}
		phase = GalleryPhase.Loading;
		GalleryAssets.getInstance().setAssetType(GalleryAssets.AssetType.none);

		loader = new SceneLoader(this);
		try {
			page = new GalleryView(this);
			ui.setContents(page.getWidget());
		} catch (Throwable t) {
			GalleryAssets.getInstance().setAssetType(GalleryAssets.AssetType.display);
			Log.printStack(t);
		}
	}

	final void renderFrame (IGLApi api, SceneView sceneView) {
		final IGL gl = api.getGL();
		final View view = sceneView.getView();
		final IInput input = scene.getInput();

		ui.getAssets().textures.load(api);
		loader.assets.textures.load(api);
		loader.assets.shaders.load(api);

		if (input.isKeyClicked(KeyEvent.VK_F11) > 0) {
			final FullscreenMode mode = GalleryConfig.getInstance().fullscreenMode;
			mode.setFullscreen(!mode.isFullscreen());
			api.getSceneTarget().getApplication().setFullscreenMode(mode);
		}
		if (input.isKeyClicked(KeyEvent.VK_F12) > 0) {
			reset(api);
		}

		view.setViewportAndProjection(gl);
		gl.glClear(IGL.COLOR_BUFFER_BIT | IGL.DEPTH_BUFFER_BIT);
		gl.getGLc().getModelview().peek().setIdentity();

		if (page != null) {
			phase = page.isReady() ? GalleryPhase.Loaded : GalleryPhase.Loading;
			page.processInput(sceneView, input);
			page.render(api, sceneView);
			// The page fills the window and follows its resizes.
			page.getWidget().forceSize(view.viewport.width, view.viewport.height);
		}

		ui.update(api.getSceneTarget(), view.viewport, scene.getTimer().getTimePassedMillis());
		ui.render(api, view.viewport);
	}
}
