/*
 * Stores the fill flag and color that every geometry shape shares, and returns the concrete
 * subtype from each setter so calls can be chained. withAttributes copies both values from another
 * geometry.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.Color4b;
import com.ixledex.shape.IShapeRepresentation;

public abstract class AbstractGeometry<T extends AbstractGeometry<T>> implements IShapeRepresentation<T> {
    boolean fill = true;
    Color4b color = Color4b.WHITE;

    @Override
    public T withColor(Color4b color) {
        this.color = color;
        return (T) this;
    }

    @Override
    public T withFill(boolean fill) {
        this.fill = fill;
        return (T) this;
    }

    @Override
    public T filled() {
        fill = true;
        return (T) this;
    }

    @Override
    public T wired() {
        fill = false;
        return (T) this;
    }

    @Override
    public T withAttributes(AbstractGeometry other) {
        color = other.color;
        fill = other.fill;
        return (T) this;
    }
}
