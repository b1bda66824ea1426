package com.ixledex.ui.layout;

import com.ixledex.camera.Viewport;
import com.ixledex.ui.widget.Panel;

/**
 * Places and sizes the children of a panel.
 */
public interface ILayout
{
    /** Sets the location and size of the children, and the size of the panel. */
    void resolve(Panel panel);

    /** Writes into outViewport the smallest size the children need, without changing anything. */
    void resolveMinViewport(Panel panel, Viewport outViewport);
}
