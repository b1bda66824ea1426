package com.ixledex.ui.widget;

/**
 * Direction in which widgets are laid out or a value grows: horizontal goes left to right,
 * horizontalLeft right to left, vertical bottom to top and verticalDown top to bottom.
 */
public enum Orientation {
	horizontal,
	horizontalLeft,
	vertical,
	verticalDown;

	public final boolean isHorizontal() {
		return this == horizontal || this == horizontalLeft;
	}
}
