package com.ixledex.ui.widget;

/**
 * The columns of a {@link TreeTable}: the elements of each row are read from the data of its tree
 * node.
 */
public interface TreeTableModel<T> {

	int getNumColumns();

	Object getTitle(int column);

	Object getElement(int row, int column, T data);

	void setElement(int row, int column, String value);

	boolean isElementEditable(int row, int column);

	Object getTooltip(int row, int column, T data);
}
