/*
 * Extends the slider with a text field showing the current value and a label showing "/max", both
 * added after the track and buttons. onSet and onMaxSet keep them in step with the value and
 * range, and edits in the field set the value back.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeEvent;

import java.util.Locale;

public class Slider2 extends Slider {
	private String
							displayFormat;
	//children
	private final TextField
							valueField = new TextField();
	private final Label
							maxLabel;
	
	
	/**
	 * Once a text object is given, onMaxSet stops overwriting the label.
	 */
	private boolean
							textObjectSet;
	
	
	public Slider2() {
		super();
		
		valueField.setAutoPack(true);
		valueField.setFocusOwner(this);
		valueField.addChangeListener((ChangeEvent e) -> {
			// Only changes the field reports as adjusting are written back to the slider.
			if (valueField.isValueAdjusting()) {
				setValue(valueField.getTextAsFloatOrSet(0.0f));
			}
		});
		valueField.getConstraint().anchor = Anchor.Center;
		
		maxLabel = new Label();
		maxLabel.setAutoPack(true);
		maxLabel.getConstraint().anchor = Anchor.Center;
		
		add(valueField);
		add(maxLabel);
		setShowText(false);
		// The superclass constructor does not call these hooks, so the text is set here once both
		// children exist.
		onSet();
		onMaxSet();
	}
	
	
	//=============================================
	// MODIFIER
	//=============================================
	@Override
	protected void onSet() {
		super.onSet();
		float
						value = getValue();
		
		if (displayFormat == null) {
			// For example, 42.7 shows as 42; Locale.US below keeps a period as the decimal
			// separator.
			valueField.setText(value < 0 ? "-" : Integer.toString((int) value));
		} else {
			valueField.setText(String.format(Locale.US, displayFormat, value));
		}
	}
	
	@Override
	protected void onMaxSet() {
		super.onMaxSet();
		
		if (!textObjectSet) {
			int
							maxValue = getMaxValue();
			maxLabel.setText(maxValue < 0 ? "/-" : "/" + maxValue);
		}
	}
	
	
	//=============================================
	// DATA ACCESS
	//=============================================
	public final boolean isShowText() {
		return maxLabel.isVisible();
	}
	public final void setShowText(boolean showText) {
		maxLabel.setVisible(showText);
	}
	
	
	public final void setTextObject(Object text) {
		maxLabel.setTextObject(text);
		this.textObjectSet = text != null;
	}
	
	public String getDisplayFormat() {
		return displayFormat;
	}
	public void setDisplayFormat(String displayFormat) {
		// Takes effect at the next onSet.
		this.displayFormat = displayFormat;
	}
}
