package ixledex.gallery3d;

import com.ixledex.io.input.IInput;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Widget;

/**
 * A page shown by the {@code GalleryScreen}: its widget is the UI contents, and it is polled each
 * frame until ready.
 */
interface GalleryPage {
	boolean isReady();

	void destroy(IGLApi gl);

	void processInput(SceneView sv, IInput input);

	void render(IGLApi gl, SceneView sv);

	Widget getWidget();
}
