package com.ixledex.ui.widget;

import com.ixledex.ui.Theme;

/**
 * A check box of which only one of its {@link RadioGroup} is selected: selecting it deselects the
 * others, and a click does not deselect it.
 */
public class RadioButton extends CheckBox {

	private RadioGroup group;

	public RadioButton() {
		setCheckStyle(Theme.styleCheckButtonRadio);
		addChangeListener(e -> {
			final RadioGroup g = this.group;
			if (g == null) {
				return;
			}
			if (isSelected()) {
				if (g.getSelected() != this) {
					g.setSelected(this);
				}
			} else if (isValueAdjusting() && g.getSelected() == this) {
				// a click on the selected button keeps it selected
				setSelected(true);
			}
		});
	}

	public RadioButton(Label label) {
		this();
		setAdditionalWidget(label);
	}

	public final RadioGroup getGroup() {
		return group;
	}

	/** Sets the group; called by {@link RadioGroup#add} and {@link RadioGroup#remove}. */
	public final void setGroup(RadioGroup group) {
		this.group = group;
	}
}
