/*
 * A button whose action toggles a selected flag and, when one is set, switches to a matching style
 * name. The action handler toggles only if the superclass did not consume the event and the button
 * is editable. It sets valueAdjusting around that call so setSelected can refuse a deselect while
 * unselectable is false. Direct calls to setSelected are not subject to that check. Change
 * listeners fire only when the flag actually changes.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.UI;

/** A basic button that can be a toggle button or a radio button. */
public class SelectButton extends Button {
	private boolean selected = false;
	private boolean valueAdjusting;

	private boolean unselectable = true;
	private boolean editable = true;

	private String selectedStyle;
	private String unselectedStyle;

	public SelectButton() {
		setFocusable(true);
		setAutoPack(true);
	}

	@Override
	protected boolean onActionPerformed(UI ui, ActionEvent actionEvent) {
		boolean bubble = super.onActionPerformed(ui, actionEvent);

		// Returns true after a toggle attempt even when setSelected refused the deselect.
		if (!bubble && editable) {
			valueAdjusting = true;
			setSelected(!isSelected());
			valueAdjusting = false;
			bubble = true;
		}

		return bubble;
	}

	@Override
	public final boolean addChangeListener(ChangeListener listener) {
		return super.addChangeListener(listener);
	}

	@Override
	public final boolean removeChangeListener(ChangeListener listener) {
		return super.removeChangeListener(listener);
	}

	public final void setSelected(boolean newValue) {
		// Example: unselectable false, selected true, click: newValue false with valueAdjusting
		// true, so it returns and the button stays selected, radio-style, with its style
		// untouched.
		if (valueAdjusting && !unselectable && !newValue) return;

		if (selected != newValue) {
			selected = newValue;
			fireChange();
		}

		// The style is reapplied even when the value did not change; a null style name leaves the
		// current style in place.
		String newStyle = selected ? selectedStyle : unselectedStyle;
		if (newStyle != null) {
			setStyle(newStyle);
		}
	}

	public void setSelectedStyle(String selectedStyle) {
		this.selectedStyle = selectedStyle;
		// Only applied at once when it matches the current state; otherwise it takes effect on the
		// next setSelected.
		if (selected && selectedStyle != null) {
			setStyle(selectedStyle);
		}
	}

	public void setUnselectedStyle(String unselectedStyle) {
		this.unselectedStyle = unselectedStyle;
		if (!selected && unselectedStyle != null) {
			setStyle(unselectedStyle);
		}
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * @return true while the selection is being changed by this button's action handler, as
	 *         opposed to direct calls to {@link #setSelected(boolean)}.
	 */
	public boolean isValueAdjusting() {
		return valueAdjusting;
	}

	/** @return true by default */
	public boolean isUnselectable() {
		return unselectable;
	}

	public void setUnselectable(boolean unselectable) {
		this.unselectable = unselectable;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public String getSelectedStyle() {
		return selectedStyle;
	}

	public String getUnselectedStyle() {
		return unselectedStyle;
	}
}
