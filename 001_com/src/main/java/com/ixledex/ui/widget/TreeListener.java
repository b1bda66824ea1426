/*
 * Callbacks a TreeTable sends to its listeners; the node hooks default to false, meaning not
 * consumed, so only onSelectionChanged must be implemented.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.util.Tree;

/**
 * Interface of a {@link TreeTable} listener.
 */
public interface TreeListener<T>
{
	public void onSelectionChanged();

	public default boolean onNodeMouseEvent(final MouseEvent e, final Tree<T> node, final Widget widget) { return false; }

	public default boolean onNodeAction(final Tree<T> node, final Widget widget) { return false; }
}
