package com.ixledex.ui.anim;

import com.ixledex.ui.widget.Widget;

/**
 * Moves a value back and forth between min and max (a triangle wave over one period) and hands
 * each new value to {@link #onChange}.
 */
public abstract class Cycler<W extends Widget> implements WidgetAnimator<W> {

    private final int min;
    private final int max;
    private final float period;
    private float time;
    private int value;

    /**
     * @param min lowest value
     * @param max highest value
     * @param period time of a full cycle min - max - min, in milliseconds
     */
    public Cycler(final int min, final int max, final float period) {
        this.min = min;
        this.max = max;
        this.period = period;
        this.value = min - 1;
    }

    @Override
    public void update(final W widget, final long delta) {
        time = (time + delta) % period;
        final float phase = time / period;
        final float t = phase < 0.5f ? phase * 2 : 2 - phase * 2;
        final int v = Math.round(min + (max - min) * t);
        if (v != value) {
            value = v;
            onChange(widget, v);
        }
    }

    /** Called when the value changes. */
    public abstract void onChange(W widget, int value);
}
