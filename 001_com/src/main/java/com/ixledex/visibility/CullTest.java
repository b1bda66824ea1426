package com.ixledex.visibility;

/**
 * Visible: drawn. Invisible: hidden by its own flag. Culled: outside the view.
 */
public enum CullTest {
	Visible,
	Invisible,
	Culled
}
