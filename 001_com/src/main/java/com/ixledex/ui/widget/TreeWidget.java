/*
 * Shows a Tree<T> as nested TreeWidgetItem rows and keeps a multi-item or single-item selection
 * over them. set builds the row hierarchy from a model tree, and update re-syncs it after the
 * model changes, keeping selection and expansion for nodes whose values are still equal. Key
 * presses here and mouse presses in TreeWidgetItem change the selection through setSelected,
 * unselectAll and selectInterval, which maintain the selected counter and the anchor item; each
 * caller then calls fireSelectionChanged once if any of them returned true. Node actions and mouse
 * events go to the onX hooks first and then to the registered TreeListeners.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.log.Log;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.util.Array;
import com.ixledex.util.Iterables;
import com.ixledex.util.Tree;

import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class TreeWidget<T> extends Panel implements IScrollable {

	private TreeDataProvider<T>		dataProvider;
	private final Array<TreeListener<T>> listeners = new Array<TreeListener<T>>();
	private boolean rootVisible = false;
	private boolean expandToSelection;
	/**
	 * Left inset given to each item's child panel, read when items are constructed and in
	 * refreshRootInsets.
	 */
	private int insetDecal = 10;

	protected TreeWidgetItem<T> root;

	/**
	 * Number of selected items; setSelected moves it by one per actual change, and set and update
	 * recount it from the rows after rebuilding.
	 */
	private final AtomicInteger selectedCount = new AtomicInteger(0);
	/**
	 * Anchor for key moves and shift ranges: set by each non-range selection, cleared by
	 * unselectAll(item) and restored by selectInterval.
	 */
	protected TreeWidgetItem<T> lastSelected; // TODO: really needed? Can't we just use first selected item?
	/**
	 * Offset, in visible order, of the moving end of a shift range from lastSelected; reset to 0
	 * whenever a single item is selected.
	 */
	private int selectionIndex;
	private boolean singleSelection = false;

	public TreeWidget() {
		setStyle("tree-default");
		setLayout(new GridLayout());
	}

	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent event) {
		boolean r = super.onKeyPressed(ui, event);
		TreeWidgetItem<T> ls = lastSelected;
		int selCount = selectedCount.get();
		boolean shiftPressed = !singleSelection && event.isShiftDown();
		boolean refireSelection = false;
		// Key 38 moves to the previous visible item and 40 to the next; with shift the range end
		// moves instead. Example: anchor at visible index 5 and selectionIndex 0, shift with 40
		// picks index 6, selectionIndex becomes 1 and items 5..6 are selected. Keys 37 and 39
		// collapse or expand the anchor only when exactly one item is selected.
		switch (event.getKeyCode()) {
			case 38: {
				if (ls != null) {
					if (shiftPressed) {
						TreeWidgetItem<T> w = getItemAtOffset(ls, selectionIndex - 1);
						if (w != null) {
							selectionIndex--;
							// unselectAll clears lastSelected, but selectInterval sets it back to
							// ls, so the anchor survives repeated shift moves.
							refireSelection |= unselectAll(root);
							refireSelection |= selectInterval(ls, w);
							r = true;
						}
					} else {
						TreeWidgetItem<T> w = getItemAtOffset(ls, -1);
						if (w != null) {
							refireSelection |= unselectAll(root);
							refireSelection |= setSelected(w, true, true, false);
							r = true;
						}
					}
				}
			} break;
			case 40: {
				if (ls != null) {
					if (shiftPressed) {
						TreeWidgetItem<T> w = getItemAtOffset(ls, selectionIndex + 1);
						if (w != null) {
							selectionIndex++;
							refireSelection |= unselectAll(root);
							refireSelection |= selectInterval(ls, w);
							r = true;
						}
					} else {
						TreeWidgetItem<T> w = getItemAtOffset(ls, 1);
						if (w != null) {
							refireSelection |= unselectAll(root);
							refireSelection |= setSelected(w, true, true, false);
							r = true;
						}
					}
				}
			} break;
			case 37: {
				if (ls != null && selCount == 1) {
					ls.setExpanded(false);
					r = true;
				}
			} break;
			case 39: {
				if (ls != null && selCount == 1) {
					ls.setExpanded(true);
					r = true;
				}
			} break;
			default: break;
		}
		// Listeners hear at most one notification per key press, and only if some selection state
		// actually changed.
		if (refireSelection)
			fireSelectionChanged();
		return r;
	}

	/**
	 * Builds the full visible list and indexes from ls; returns null when ls is not in that list
	 * or the target index falls outside it.
	 */
	private final TreeWidgetItem<T> getItemAtOffset(TreeWidgetItem<T> ls, int offset) {
		Array<TreeWidgetItem<T>> items = new Array<TreeWidgetItem<T>>();
		collectVisibleItems(root, items);
		// TODO: slow! cache!
		int index = items.indexOf(ls);
		if (index < 0)
			return null;
		index += offset;
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	/**
	 * Preorder walk that prunes hidden subtrees; the root row is listed only when rootVisible, but
	 * its children are walked either way.
	 */
	private final void collectVisibleItems(TreeWidgetItem<T> item, Array<TreeWidgetItem<T>> result) {
		if (!item.isVisibleHerited())
			return;
		if (item != root || isRootVisible())
			result.add(item);
		for (int i = 0; i < item.getNumNodes(); i++)
			collectVisibleItems(item.getNode(i), result);
	}

	/**
	 * Clears the old selection (firing if anything was selected), builds a new root item with its
	 * whole child hierarchy, and recounts the selection from the new rows.
	 */
	public final synchronized void set(Tree<T> root) {
		if (this.root != null)
			unselectAll();
		assert getNumSelected() == 0;
		this.root = new TreeWidgetItem<T>(this, root);
		this.root.refreshChilds();
		removeAll();
		add(this.root);
		selectedCount.set(countSelectedItems(this.root));
		refreshRootInsets();
	}

	/**
	 * The root's own row shows, and its children get the extra indent, only when rootVisible; the
	 * child panel is always made visible, so top-level nodes show even though the root is never
	 * expanded here.
	 */
	private final void refreshRootInsets() {
		if (root == null)
			return;
		root.rowPanel.setVisible(rootVisible);
		root.panel.setInsets(0, rootVisible ? getInsetDecal() : 0, 0, 0);
		root.panel.setVisible(true);
	}

	/**
	 * Fires if rebuilding dropped selected items. The counter is recounted because refreshChilds
	 * changes it on both the new rows and the discarded ones.
	 */
	public final synchronized void update() {
		if (root.refreshChilds())
			fireSelectionChanged();
		selectedCount.set(countSelectedItems(root));
	}

	/**
	 * Returns true if the passed tree's root object was found in the tree structure.
	 */
	public final synchronized boolean update(Tree<T> tree) {
		// Lookup uses Objects.equals on node values, so the first item in preorder with an equal
		// value is refreshed, which need not be the same Tree instance.
		TreeWidgetItem<T> item = findItemByValue(root, tree.get());
		boolean found = item != null;
		if (found) {
			boolean modified = item.refreshChilds();
			selectedCount.set(countSelectedItems(root));
			if (modified)
				fireSelectionChanged();
		}
		return found;
	}

	@Deprecated
	private final int countSelectedItems(TreeWidgetItem<T> item) {
		int count = 0;
		if (item.isSelected())
			count++;
		for (int i = 0; i < item.getNumNodes(); i++)
			count += countSelectedItems(item.getNode(i));
		return count;
	}

	@Override
	public final int getStepForHorizontalScrolling() {
		return -1;
	}

	@Override
	public final int getStepForVerticalScrolling() {
		// Uses the first top-level item's row height as the scroll step; -1 when there is no tree
		// or no top-level item.
		if (root == null)
			return -1;
		TreeWidgetItem<T> root0 = root.getNode(0);
		if (root0 == null)
			return -1;
		return root0.getItemHeight();
	}

	/**
	 * Matches the Tree instance by reference, depth first, returning the first hit;
	 * findItemByValue compares values instead.
	 */
	protected final TreeWidgetItem<T> findNode(TreeWidgetItem<T> item, Tree<T> tree) {
		if (item == null)
			return null;
		if (item.tree == tree)
			return item;
		for (int i = 0; i < item.getNumNodes(); i++) {
			TreeWidgetItem<T> match = findNode(item.getNode(i), tree);
			if (match != null)
				return match;
		}
		return null;
	}

	public final Tree<T> findNode(T o) {
		TreeWidgetItem<T> item = findItemByValue(root, o);
		if (item != null)
			return item.tree;
		return null;
	}

	/**
	 * Values with no matching item are skipped and equal trees are added once, so the result can
	 * be shorter than os.
	 */
	public final Array<Tree<T>> findNodes(Array<T> os) {
		Array<Tree<T>> trees = new Array<Tree<T>>();
		for (T t : os) {
			TreeWidgetItem<T> item = findItemByValue(root, t);
			if (item != null && !trees.contains(item.tree))
				trees.add(item.tree);
		}
		return trees;
	}

	private final TreeWidgetItem<T> findItemByValue(TreeWidgetItem<T> item, T o) {
		if (item == null)
			return null;
		if (Objects.equals(item.tree.get(), o))
			return item;
		for (int i = 0; i < item.getNumNodes(); i++) {
			TreeWidgetItem<T> match = findItemByValue(item.getNode(i), o);
			if (match != null)
				return match;
		}
		return null;
	}

	/**
	 * The root counts as level -1, so level 0 means its direct children; e.g. level 1 expands or
	 * collapses every grandchild of the root. Items below the target level are not visited.
	 */
	public final void setExpanded(int level, boolean expanded) {
		if (root == null || level < 0)
			return;
		setExpandedAtLevel(root, -1, level, expanded);
	}

	private final void setExpandedAtLevel(TreeWidgetItem<T> item, int itemlvl, int wishedlvl, boolean expanded) {
		if (itemlvl == wishedlvl) {
			item.setExpanded(expanded);
		} else {
			for (int i = 0; i < item.getNumNodes(); i++)
				setExpandedAtLevel(item.getNode(i), itemlvl + 1, wishedlvl, expanded);
		}
	}

	/**
	 * @return {@code true} if the provided tree was found in the tree.
	 */
	public final boolean setExpanded(Tree<T> tree, boolean expanded) {
		TreeWidgetItem<T> node = findNode(root, tree);
		if (node == null)
			return false;
		node.setExpanded(expanded);
		return true;
	}

	public final boolean isExpanded(Tree<T> tree) {
		TreeWidgetItem<T> node = findNode(root, tree);
		if (node == null)
			return false;
		return node.isExpanded();
	}

	/**
	 * Expands every entry of the path except the last one; nothing happens when getPathTo returns
	 * null.
	 */
	public final void expandTo(Tree<T> tree) {
		Array<Tree<T>> path = tree.getPathTo(root.tree);
		if (path == null)
			return;
		for (int i = 0, n = path.size() - 1; i < n; i++)
			setExpanded(path.get(i), true);
	}

	public final void expandToSelection() {
		expandSelectedAncestors(root);
	}

	/**
	 * Post-order walk returning whether the subtree holds a selected item; every item for which
	 * that is true is expanded, including the selected item itself.
	 */
	private boolean expandSelectedAncestors(TreeWidgetItem<T> item) {
		boolean selected = item.isSelected();
		for (int i = 0; i < item.getNumNodes(); i++)
			selected |= expandSelectedAncestors(item.getNode(i));
		if (selected)
			item.setExpanded(true);
		return selected;
	}

	public final void select(Tree<T> tree, boolean returnIfSameAreSelected) {
		Array<Tree<T>> trees = new Array<Tree<T>>(1);
		trees.add(tree);
		select(trees, returnIfSameAreSelected);
	}

	/**
	 * With returnIfSameAreSelected the given trees replace the selection; without it they are
	 * added to it. Single selection forces replace mode and keeps only the first tree found. Trees
	 * with no item (matched by reference) are ignored.
	 */
	public final void select(Iterable<Tree<T>> trees, boolean returnIfSameAreSelected) {
		if (singleSelection)
			returnIfSameAreSelected = true;
		HashSet<TreeWidgetItem<T>> selectedItems = new HashSet<TreeWidgetItem<T>>();
		for (Tree<T> tree : trees) {
			TreeWidgetItem<T> node = findNode(root, tree);
			if (node == null)
				continue;
			selectedItems.add(node);
			if (singleSelection)
				break;
		}
		boolean refireSelection = false;
		if (returnIfSameAreSelected) {
			boolean allSelected = true;
			for (TreeWidgetItem<T> item : selectedItems) {
				if (!item.isSelected()) {
					allSelected = false;
					break;
				}
			}
			// Returns only when the found items are exactly the current selection; e.g. with A and
			// B selected, select([A]) still clears and reselects A alone.
			if (allSelected && selectedItems.size() == getNumSelected())
				return;
			refireSelection |= unselectAll(root);
		}
		for (TreeWidgetItem<T> item : selectedItems)
			refireSelection |= setSelected(item, true, false, false);
		if (refireSelection)
			fireSelectionChanged();
	}

	/**
	 * Reports true unconditionally so callers fire after their preceding unselectAll; range
	 * selection is rejected in single selection mode.
	 */
	protected final boolean selectInterval(TreeWidgetItem<T> start, TreeWidgetItem<T> end) {
		if (singleSelection)
			throw new IllegalStateException();
		lastSelected = start;
		selectRange(root, start, end, 0);
		return true;
	}

	/**
	 * state counts how many of start and end have been met in visible preorder; items are filled
	 * while it is 1 and at start and end themselves, so their order does not matter. Example:
	 * visible A,B,C,D with start D and end B selects B,C,D; if start equals end, state goes from 0
	 * to 2 at that item and only it is selected.
	 */
	private final int selectRange(TreeWidgetItem<T> cur, TreeWidgetItem<T> start, TreeWidgetItem<T> end, int state) {
		if (!cur.isVisibleHerited())
			return state;
		boolean fill = state > 0 && state < 2;
		if (cur == start) {
			fill = true;
			state++;
		}
		if (cur == end) {
			fill = true;
			state++;
		}
		if (fill)
			setSelected(cur, true, false, true);
		for (int i = 0; i < cur.getNumNodes(); i++)
			state = selectRange(cur.getNode(i), start, end, state);
		return state;
	}

	/** Returns true if refiring selection is required. */
	protected final boolean setSelected(TreeWidgetItem<T> item, boolean selected, boolean keepCollapsed, boolean rangeSelect) {
		// The anchor is updated before the no-change check, so reselecting an already selected
		// item still makes it the anchor; range selection leaves anchor and selectionIndex alone.
		// expandTo runs only for a real new selection with keepCollapsed false and
		// expandToSelection on.
		if (singleSelection)
			rangeSelect = false;
		if (!rangeSelect && selected) {
			lastSelected = item;
			selectionIndex = 0;
		}
		if (item.isSelected() == selected)
			return false;
		item.setSelected(selected);
		selectedCount.addAndGet(selected ? 1 : -1);
		if (selected && !keepCollapsed && expandToSelection)
			expandTo(item.tree);
		return true;
	}

	public final void unselectAll() {
		if (unselectAll(root))
			fireSelectionChanged();
	}

	/** Returns true if refiring selection is required. */
	protected final boolean unselectAll(TreeWidgetItem<T> item) {
		lastSelected = null;
		boolean refireSelection = setSelected(item, false, false, false);
		for (int i = 0; i < item.getNumNodes(); i++)
			refireSelection |= unselectAll(item.getNode(i));
		return refireSelection;
	}

	/**
	 * Nothing is reported while the widget is not enabled; the subclass hook runs first, and a
	 * listener that throws is logged so the remaining listeners still run.
	 */
	protected final void fireSelectionChanged() {
		if (!isEnabledHerited())
			return;
		onSelectionChanged();
		for (int i = 0; i < listeners.size(); i++) {
			TreeListener<T> listener = listeners.get(i);
			try {
				listener.onSelectionChanged();
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}

	protected void onSelectionChanged() { }

	/**
	 * Returns true if the hook or any listener handled the action; every listener is called even
	 * after one returns true.
	 */
	protected final boolean fireOnNodeAction(Tree<T> tree, Widget itemWidget) {
		if (!isRenderingAndEnabled())
			return false;
		boolean r = onNodeAction(tree, itemWidget);
		for (int i = 0; i < listeners.size(); i++) {
			TreeListener<T> listener = listeners.get(i);
			try {
				r |= listener.onNodeAction(tree, itemWidget);
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
		return r;
	}

	protected boolean onNodeAction(Tree<T> tree, Widget itemWidget) {
		return false;
	}

	protected final boolean fireOnNodeMouseEvent(MouseEvent e, Tree<T> tree, Widget itemWidget) {
		if (!isRenderingAndEnabled())
			return false;
		boolean r = onNodeMouseEvent(e, tree, itemWidget);
		for (int i = 0; i < listeners.size(); i++) {
			TreeListener<T> listener = listeners.get(i);
			try {
				r |= listener.onNodeMouseEvent(e, tree, itemWidget);
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
		return r;
	}

	protected boolean onNodeMouseEvent(MouseEvent e, Tree<T> tree, Widget itemWidget) {
		return false;
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	protected void onShowPopup(int x, int y) { }

	public Array<Tree<T>> getSelection() {
		Array<Tree<T>> result = new Array<Tree<T>>();
		collectSelected(root, result);
		return result;
	}

	private final void collectSelected(TreeWidgetItem<T> item, Array<Tree<T>> result) {
		if (item.isSelected())
			result.add(item.tree);
		for (int i = 0; i < item.getNumNodes(); i++)
			collectSelected(item.getNode(i), result);
	}

	public Iterable<T> getSelectionElements() {
		return Iterables.<Tree<T>, T>map(getSelection(), s -> s.get());
	}

	public final int getNumSelected() {
		return selectedCount.get();
	}

	public final void addTreeListener(TreeListener<T> l) {
		listeners.add(l);
	}

	public final boolean removeTreeListener(TreeListener<T> l) {
		return listeners.remove(l);
	}

	public final void setRootVisible(boolean visible) {
		if (rootVisible != visible) {
			rootVisible = visible;
			refreshRootInsets();
		}
	}

	public TreeDataProvider<T> getTreeDataProvider() {
		return dataProvider;
	}

	public void setTreeDataProvider(TreeDataProvider<T> dataProvider) {
		this.dataProvider = dataProvider;
	}

	public boolean isRootVisible() {
		return rootVisible;
	}

	public boolean isExpandToSelection() {
		return expandToSelection;
	}

	public void setExpandToSelection(boolean expandToSelection) {
		this.expandToSelection = expandToSelection;
	}

	public int getInsetDecal() {
		return insetDecal;
	}

	public void setInsetDecal(int insetDecal) {
		this.insetDecal = insetDecal;
	}

	public boolean isSingleSelection() {
		return singleSelection;
	}

	public void setSingleSelection(boolean singleSelection) {
		this.singleSelection = singleSelection;
	}

}
