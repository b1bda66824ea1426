/*
 * Names nine anchor points on a three-by-three grid and converts them into offsets.
 * getPositioningOffset returns the shift from the anchor point to an object's bottom-left corner,
 * with y counted upward, and getCenteringOffset reuses it with negated size differences to place
 * an object inside a container.
 */
package com.ixledex.font;

import com.ixledex.math.Size;
import com.ixledex.math.Vec2;

public enum Anchor {
    TopLeft, TopCenter, TopRight,
    Left, Center, Right,
    BotLeft, BotCenter, BotRight;


    /**
     * Middle-row anchors (Left, Center, Right) are neither top nor bottom, and middle-column ones
     * neither left nor right.
     */
    public final boolean isTopAlign() {
        return this == TopLeft || this == TopCenter || this == TopRight;
    }

    public final boolean isBotAlign() {
        return this == BotLeft || this == BotCenter || this == BotRight;
    }

    public final boolean isLeftAlign() {
        return this == BotLeft || this == Left || this == TopLeft;
    }

    public final boolean isRightAlign() {
        return this == BotRight || this == Right || this == TopRight;
    }

    /**
     * Negating the size difference turns the shift into a placement. Example: container 200x100,
     * object 100x40, Center gives width -100 and height -60, so out is (50, 30).
     */
    public final void getCenteringOffset(Vec2 out, Size containerSize, Size objectSize) {
        getPositioningOffset(out, -(containerSize.width - objectSize.width), -(containerSize.height - objectSize.height));
    }

    public final void getPositioningOffset(Vec2 out, Size size) {
        getPositioningOffset(out, size.width, size.height);
    }

    /**
     * Halving uses 2f, so odd sizes keep their fraction: Center with 5x3 gives (-2.5, -1.5). The
     * switch has a case for every constant, so out is always set.
     */
    public final void getPositioningOffset(Vec2 out, int width, int height) {
        switch (this) {
            case BotLeft: {
                out.set(0, 0);
                break;
            }
            case Left: {
                out.set(0, -height / 2f);
                break;
            }
            case TopLeft: {
                out.set(0, -height);
                break;
            }
            case BotCenter: {
                out.set(-width / 2f, 0);
                break;
            }
            case Center: {
                out.set(-width / 2f, -height / 2f);
                break;
            }
            case TopCenter: {
                out.set(-width / 2f, -height);
                break;
            }
            case BotRight: {
                out.set(-width, 0);
                break;
            }
            case Right: {
                out.set(-width, -height / 2f);
                break;
            }
            case TopRight: {
                out.set(-width, -height);
                break;
            }
        }
    }
}
