package com.ixledex.camera;

import com.ixledex.math.Area;
import com.ixledex.math.Point;
import com.ixledex.math.Size;

/**
 * The window area a view is rendered into, in GL window coordinates (origin bottom left).
 */
public class Viewport extends Area {

    public Viewport() {
        super();
    }

    public Viewport(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public final Point getLocation(Point result) {
        result.set(x, y);
        return result;
    }

    public final Size getSize(Size result) {
        result.set(width, height);
        return result;
    }

    /**
     * @return true when the two viewports share some area; touching edges do not count
     */
    public final boolean intersectStrictWith(Viewport v) {
        return x < v.x + v.width && v.x < x + width && y < v.y + v.height && v.y < y + height;
    }

    /**
     * Converts a pointer position (origin top left of the component) into a position relative to
     * this viewport, y going up. The viewport is taken to reach the top of the component.
     */
    public final Point pointerToViewport(Point pointer, Point result) {
        result.set(pointer.x - x, height - 1 - pointer.y);
        return result;
    }

    @Override
    public String toString() {
        return "Viewport[" + x + ", " + y + ", " + width + ", " + height + "]";
    }
}
