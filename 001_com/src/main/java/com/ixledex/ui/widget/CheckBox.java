/*
 * A panel in a horizontal linear layout that holds a CheckButton followed by an optional extra
 * widget, often a Label. Left clicks and action events the panel does not consume are passed to
 * the check button unless the pointer is already over it, so clicking the extra widget toggles the
 * box. Selection state, change listeners and the check style are delegated to the button. The text
 * accessors require the extra widget to be a Label.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.log.Check;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.LinearLayout;

public class CheckBox extends Panel {

	private final CheckButton checkButton;
	private Widget additionalWidget;

	/**
	 * The check button names the box as its focus owner, and catching child events lets the panel
	 * see clicks on its children.
	 */
	public CheckBox() {
		setLayout(new LinearLayout(Orientation.horizontal));
		setInsets(0, 0, 0, 0);
		setFocusable(true);
		setCatchChildEvents(true);
		checkButton = new CheckButton();
		checkButton.setFocusOwner(this);
		checkButton.getConstraint().anchor = Anchor.Left;
		super.add(checkButton);
	}

	public CheckBox(Widget additionalWidget) {
		this();
		setAdditionalWidget(additionalWidget);
	}

	@Override
	protected boolean resolveBlockEvents(int x, int y) {
		return isBlockEvents();
	}

	@Override
	protected boolean onMouseClicked(UI ui, MouseEvent event) {
		boolean consumed = super.onMouseClicked(ui, event);
		if (!consumed && event.getButton() == 1) {
			// When the pointer is over the check button, the button handles the click itself, so
			// forwarding it too would toggle twice.
			if (!checkButton.isMouseOver()) {
				checkButton.onMouseClicked(ui, event);
				consumed = true;
			}
		}
		return consumed;
	}

	@Override
	protected boolean onActionPerformed(UI ui, ActionEvent event) {
		boolean consumed = super.onActionPerformed(ui, event);
		if (!consumed) {
			if (!checkButton.isMouseOver()) {
				consumed = checkButton.onActionPerformed(ui, event);
			}
		}
		return consumed;
	}

	@Override
	public final boolean addChangeListener(ChangeListener listener) {
		return checkButton.addChangeListener(listener);
	}

	@Override
	public final boolean removeChangeListener(ChangeListener listener) {
		return checkButton.removeChangeListener(listener);
	}

	public boolean isSelected() {
		return checkButton.isSelected();
	}

	public void setSelected(boolean selected) {
		checkButton.setSelected(selected);
	}

	public final void setCheckStyle(String style) {
		checkButton.setStyle(style);
	}

	@SuppressWarnings("unchecked")
	public final<W extends Widget> W getAdditionalWidget() {
		return (W) additionalWidget;
	}

	@Override
	public boolean add(Widget element) {
		setAdditionalWidget(element);
		return true;
	}

	/**
	 * The old widget is removed first; passing null only removes it. The new widget is
	 * left-anchored, fills the width and gives focus to the box.
	 */
	public final void setAdditionalWidget(Widget widget) {
		if (additionalWidget != null) {
			remove(additionalWidget);
		}
		this.additionalWidget = widget;
		if (widget != null) {
			widget.setFocusOwner(this);
			Constraint constraint = widget.getConstraint();
			constraint.anchor = Anchor.Left;
			constraint.fillWidth = true;
			super.add(widget);
		}
	}

	public final boolean isValueAdjusting() {
		return checkButton.isValueAdjusting();
	}

	public final void setText(String text) {
		getLabel().setText(text);
	}

	public final String getText() {
		return getLabel().getText();
	}

	public final void setTextObject(Object payload) {
		getLabel().setTextObject(payload);

	}

	public final Object getTextObject() {
		return getLabel().getTextObject();
	}

	private final Label getLabel() {
		// Fails when the extra widget is null or is not a Label.
		Check.checkState(additionalWidget instanceof Label, "additional widget is not a Label");
		return (Label) additionalWidget;
	}

	public CheckButton getCheckButton() {
		return checkButton;
	}

}
