package com.ixledex.ui.widget;

/**
 * Visits widgets in a tree of widgets.
 */
public interface WidgetTraversal {

	/** What to do after visiting a widget. */
	enum Status {
		/** Visit the children of the widget too. */
		DEEP_TRAVERSAL,
		/** Go on with the next widget, skipping the children. */
		CONTINUE,
		/** Stop the traversal. */
		END
	}

	Status traverse(Widget widget);
}
