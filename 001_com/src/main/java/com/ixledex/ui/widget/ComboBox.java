/*
 * Shows the chosen element of a hidden list that opens under the box as its popup. A click closes
 * the list if it is shown, and otherwise opens it only when it has elements, giving it the focus.
 * Picking in the list copies the element into the box, closes the list and fires the box's change.
 * While the list is shown, each update sizes it to the box's width and the height of its visible
 * rows.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

/**
 * Shows the selected element; a click opens a list of the elements under it. Choosing another
 * element fires a change.
 */
public class ComboBox<T> extends Label {

	private final List<T> list = new List<>();
	private int numVisiblePopupElements = 8;

	public ComboBox() {
		setStyle(Theme.styleComboBox);
		list.setVisible(false);
		// The list's top-left corner is anchored to the box's bottom-left, so it opens just below
		// the box.
		list.setLocationRef2(this);
		list.setLocationAnchor(Anchor.TopLeft);
		list.setLocationRefAnchor(Anchor.BotLeft);
		setPopup(list);
		list.addChangeListener(e -> {
			// The element becomes both the shown text and the payload, through its toString().
			setTextObject(list.getSelectedElement());
			list.setVisible(false);
			fireChange();
		});
	}

	public final void setElements(T[] elements) {
		list.setElements(elements);
		// With no selected element, setTextObject(null) shows no text.
		setTextObject(list.getSelectedElement());
	}

	public final void setElements(Array<T> elements) {
		list.setElements(elements);
		setTextObject(list.getSelectedElement());
	}

	public final T getSelectedElement() {
		return list.getSelectedElement();
	}

	public final void setSelectedElement(T element) {
		list.setSelectedElement(element);
	}

	public final int getNumVisiblePopupElements() {
		return numVisiblePopupElements;
	}

	/** Number of rows the popup list shows before it scrolls. */
	public final void setNumVisiblePopupElements(int numVisiblePopupElements) {
		this.numVisiblePopupElements = numVisiblePopupElements;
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
	public void update(UI ui, long delta) {
		if (list.isVisible()) {
			// as wide as the box, as high as the visible rows
			final int rows = Math.min(numVisiblePopupElements, list.getNumElements());
			final int height = rows * list.getRowHeight() + list.getViewportBorderHeight();
			list.setSize(getWidthOnScreen(), height);
			list.setMaxSize(getWidthOnScreen(), height);
		}
		super.update(ui, delta);
	}

	/** Opens or closes the list. */
	@Override
	protected boolean onActionPerformed(UI ui, ActionEvent event) {
		boolean consumed = super.onActionPerformed(ui, event);
		if (!consumed) {
			// A shown list closes; a hidden one opens only when it has elements.
			list.setVisible(!list.isVisible() && list.getNumElements() > 0);
			if (list.isVisible()) {
				list.requestFocus();
			}
			consumed = true;
		}
		return consumed;
	}
}
