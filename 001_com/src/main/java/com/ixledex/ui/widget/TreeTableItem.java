package com.ixledex.ui.widget;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

/**
 * TreeItem in a TreeTable, they have specific behavior to TreeTable, so they may work only in it.
 */
final class TreeTableItem<T> extends TreeItem<T>
{
	private final TreeTable<T> treeTable;

	public TreeTableItem(final TreeTable<T> treeTable, final Tree<T> tree)
	{
		super(tree);
		this.treeTable = treeTable;
		// Items start expanded so all rows begin visible. Styles are refreshed because the super
		// constructor ran updateStyles while treeTable was still null.
		this.setExpanded(true);	// don't collapse like TreeItem<T>
		this.updateStyles();
	}

	@Override
	public final String toString()
	{
		// treeTable is null while the TreeItem constructor runs, so fall back to the plain node
		// text.
		if (treeTable == null || treeTable.getRendererDataProvider() == null) return super.toString();
		return treeTable.getRendererDataProvider().getDisplayText(tree.get());
	}

	@Override
	protected final String getThumbnailStyle()
	{
		String style = null;
		// Same null case as toString. A null style from the provider falls back to the default
		// folder or file style.
		if (treeTable != null)
		{
			if (treeTable.getRendererDataProvider() != null) style = treeTable.getRendererDataProvider().getThumbnailStyle(tree, isExpandable(), isExpanded());
		}
		if (style == null) style = super.getThumbnailStyle();
		return style;
	}

	@Override
	public final boolean onAction()
	{
		if (isExpandable()) this.setExpanded(!this.isExpanded());
		treeTable.fireOnNodeAction(tree, rowPanel);
		// The action always counts as consumed, whatever the listeners return.
		return true;
	}

	@Override
	public final void mouseEntered(final MouseEvent e) { treeTable.fireOnNodeMouseEvent(e, tree, rowPanel); }

	@Override
	public final void mouseExited(final MouseEvent e) { treeTable.fireOnNodeMouseEvent(e, tree, rowPanel); }

	@Override
	public final boolean mouseClicked(final MouseEvent e)
	{
		boolean consumed = super.mouseClicked(e);
		consumed |= treeTable.fireOnNodeMouseEvent(e, tree, rowPanel);
		return consumed;
	}

	@Override
	protected final void setExpanded(final boolean expanded)
	{
		super.setExpanded(expanded);

		final boolean[] rowVisibility;
		// Null when the table does not control row visibility; then only the check box state
		// changes.
		if ((rowVisibility = treeTable.getRowVisibility()) == null) return;
		// Listed nodes take the expanded flag directly, so collapsing hides nested rows even when
		// their own items stay expanded. Expanding stops below a collapsed item, whose rows stay
		// hidden. Nodes missing from nodeList are skipped.
		Trees.visitIgnoreRoot(tree, (final Tree<T> node) ->
		{
			final boolean[] rowVisibilityF = rowVisibility;
			final int r;
			if ((r = treeTable.nodeList.indexOf(node)) >= 0) rowVisibilityF[r] = expanded;
			return !expanded || r < 0 || ((TreeItem<?>) ((TableGrid) getParent()).getElement(r, 0)).isExpanded();
		});
		treeTable.onVisibilityChanged();
	}
}
