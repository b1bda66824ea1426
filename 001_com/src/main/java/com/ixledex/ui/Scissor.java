/*
 * Keeps a stack of clip areas in which each pushed area is cut to its intersection with the area
 * below, so the top holds the combined clip; areas come from a StackPool and go back to it when
 * popped or cleared.
 */
package com.ixledex.ui;

import com.ixledex.math.Area;
import com.ixledex.memory.StackPool;

public final class Scissor {

    private final StackPool<Area> areaStack = new StackPool<>(Area::new);

    private Area currentArea;

    public final void clear() {
        currentArea = null;
        while (!areaStack.isEmpty()) {
            areaStack.free(areaStack.pop());
        }
    }

    public final void push(final Area areaIn) {
        final Area area = areaStack.alloc();
        if (!areaStack.isEmpty()) {
            area.set(areaStack.peek());
            area.intersection(areaIn);
        } else {
            area.set(areaIn);
        }
        areaStack.push(area);
        currentArea = area;
    }

    /**
     * After a pop the current area falls back to the enclosing clip, or to null when none is left.
     */
    public final void pop() {
        areaStack.free(areaStack.pop());
        if (!areaStack.isEmpty()) {
            currentArea = areaStack.peek();
        } else {
            currentArea = null;
        }
    }

    public final Area getScissorArea() {
        return currentArea;
    }
}
