package ixledex.tool.plugin.ui.gallery;

import app.AppConfig;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Shows items as a grid of widgets made by a {@link BrowserItemAdapter}, with the adapter's
 * column count. Pressing the mouse on a widget selects it; the first one starts selected. In the
 * gallery view the widgets are made as thumbnails, in the standard view as plain views.
 */
public class BrowserItemPreview<W extends Widget, I> extends Panel
{
	private BrowserItemAdapter<W, I> adapter;
	/** Widgets in grid order, by item key. */
	private final LinkedHashMap<Object, W> gridWidgets = new LinkedHashMap<Object, W>();
	private W selected;
	/** Set from the ui xml; false gives the standard view. */
	private boolean galleryView;

	public BrowserItemPreview()
	{
		this.setInsets(0, 0, 0, 0);
		this.setLayout(new GridLayout());
	}

	public final void init(final BrowserItemAdapter<W, I> adapter)
	{
		this.adapter = adapter;
	}

	/**
	 * Replaces the shown items: the widgets of the previous items are destroyed through the
	 * adapter and a widget is made for each new item.
	 */
	public final void setItems(final Array<I> items)
	{
		this.clearWidgets();

		final int columns = Math.max(1, this.adapter.getColumnCount());
		int index = 0;
		for(final I item : items)
		{
			final Object key = this.adapter.getKey(item);
			if(this.gridWidgets.containsKey(key))
				continue;

			final W widget = this.adapter.createWidget(item);
			final Constraint c = widget.getConstraint();
			c.gridX = index % columns;
			// Negative rows put the first items at the top.
			c.gridY = -(index / columns);
			c.setFill(true, true);
			c.setWeight(1f, 1f);
			this.gridWidgets.put(key, widget);
			this.add(widget);
			index++;
		}

		if(this.gridWidgets.isEmpty())
		{
			final Label empty = new Label(AppConfig.emptyFolderLabel);
			empty.getConstraint().setWeight(1f, 1f);
			this.add(empty);
		}
		else
		{
			this.select(this.gridWidgets.values().iterator().next());
		}
	}

	private void select(final W widget)
	{
		if(this.selected != widget)
		{
			if(this.selected != null)
				this.adapter.setSelected(this.selected, false);
			this.selected = widget;
			this.adapter.setSelected(widget, true);
		}
	}

	@Override
	public void update(final UI ui, final long delta)
	{
		// The press is read from the widgets, so it selects even when a widget handles the event.
		for(final W widget : this.gridWidgets.values())
		{
			if(widget.isMouseDown())
			{
				this.select(widget);
				break;
			}
		}
		super.update(ui, delta);
	}

	public final boolean isGalleryView()
	{
		return this.galleryView;
	}

	public final boolean isStandardView()
	{
		return !this.galleryView;
	}

	public final int getGridNumElements()
	{
		return this.gridWidgets.size();
	}

	/**
	 * Null while there is no item.
	 */
	public final W getSelectedGridWidget()
	{
		return this.selected;
	}

	public final Collection<W> getGridWidgets()
	{
		return Collections.unmodifiableCollection(this.gridWidgets.values());
	}

	private void clearWidgets()
	{
		for(final W widget : this.gridWidgets.values())
			this.adapter.destroyWidget(widget);
		this.gridWidgets.clear();
		this.selected = null;
		this.removeAll();
	}

	public final void destroy(final IGLApi gl)
	{
		if(this.adapter != null)
			this.clearWidgets();
	}
}
