package ixledex.tool.plugin.ui.gallery;

import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;

/**
 * Tells a {@link BrowserItemPreview} how to show its items: one widget of type W per item of type
 * I, laid out in a number of columns.
 */
public interface BrowserItemAdapter<W extends Widget, I>
{
	int getColumnCount();

	/**
	 * Identifies an item; items with equal keys share one widget.
	 */
	Object getKey(I item);

	void setSelected(W widget, boolean selected);

	I getItem(W widget);

	W createWidget(I item);

	void destroyWidget(W widget);

	UI getUi();
}
