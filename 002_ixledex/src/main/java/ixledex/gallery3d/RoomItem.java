/*
 * Panel that shows one Room as a live 3D scene, with a title label at the bottom. The panel
 * registers itself as its own renderable, so render draws the room's GalleryScene once it has
 * loaded and a loading indicator until then. Each frame, update decides whether the scene is
 * active and sets the label's colour, style and text from the selection and load state. Input
 * listeners of the scene are attached to this panel.
 */
package ixledex.gallery3d;

import ixledex.gallery3d.RoomList.Room;
import ixledex.tool.plugin.ui.widget.Panel3D;

import app.LoadingIndicator;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;

final class RoomItem extends Panel3D implements ISceneViewRenderable {
	private final GalleryScreen context;
	private final Gallery3DUi ui;
	private final GalleryScene roomRenderer;
	private final Label titleLabel;
	private final LoadingIndicator loadingIndicator;
	private final boolean ready;
	private boolean selected;

	public RoomItem (GalleryScreen context, Gallery3DUi ui, Room room, boolean border) {
		this.context = context;
		this.ui = ui;

		final Lights lights = Lights.create(1);
		final RenderOptions ro = new RenderOptions();
		ro.setLights(lights);
		// A one-light render setup is created per item, so each room preview lights its scene
		// independently.
		roomRenderer = new GalleryScene(context.loader, room, ro);
		ready = true;

		if (border) {
			// A bordered item gets the border style with a scaled 3-unit inset on every side; an
			// unbordered item gets no inset.
			final int s = UI.scale(3);
			setStyle("panelWithBorder-default");
			setInsets(s, s, s, s);
			setClearDepth(true);
		} else {
			setInsets(0, 0, 0, 0);
		}

		titleLabel = new Label();
		titleLabel.setLocation(0, UI.scale(2));
		titleLabel.setLocationAnchor(Anchor.BotCenter);
		titleLabel.setLocationRefAnchor(Anchor.BotCenter);
		titleLabel.setAutoPack(true);
		add(titleLabel);

		loadingIndicator = new LoadingIndicator() {
			@Override
			public final boolean isActive () {
				// The indicator stays active exactly as long as the scene has not finished
				// loading.
				return !roomRenderer.isLoaded();
			}

			@Override
			public final String getLabel () {
				return LoadingMessage.loading.toString();
			}
		};

		setFocusable(true);
		setAccurateMouseOver(false);
		refreshLabel();

		setRenderable(this);
		roomRenderer.addInputListeners(this);
	}

	public final void setSelected (boolean selected) {
		// The label is refreshed only on an actual change of selection.
		if (this.selected != selected) {
			this.selected = selected;
			refreshLabel();
		}
	}

	private void refreshLabel () {
		titleLabel.setColor(selected ? Color4.GREEN : Color4.WHITE);
		titleLabel.setStyle(selected ? "labelWithBorder-default" : "label-default");
	}

	public final void hideTitle (boolean hide) {
		titleLabel.setVisible(!hide);
	}

	@Override
	public final void update (UI ui, long frameId) {
		// The scene reacts only while the item is selected, the mouse is over it and no popup or
		// dialog covers it.
		roomRenderer.setActive(selected && isMouseOver() && !ui.isUnderPopupOrDialog(this));
		refreshLabel();
		titleLabel.setTextObject(getTitleText());
		super.update(ui, frameId);
	}

	private Object getTitleText () {
		// An error takes precedence over a loaded state, which takes precedence over the waiting
		// message, so a failed load never shows the room name.
		return isError() ? LoadingMessage.errorX : isLoaded() ? getRoom().getName() : LoadingMessage.loadingWaitX;
	}

	public final void render (IGLApi gl, SceneView sv) {
		if (roomRenderer.isLoaded()) {
			roomRenderer.render(gl, sv);
		} else {
			// The indicator is advanced with the scene timer before drawing, so its animation
			// keeps pace with frames.
			loadingIndicator.advance(context.scene.getTimer());
			loadingIndicator.render(gl, sv.getViewport(), context.getUi());
		}
	}

	public final void destroy () {
		roomRenderer.destroy();
	}

	@Override
	protected final boolean onKeyReleased (UI ui, KeyEvent event) {
		// The superclass handles the key first; this method only adds its own handling on top of
		// that result.
		boolean used = super.onKeyReleased(ui, event);
		switch (event.getKeyCode()) {
		case 67: {
			// switches to the next camera when the room has several
			final int r = roomRenderer.getCameraCount();
			if (r > 1) {
				roomRenderer.switchCamera();
				used = true;
			}
		} break;
		}
		return used;
	}

	public final Room getRoom () {
		return roomRenderer.getSettings();
	}

	private boolean isError () {
		return roomRenderer.isLoadingFailed();
	}

	private boolean isLoaded () {
		return roomRenderer.isLoaded();
	}

	public final GalleryScene getRoomRenderer () {
		return roomRenderer;
	}

	public final boolean isSelected () {
		return selected;
	}
}
