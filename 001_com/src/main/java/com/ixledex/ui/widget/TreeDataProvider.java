package com.ixledex.ui.widget;

import com.ixledex.util.Tree;

/**
 * Text and thumbnail of the nodes of a tree widget.
 */
public interface TreeDataProvider<T> {

	String getDisplayText(T data);

	/** Style of the thumbnail button of a node, or null for the default one. */
	String getThumbnailStyle(Tree<T> tree, boolean expandable, boolean expanded);
}
