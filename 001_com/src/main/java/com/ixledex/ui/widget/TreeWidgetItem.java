/*
 * One row of a TreeWidget: wraps a model Tree node and holds its child rows in panel, which is
 * visible only while expanded. Mouse presses become selection changes on the owning TreeWidget,
 * and mouse events and actions are forwarded to its listeners. refreshChilds rebuilds the child
 * rows from the model, carries selection and expansion over from old rows with equal values, and
 * deselects old rows without a counterpart, so the widget's counter and listeners see the dropped
 * items.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.util.Objects;

class TreeWidgetItem<T> extends TreeItem<T> {

	private final TreeWidget<T> treeWidget;
	protected final Panel panel ;

	public TreeWidgetItem(TreeWidget<T> treeWidget, Tree<T> tree) {
		super(tree);
		this.treeWidget = treeWidget;
		panel = new Panel();
		panel.setLayout(new GridLayout());
		// The child panel starts hidden like a collapsed item, and its indent is the widget's
		// insetDecal at construction time.
		panel.setInsets(0, treeWidget.getInsetDecal(), 0, 0);
		panel.setVisible(false);
		panel.getConstraint().gridY = -1;
		add(panel);
	}

	@Override
	public final String toString() {
		// Display text comes from the data provider when one is set.
		if (treeWidget != null && treeWidget.getTreeDataProvider() != null)
			return treeWidget.getTreeDataProvider().getDisplayText(tree.get());
		return super.toString();
	}

	@Override
	protected final String getThumbnailStyle() {
		String style = null;
		if (treeWidget != null && treeWidget.getTreeDataProvider() != null)
			style = treeWidget.getTreeDataProvider().getThumbnailStyle(tree, isExpandable(), isExpanded());
		if (style == null)
			style = super.getThumbnailStyle();
		return style;
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		super.mouseEntered(e);
		treeWidget.fireOnNodeMouseEvent(e, tree, rowPanel);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		super.mouseExited(e);
		treeWidget.fireOnNodeMouseEvent(e, tree, rowPanel);
	}

	@Override
	public final boolean mouseClicked(MouseEvent e) {
		boolean r = super.mouseClicked(e);
		treeWidget.fireOnNodeMouseEvent(e, tree, rowPanel);
		return r;
	}

	@Override
	public final boolean mousePressed(MouseEvent e) {
		// Only button 1 changes selection. Plain click clears all and selects this; ctrl toggles
		// this and keeps the rest; shift with an anchor replaces the selection by the visible
		// range from anchor to this; shift without an anchor adds this. Single selection mode
		// ignores ctrl and shift.
		if (e.getButton() == 1) {
			InputEvent ie = e;
			TreeWidgetItem<T> w = this;

			boolean ctrl = !treeWidget.isSingleSelection() && ie.isControlDown();
			boolean shift = !w.treeWidget.isSingleSelection() && ie.isShiftDown();
			boolean refireSelection = false;
			if (!ctrl && !shift)
				refireSelection |= w.treeWidget.unselectAll(w.treeWidget.root);
			TreeWidgetItem<T> ls = w.treeWidget.lastSelected;
			if (shift && ls != null) {
				refireSelection |= w.treeWidget.unselectAll(w.treeWidget.root);
				refireSelection |= w.treeWidget.selectInterval(ls, w);
			} else {
				refireSelection |= w.treeWidget.setSelected(w, shift || !ctrl || !w.isSelected(), false, false);
			}
			if (refireSelection)
				w.treeWidget.fireSelectionChanged();
		}
		// Non-short-circuit | so listeners get the event even when super handled it.
		return super.mousePressed(e) | treeWidget.fireOnNodeMouseEvent(e, tree, rowPanel);
	}

	@Override
	public final boolean mouseReleased(MouseEvent e) {
		return super.mouseReleased(e) |
		  treeWidget.fireOnNodeMouseEvent(e, tree, rowPanel);
	}

	@Override
	public boolean onAction() {
		if (isExpandable())
			setExpanded(!isExpanded());
		treeWidget.fireOnNodeAction(tree, rowPanel);
		return true;
	}

	@Override
	protected final void setExpanded(boolean expanded) {
		// Child visibility follows expansion, and styles are refreshed because getThumbnailStyle
		// depends on isExpanded.
		super.setExpanded(expanded);
		panel.setVisible(expanded);
		updateStyles();
	}

	public final int getNumNodes() {
		return panel.getNumWidgets();
	}

	public final TreeWidgetItem<T> getNode(int cur) {
		// The cast holds because refreshChilds only adds TreeWidgetItems to panel.
		return (TreeWidgetItem<T>) panel.getWidget(cur);
	}

	/** Returns true if the selection changed. */
	protected final boolean refreshChilds() {
		boolean modified = false;
		// collect all currently loaded widgets
		Array<TreeWidgetItem<T>> ws = new Array<TreeWidgetItem<T>>();
		// Old rows are detached first so they can be matched by value against the new model
		// children.
		while (getNumNodes() > 0) {
			@SuppressWarnings("unchecked")
			TreeWidgetItem<T> w = (TreeWidgetItem<T>) panel.remove(0);
			ws.add(w);
		}
		for (int i = 0; i < tree.getNumChilds(); i++) {
			Tree<T> tree = this.tree.getChild(i);
			TreeWidgetItem<T> tw = new TreeWidgetItem<T>(treeWidget, tree);
			tw.getConstraint().gridY = -getNumNodes();
			panel.add(tw);
			// find same widget in list of former widgets
			TreeWidgetItem<T> w = null;
			// The first old row with an equal value is taken out of the pool, so duplicate values
			// are paired in order.
			for (int j = 0, size = ws.size(); j < size; j++) {
				TreeWidgetItem<T> candidate = ws.get(j);
				if (Objects.equals(candidate.tree.get(), tree.get())) {
					ws.remove(j);
					w = candidate;
					break;
				}
			}
			// The new subtree is built before copyStateFrom so state can be copied down every
			// level.
			modified |= tw.refreshChilds();
			if (w != null) {
				tw.copyStateFrom(w);
				modified |= tw.deselectVanished(w);
			}
		}
		// all non-reused widgets escaped, mark them as not selected anymore
		for (int i = 0, size = ws.size(); i < size; i++)
			modified |= ws.get(i).deselectRecursive();
		updateStyles();
		return modified;
	}

	private final void copyStateFrom(TreeWidgetItem<T> w) {
		// keepCollapsed is true so copying a selection never triggers expandToSelection; each
		// child is paired with the first old child of equal value.
		treeWidget.setSelected(this, w.isSelected(), true, false);
		setExpanded(w.isExpanded());
		for (int i = 0, n = getNumNodes(); i < n; i++) {
			TreeWidgetItem<T> w1 = getNode(i);
			TreeWidgetItem<T> match = null;
			for (int j = 0, n1 = w.getNumNodes(); j < n1; j++) {
				TreeWidgetItem<T> w0 = w.getNode(j);
				if (Objects.equals(w0.tree.get(), w1.tree.get())) {
					match = w0;
					break;
				}
			}
			if (match != null)
				w1.copyStateFrom(match);
		}
	}

	/**
	 * Walks the old subtree: an old child with an equal new child is checked one level deeper,
	 * otherwise its whole old subtree is deselected, lowering the widget's counter and marking the
	 * selection as changed.
	 */
	private boolean deselectVanished(TreeWidgetItem<T> w) {
		boolean modified = false;
		for (int j = 0, n1 = w.getNumNodes(); j < n1; j++) {
			TreeWidgetItem<T> w0 = w.getNode(j);
			TreeWidgetItem<T> match = null;
			for (int i = 0, n = getNumNodes(); i < n; i++) {
				if (Objects.equals(getNode(i).tree.get(), w0.tree.get())) {
					match = getNode(i);
					break;
				}
			}
			modified |= match != null ? match.deselectVanished(w0) : w0.deselectRecursive();
		}
		return modified;
	}

	private final boolean deselectRecursive() {
		boolean modified = false;
		if (isSelected()) {
			treeWidget.setSelected(this, false, true, true);
			modified = true;
		}
		for (int i = 0, n = getNumNodes(); i < n; i++)
			modified |= getNode(i).deselectRecursive();
		return modified;
	}

	@Override
	protected boolean dispatchShowPopup(UI ui, MouseEvent e) {
		boolean r = super.dispatchShowPopup(ui, e);
		if (!r)
			r = treeWidget.dispatchShowPopup(ui, e);
		return r;
	}

}
