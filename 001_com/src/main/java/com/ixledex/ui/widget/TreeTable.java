/*
 * Shows a tree as a table by flattening it into nodeList, where a node's index is its row. The
 * table acts as its own TableModel. Column 0 holds TreeTableItem widgets built in createWidget and
 * is never editable. Titles, cells, tooltips and edits for other columns go to the TreeTableModel
 * passed to set, which also receives the node's data. Selection changes and node actions or mouse
 * events first call a protected hook and then every TreeListener; an exception from one listener
 * is logged and the remaining listeners still run.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

/**
 * A {@link Table} with the ability to display hierarchical data.
 * Each node of the Tree is a row; the first column is managed by TreeTable itself and shows a TreeItem.<br>
 * Setup a {@link TreeDataProvider} with {@link #setRendererDataProvider(TreeDataProvider)} to customize display text and thumbnails.
 * Setup a {@link TreeTableModel} with set() and all nodes data of this Tree will be processed by it.
 */
public class TreeTable<T> extends Table implements TableModel, TableModelExt
{
	private TreeDataProvider<T> dataProvider;
	private final Array<TreeListener<T>> treeListeners;
	/**
	 * Set to 6 in the constructor.
	 */
	private int insetDecal;

	private TreeTableModel<T> treeModel;
	private Tree<T> tree;
	/**
	 * Null until set is called; each call to set rebuilds it.
	 */
	protected Array<Tree<T>> nodeList;

/* *****************************************************************************
 * Constructors
 **************************************************************************** */
	public TreeTable()
	{
		super();
		treeListeners = new Array<>();
		insetDecal = 6;
	}

/* *****************************************************************************
 * Getters / Setters
 **************************************************************************** */
	public final Tree<T> getSelectedNode()
	{
		final int selectedRow;
		// A negative selected row, meaning no selection, yields null.
		if ((selectedRow = getSelectedRow()) >= 0) return nodeList.get(selectedRow);
		return null;
	}

	public final void setSelectedNode(final Tree<T> node) { setSelectedRow(nodeList.indexOf(node)); }

	@Override
	public void setSelectedRow(final int selectedRow)
	{
		// Listeners are notified only when the row actually changes.
		if (selectedRow != getSelectedRow())
		{
			super.setSelectedRow(selectedRow);
			fireSelectionChanged();
		}
	}

	public void setExpandToSelection(final boolean yes)
	{
	}

	public final void setRendererDataProvider(final TreeDataProvider<T> dataProvider) { this.dataProvider = dataProvider; }

	public final TreeDataProvider<T> getRendererDataProvider() { return dataProvider; }

/* *****************************************************************************
 * Events
 **************************************************************************** */
	protected final void fireSelectionChanged()
	{
		// A table that is not enabled, itself or through a parent, notifies neither the hook nor
		// the listeners.
		if (!isEnabledHerited()) return;

		this.onSelectionChanged();
		for (int i = 0; i < treeListeners.size(); i++)
		{
			final TreeListener<T> listener = treeListeners.get(i);
			try
			{
				listener.onSelectionChanged();
			}
			catch (final Throwable e)
			{
				Log.printStack(e);
			}
		}
	}

	protected void onSelectionChanged() { /* empty */ }

	protected final boolean fireOnNodeAction(final Tree<T> node, final Widget widget)
	{
		if (!isRenderingAndEnabled()) return false;

		// consumed ORs the hook's result with every listener's result, so any true consumes the
		// event, and all listeners are still called.
		boolean consumed = this.onNodeAction(node, widget);
		for (int i = 0; i < treeListeners.size(); i++)
		{
			final TreeListener<T> listener = treeListeners.get(i);
			try
			{
				consumed |= listener.onNodeAction(node, widget);
			}
			catch (final Throwable e)
			{
				Log.printStack(e);
			}
		}
		return consumed;
	}

	protected boolean onNodeAction(final Tree<T> node, final Widget widget) { /* empty */ return false; }

	protected final boolean fireOnNodeMouseEvent(final MouseEvent e, final Tree<T> node, final Widget widget)
	{
		if (!isRenderingAndEnabled()) return false;

		boolean consumed = this.onNodeMouseEvent(e, node, widget);
		for (int i = 0; i < treeListeners.size(); i++)
		{
			final TreeListener<T> listener = treeListeners.get(i);
			try
			{
				consumed |= listener.onNodeMouseEvent(e, node, widget);
			}
			catch (final Throwable ex)
			{
				Log.printStack(ex);
			}
		}
		return consumed;
	}

	protected boolean onNodeMouseEvent(final MouseEvent e, final Tree<T> node, final Widget widget) { /* empty */ return false; }

	protected void onShowPopup(final int x, final int y) { /* empty */ }

	public final void addTreeListener(final TreeListener<T> listener) { treeListeners.add(listener); }

	public final boolean removeTreeListener(final TreeListener<T> listener) { return treeListeners.remove(listener); }

/* *****************************************************************************
 * Renderer
 **************************************************************************** */
	/**
	 * Set new padding for each child depth in pixels
	 * @param padding padding in pixels per depth level
	 */
	public final void setInsetDecal(final int padding) { insetDecal = padding; }

	/**
	 * padding for each child depth in pixels.
	 */
	public final int getInsetDecal() { return insetDecal; }

	public final void set(final Tree<T> tree, final TreeTableModel<T> treeModel)
	{
		this.tree = tree;
		this.treeModel = treeModel;

		this.nodeList = new Array<>();
		// Trees.list(tree, false) fixes the row order; a null tree leaves the list empty and
		// detaches the model.
		if (tree != null) this.nodeList.addElements(Trees.list(tree, false));

		// The model is installed only after nodeList is filled, so the table reads rows from the
		// new list.
		setTableModel((tree != null) ? this : null);
	}

	public final Tree<T> getTree() { return tree; }

	public final TreeTableModel<T> getTreeModel() { return treeModel; }

/* *****************************************************************************
 * TableModel implements
 **************************************************************************** */
	@Override
	public final void setElement(final int row, final int column, final String value)
	{
		switch (column)
		{
		case 0:	// don't touch both first icon and text
			// The tree column is shown by TreeTableItem widgets, so writing to it is rejected.
			throw new IllegalStateException();
		default:
			treeModel.setElement(row, column, value);
			return;
		}
	}

	@Override
	public final boolean isElementEditable(final int row, final int column) // 0: tree item column
	{
		switch (column)
		{
		case 0:	// don't touch both first icon and text
			return false;
		default:
			return treeModel.isElementEditable(row, column);
		}
	}

	@Override
	public final Object getTitle(final int column) { return treeModel.getTitle(column); }

	@Override
	public final int getNumRows() { return nodeList.size(); }

	@Override
	public final int getNumColumns()
	{
		final int numColumns;
		// The model must report at least one column, because column 0 is the tree column.
		if ((numColumns = treeModel.getNumColumns()) <= 0) throw new IllegalStateException("Minimum num of column is 1");
		return numColumns;
	}

	@Override
	public final Object getElement(final int row, final int column) // 0: tree item column
	{
		// The model receives the row index together with the node's data.
		final T data = nodeList.get(row).get();
		return treeModel.getElement(row, column, data);
	}

	@Override
	public final Object getTooltip(final int row, final int column) // 0: tree item column
	{
		final T data = nodeList.get(row).get();
		return treeModel.getTooltip(row, column, data);
	}

	@Override
	public final Widget createWidget(final int row, final int column)
	{
		if (column == 0)
		{
			final Tree<T> node = nodeList.get(row);
			// Depth is the distance from tree to the node minus one, floored at 0; e.g. distance 3
			// with insetDecal 6 gives an inset of 2 + 6 * 2 = 14.
			final int depth = MathFunc.max(Trees.distance(tree, node) - 1, 0);

			final TreeTableItem<T> treeNode = new TreeTableItem<>(this, node);
			treeNode.setStyle("panelWithBorder-default");
			treeNode.getConstraint().anchor = Anchor.Left;

			final Label tooltipLabel = new Label();
			tooltipLabel.setStyle("labelWithBorder-default");
			// The tooltip shows the node itself as its text.
			tooltipLabel.setTextObject(node);
			treeNode.setTooltip(tooltipLabel);

			treeNode.rowPanel.setInsets(0, 2 + insetDecal * depth, 2, 0);
			return treeNode;
		}
		// Only column 0 gets a widget from this method.
		return null;
	}
}
