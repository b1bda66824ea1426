package com.ixledex.ui.widget;

/**
 * A {@link TableModel} that gives the widget of each cell itself.
 */
public interface TableModelExt extends TableModel {

	/** Returns the widget of the cell, or null to show its element as text. */
	Widget createWidget(int row, int column);
}
