package com.ixledex.shape;

import com.ixledex.math.Color4b;
import com.ixledex.shape.geometry.AbstractGeometry;
import com.ixledex.shape.modifier.Aggregation;

/**
 * Set attributes to a shape.
 */
public interface IShapeAttributes<T> {

    /**
     * Set the color of the shape.
     */
    T withColor(Color4b color);

    /**
     * Set whether to fill the shape or not.
     *
     * @param fill true if the shape should be filled, false otherwise.
     * @return the shape with the new fill state.
     */
    T withFill(boolean fill);

    /**
     * Set to fill the shape.
     */
    T filled();

    /**
     * Set to not fill the shape.
     */
    T wired();

    /**
     * Applies the attributes of a geometry to the shape. Aggregations pass them on to each of their
     * shapes, delegates to the shape they wrap.
     *
     * @param attributes the geometry whose attributes are applied to the shape.
     * @return the shape with the attributes set.
     */
    default T withAttributes(AbstractGeometry attributes) {
        // Only aggregations and delegates pass the geometry on, and each nested shape repeats this
        // check, so nesting reaches every leaf. Any other shape ignores the geometry and is
        // returned unchanged.
        if (this instanceof Aggregation) {
            ((Aggregation) this).getShapeRepresentations().forEach(shape -> shape.withAttributes(attributes));
        } else if (this instanceof IShapeDelegate) {
            ((IShapeDelegate<?>) this).getShapeRepresentation().withAttributes(attributes);
        }
        // Unchecked cast for chaining; it holds only when T is the implementing type.
        return (T) this;
    }
}
