/*
 * Scene that hands its whole frame to a GalleryScreen. The constructor builds the screen and
 * registers the scene as its own view renderable. init resets the screen, reshape keeps the
 * perspective aspect ratio in step with the viewport, and render delegates each frame. main
 * launches the scene as a standalone LWJGL3 application with 4 samples.
 */
package ixledex.gallery3d;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.camera.Viewport;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;

/**
 * Scene rendering the 3D gallery.
 */
public class Gallery3D extends Scene implements ISceneViewRenderable
{
	private final GalleryScreen galleryRenderer;
	public static void main(String args[])
	{
		DisplayCapabilities dCaps = new DisplayCapabilities();
		dCaps.setNumSamples(4);
		ApplicationSettings as = new ApplicationSettings(GLApiName.LWJGL3, dCaps, null);
		as.setScene(Gallery3D.class);

		as.createApp().run();
	}

	/**
	 * Constructor
	 * @param target The parent graphic target.
	 */
	public Gallery3D(final ISceneTarget target)
	{
		super(target);

		this.galleryRenderer = new GalleryScreen(target, this, new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 103, 76, 76, 42, 10, 0, 89, 93, 43, 41, 65, 15, 3, 8, 31, 28, 65, 39, 46, 0, 0, 76, 16, 1, 28, 62, 78, 20, 14, 10, 24, 18, 19, 11, 86, 126, 103, 34, 3, 28, 28, 0, 16, 84, 44, 51, 65, 44, 76, 47, 23, 11, 92, 41, 34, 65, 38, 35, 48, 36, 48, 118, 73, 77, 44, 3, 8, 0, 30, 10, 9, 100, 103, 65, 47, 3, 21, 11, 11, 90, 35, 47, 21, 76, 44, 69, 81, 56, 96, 23, 2, 53, 51, 35, 50, 60, 60, 97, 103});
		// Registering itself means the scene view calls this class's render method, which forwards
		// to the gallery screen.
		this.getSceneView().setRenderable(this);
	}

	@Override
	public void reshape(final IGLApi api, final Viewport viewport)
	{
		// The base reshape runs first so the viewport read below is already the new one.
		super.reshape(api, viewport);

		final SceneView sceneView = this.getSceneView();
		// The float cast avoids integer division: 1920 / 1080 would give 1, while the float
		// division gives about 1.78.
		final float ratio = sceneView.getViewport().width / (float) sceneView.getViewport().height;
		sceneView.getProjection().getPerspective().setRatio(ratio);
	}

	@Override
	public void init(final IGLApi api)
	{
		super.init(api);

		// The gallery screen is reset only after the base scene has finished its own init with the
		// same GL api.
		this.galleryRenderer.reset(api);
	}

	@Override
	public void render(final IGLApi glApi, final SceneView sceneView)
	{
		/*--------------
    // render frame
    --------------*/

		this.galleryRenderer.renderFrame(glApi, sceneView);
	}
}
