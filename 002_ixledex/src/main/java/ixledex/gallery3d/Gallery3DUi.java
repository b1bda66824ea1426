/*
 * Panel built from gallery.ui.xml, whose annotated fields are bound to named widgets.
 * widgetAutoInit binds them and sets the about text and debug overlay visibility from
 * GalleryConfig. setup must then supply the GalleryScreen and RoomList, which fills a two-column
 * room browser through an adapter that creates and destroys RoomItem widgets. Until both are set,
 * isReady is false and update skips the help text. destroy clears both references, destroys the
 * browser and detaches the debug overlay.
 */
package ixledex.gallery3d;

import ixledex.tool.plugin.ui.gallery.BrowserItemAdapter;
import ixledex.tool.plugin.ui.gallery.BrowserItemPreview;

import com.ixledex.math.Size;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.List;
import java.util.stream.Collectors;

@WidgetXml("/ixledex/gallery3d/gallery.ui.xml")
public class Gallery3DUi extends Panel implements IDestroyable
{
	/*----
  data
  ----*/

	/**
	 * The parent {@code GalleryScreen}; set in {@link #setup}.
	 */
	private GalleryScreen gallery;
	/**
	 * Source of the rooms shown in the browser; set in {@link #setup}.
	 */
	private RoomList roomSource;

	/*---------
  app labels
  ---------*/

	@BindToName("roomgrid-about")
	private Label aboutLabel;

	@BindToName("roomgrid-aboutlabel")
	private Label aboutTextLabel;

	@BindToName("roomgrid-shortkeys")
	private Label shortKeysLabel;

	@BindToName("roomgrid-debuggui")
	private DebugGui debugGui;

	/*---------
  app panels
  ---------*/

	/**
	 * Room browser.
	 */
	@BindToName("roomgrid-browser")
	BrowserItemPreview<RoomItem, RoomList.Room> browser;

	@BindAutoInit
	public final void widgetAutoInit()
	{
		// Binding fills the @BindToName fields, so it must come before the labels and debugGui are
		// used below.
		this.bindTo(this);

		/*---
    init
    ---*/

		this.aboutTextLabel.setText(GalleryConfig.getInstance().getDecodedName());

		this.debugGui.setVisible(GalleryConfig.getInstance().debugOverlay);
	}

	final boolean isReady()
	{
		// Both references are set together in setup and cleared together in destroy.
		return this.gallery != null && this.roomSource != null;
	}

	/*------
  events
  ------*/

	final void setup(final GalleryScreen renderer, final RoomList path)
	{
		this.gallery = renderer;
		this.roomSource = path;

		this.aboutLabel.setEnabled(true);

		/*----------
    init browser
    ----------*/

		this.browser.init(new BrowserItemAdapter<RoomItem, RoomList.Room>()
		{
			@Override
			public final int getColumnCount()
			{
				// The room browser lays items out in two columns.
				return 2;
			}

			@Override
			public final Object getKey(RoomList.Room path)
			{
				// Rooms are identified in the browser by their name.
				return path.getName();
			}

			@Override
			public final void setSelected(RoomItem grid, boolean selected)
			{
				grid.setSelected(selected);
			}

			@Override
			public final RoomList.Room getItem(RoomItem grid)
			{
				return grid.getRoom();
			}

			@Override
			public final RoomItem createWidget(RoomList.Room path)
			{
				// Each widget takes the browser's view mode at the moment it is created.
				return new RoomItem(renderer, Gallery3DUi.this, path, Gallery3DUi.this.browser.isGalleryView());
			}

			@Override
			public final void destroyWidget(RoomItem grid)
			{
				grid.destroy();
			}

			@Override
			public final UI getUi()
			{
				return renderer.getUi();
			}
		});

		// Items are set only after init, so the adapter exists to build their widgets.
		this.browser.setItems(roomSource.getRooms());
	}

	/*-------------
  // renderers
  -------------*/

	public List<GalleryScene> getCurrentRoomRenderer()
	{
		// Returns one renderer per grid widget, in the browser's widget order.
		return this.browser.getGridWidgets().stream().map(RoomItem::getRoomRenderer).collect(Collectors.toList());
	}
	@Override
	public void update(final UI ui, final long time)
	{
		if(this.isReady())
		{
			// --------------
			// shortkeys help
			// --------------

			if(this.shortKeysLabel.isVisibleHerited())
				this.shortKeysLabel.setText(this.buildHelpText());
		}

		super.update(ui, time);
	}

	/*---------
  // handlers
  ---------*/

	public final void destroy(final IGLApi gl)
	{
		this.gallery = null;
		this.roomSource = null;

		// Clearing the references first makes isReady false before the browser and overlay are
		// torn down.
		this.browser.destroy(gl);

		this.debugGui.detach();
	}

	private String buildHelpText()
	{
		String text = "";
		text += "F12: Restart"+"\n";
		text += "F11: Fullscreen"+this.fullscreenSuffix()+"\n";
		GalleryConfig.getInstance().getClass();
		// The camera key is listed only when there is more than one camera. The element count is
		// checked before getSelectedGridWidget is called, so an empty grid is never queried for a
		// selection.
		if(this.isReady() && this.browser.isStandardView() && this.browser.getGridNumElements() > 0 && this.browser.getSelectedGridWidget().getRoomRenderer().getCameraCount() > 1)
			text += "C: Camera"+"\n";
		return text;
	}

	private String fullscreenSuffix()
	{
		if(GalleryConfig.getInstance().fullscreenMode.isFullscreen())
		{
			// In fullscreen, the suffix shows the target component's size, for example " (1920 x
			// 1080)".
			final Size size = gallery.scene.getSceneTarget().getComponent().getSize();
			return " (" + size.width + " x " + size.height + ")";
		}

		return " (OFF)";
	}

	/*-------------------
  // accessors/mutators
  -------------------*/

	public GalleryScreen getGallery3d()
	{
		return gallery;
	}
	public DebugGui getDebugGui()
	{
		return debugGui;
	}
}
