package com.ixledex.ui.anim;

import com.ixledex.ui.widget.Widget;

/**
 * Changes a widget over time; called on each update of the widget while it is shown and enabled.
 */
public interface WidgetAnimator<W extends Widget> {

    /** Advances the animation of widget by delta milliseconds. */
    void update(W widget, long delta);
}
