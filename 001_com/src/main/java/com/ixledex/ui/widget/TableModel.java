package com.ixledex.ui.widget;

/**
 * The data of a {@link Table}: a grid of elements with a title per column.
 */
public interface TableModel {

	int getNumRows();

	int getNumColumns();

	/** Title of the column, shown as text. */
	Object getTitle(int column);

	/** Element at the cell, shown as text. */
	Object getElement(int row, int column);

	/** Stores the text edited in the cell. */
	void setElement(int row, int column, String value);

	boolean isElementEditable(int row, int column);

	/** Tooltip of the cell (a text or a widget), or null. */
	Object getTooltip(int row, int column);
}
