/*
 * Forwards every shape operation to the one representation returned by getShapeRepresentation, so
 * a wrapper reserves, triangulates and takes color and fill exactly as the wrapped shape does. The
 * setters return this delegate cast to T rather than the wrapped shape, so chained calls keep the
 * outer type.
 */
package com.ixledex.shape;

import com.ixledex.math.Color4b;

public interface IShapeDelegate<T extends IShapeDelegate<T>> extends IShapeRepresentation<T> {

    IShapeRepresentation<?> getShapeRepresentation();

    @Override
    default void reserve(IShapeBuilder<?> builder) {
        getShapeRepresentation().reserve(builder);
    }

    @Override
    default void triangulate(IShapeBuilder<?> builder) {
        getShapeRepresentation().triangulate(builder);
    }

    @Override
    default T withColor(Color4b color) {
        getShapeRepresentation().withColor(color);
        return (T) this;
    }

    @Override
    default T withFill(boolean fill) {
        getShapeRepresentation().withFill(fill);
        return (T) this;
    }

    @Override
    default T filled() {
        getShapeRepresentation().filled();
        return (T) this;
    }

    @Override
    default T wired() {
        getShapeRepresentation().wired();
        return (T) this;
    }
}
