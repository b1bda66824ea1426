package com.ixledex.ui.widget;

/**
 * Contents of a scroll pane that tell how far one step of scrolling moves.
 */
public interface IScrollable {

	int getStepForVerticalScrolling();

	int getStepForHorizontalScrolling();
}
