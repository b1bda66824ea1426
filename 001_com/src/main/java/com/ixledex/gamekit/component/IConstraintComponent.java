package com.ixledex.gamekit.component;

/**
 * A component that adds a physic constraint to its GameObject's rigid body.
 */
public interface IConstraintComponent extends IComponent {
}
