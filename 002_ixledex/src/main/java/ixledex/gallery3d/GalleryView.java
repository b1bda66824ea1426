/*
 * Gallery page whose widget tree is read from a bundled UI description. It waits on the screen's
 * loader and fills the UI with the loaded room list the first time the data is ready.
 */
package ixledex.gallery3d;

import com.ixledex.io.Stream;
import com.ixledex.io.input.IInput;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.widget.Widget;

import java.io.IOException;

class GalleryView implements GalleryPage {
	private final GalleryScreen context;
	private final Gallery3DUi ui;

	public GalleryView (GalleryScreen context) throws IOException {
		this.context = context;
		ui = (Gallery3DUi)UiIO.read(new Stream("/ixledex/gallery3d/gallery.ui.xml"), this.context.getUi().getAssets());
	}

	@Override
	public final boolean isReady() {
		final boolean ready = this.context.loader.isDataReady();
		// The ui.isReady check makes setup run only once, although isReady is polled repeatedly;
		// readiness is still reported from the loader alone.
		if (ready && !ui.isReady()) {
			final RoomList rooms = this.context.loader.getData();
			ui.setup(this.context, rooms);
		}
		return ready;
	}

	@Override
	public final void destroy (IGLApi gl) {
		ui.destroy(gl);
	}

	@Override
	public final void processInput (SceneView sv, IInput input) {
	}

	@Override
	public final void render (IGLApi gl, SceneView sv) {
	}

	@Override
	public final Widget getWidget () {
		return ui;
	}
}
