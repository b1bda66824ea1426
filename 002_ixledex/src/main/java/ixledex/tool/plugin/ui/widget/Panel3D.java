package ixledex.tool.plugin.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.math.Area;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Panel;

/**
 * A panel hosting a {@link SceneView}: the scene is drawn in the panel's inner viewport, under
 * the panel's own background and children.
 */
public class Panel3D extends Panel
{
	private final SceneView sceneView = new SceneView();
	private boolean clearDepth;

	public final SceneView getSceneView()
	{
		return this.sceneView;
	}

	public final void setRenderable(final ISceneViewRenderable renderable)
	{
		this.sceneView.setRenderable(renderable);
	}

	/**
	 * Whether the depth buffer is cleared before the scene is drawn.
	 */
	public final void setClearDepth(final boolean clearDepth)
	{
		this.clearDepth = clearDepth;
	}

	@Override
	protected void renderGL(final UI ui)
	{
		final Viewport inner = this.getViewportInternal();
		if(inner.width > 0 && inner.height > 0)
		{
			final SpriteRenderer renderer = ui.getSpriteRenderer();
			// Draws what the sprite renderer has queued, so the scene lands over it.
			final IGLApi api = renderer.getGLApi();
			final IGL gl = api.getGL();
			final GLc glc = gl.getGLc();
			final Area uiArea = renderer.getUiArea();

			// The inner viewport is relative to the UI area; the scene view's is in window pixels.
			this.sceneView.getViewport().set(uiArea.x + inner.x, uiArea.y + inner.y, inner.width, inner.height);
			this.sceneView.getProjection().getPerspective().setRatio(inner.width / (float) inner.height);

			glc.getProjection().push();
			glc.getModelview().push();
			this.sceneView.getView().setViewportAndProjection(gl);
			if(this.clearDepth)
				gl.glClear(IGL.DEPTH_BUFFER_BIT);

			this.sceneView.render(api);

			glc.getModelview().pop();
			glc.getProjection().pop();
			gl.glViewport(uiArea.x, uiArea.y, uiArea.width, uiArea.height);
		}

		super.renderGL(ui);
	}
}
