package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.util.Array;

/**
 * A scrollable list of elements shown as text, of which one can be selected (by a click or the
 * up and down keys). Selecting another element fires a change.
 */
public class List<T> extends ScrollPane {

	private final Panel rows = new Panel();
	private final Array<T> elements = new Array<>();
	private int selectedIndex = -1;

	public List() {
		setStyle(Theme.styleList);
		rows.setLayout(new LinearLayout(Orientation.verticalDown));
		rows.setInsets(0, 0, 0, 0);
		rows.getConstraint().setFill(true, false);
		setContents(rows);
		setFocusable(true);
	}

	public final void setElements(T[] elements) {
		this.elements.clear();
		if (elements != null) {
			for (T element : elements) {
				this.elements.add(element);
			}
		}
		rebuild();
	}

	public final void setElements(Array<T> elements) {
		this.elements.clear();
		if (elements != null) {
			this.elements.addAll(elements);
		}
		rebuild();
	}

	public final int getNumElements() {
		return elements.size();
	}

	public final T getElement(int index) {
		return elements.get(index);
	}

	private void rebuild() {
		rows.removeAll();
		for (int i = 0; i < elements.size(); i++) {
			final int index = i;
			final Label row = new Label();
			row.setTextObject(elements.get(i));
			row.setAutoPackHeight(true);
			row.getConstraint().setFill(true, false);
			row.getConstraint().anchor = Anchor.Left;
			row.addActionListener(e -> setSelectedIndex(index));
			rows.add(row);
		}
		// Replacing the elements drops a selection past the end without a change event: events
		// are for selections (user or setSelected*), which listeners read as such.
		if (selectedIndex >= elements.size()) {
			selectedIndex = -1;
		}
		updateRowStyles();
	}

	private void updateRowStyles() {
		for (int i = 0; i < rows.getNumWidgets(); i++) {
			rows.getWidget(i).setStyle(i == selectedIndex ? Theme.styleLabelListSelected : Theme.styleLabelList);
		}
	}

	/** Height of a row on screen, 0 while there is none. */
	public final int getRowHeight() {
		return rows.getNumWidgets() > 0 ? rows.getWidget(0).getPreferredHeight() : 0;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/** Selects the element at index (-1 for none). */
	public final void setSelectedIndex(int index) {
		if (index < -1 || index >= elements.size()) {
			index = -1;
		}
		if (selectedIndex != index) {
			selectedIndex = index;
			updateRowStyles();
			if (index >= 0) {
				ensureVisible(rows.getWidget(index));
			}
			fireChange();
		}
	}

	public final T getSelectedElement() {
		return selectedIndex >= 0 ? elements.get(selectedIndex) : null;
	}

	public final void setSelectedElement(T element) {
		setSelectedIndex(elements.indexOf(element));
	}

	@Override
	public final boolean addChangeListener(ChangeListener listener) {
		return super.addChangeListener(listener);
	}

	@Override
	public final boolean removeChangeListener(ChangeListener listener) {
		return super.removeChangeListener(listener);
	}

	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent event) {
		boolean consumed = super.onKeyPressed(ui, event);
		if (!consumed && !elements.isEmpty()) {
			if (event.getKeyCode() == KeyEvent.VK_UP) {
				setSelectedIndex(Math.max(selectedIndex - 1, 0));
				consumed = true;
			} else if (event.getKeyCode() == KeyEvent.VK_DOWN) {
				setSelectedIndex(Math.min(selectedIndex + 1, elements.size() - 1));
				consumed = true;
			}
		}
		return consumed;
	}
}
