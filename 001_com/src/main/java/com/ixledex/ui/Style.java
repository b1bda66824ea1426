package com.ixledex.ui;

import com.ixledex.ui.widget.Widget;

/**
 * A named set of properties that a theme applies to the widgets asking for it by name.
 */
public abstract class Style {

    private final String name;

    public Style(final String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /** Sets the properties of this style on the widget. */
    public abstract void apply(UI ui, Widget widget);

    @Override
    public String toString() {
        return name;
    }
}
