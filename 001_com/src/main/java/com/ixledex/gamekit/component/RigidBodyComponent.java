/*
 * Holds the settings of a game object's rigid body as serialized fields: mass, the kinematic flag,
 * translation and rotation masks for each axis, and friction values. init only records the owning
 * object, and every other lifecycle hook is empty and final.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;

public final class RigidBodyComponent implements IComponent {

    @SerializableField(value = "Mass", desc = "mass of the rigid body")
    public float mass = 0;

    @SerializableField(value = "Kinematic", desc = "Kinematic are not affected by physic (gravity), and usually moved by script.")
    public boolean kinematic = false;

    @SerializableField(value = "Translation mask", desc = "Mask to enable/disable translation on X/Y/Z axis")
    public final boolean[] translationMask = new boolean[] { true, true, true };

    @SerializableField(value = "Rotation mask", desc = "Mask to enable/disable rotation on X/Y/Z axis")
    public final boolean[] rotationMask = new boolean[] { true, true, true };

    @SerializableField(value = "Friction", desc = "")
    public float friction = 0.5f;

    @SerializableField(value = "Rolling friction", desc = "")
    public float rollingFriction = 0;


    private GameObject gameObject;


    @Override
    public final void init(GameObject gameObject) {
        this.gameObject = gameObject;
    }

    @Override
    public final void start() {
        // nothing (void)
    }
    /**
     * @see IComponent#onActivate()
     *
     */
    @Override
    public final void onActivate() {
        // nothing
    }
    /**
     * @see IComponent#onDeactivate()
     *
     */
    @Override
    public final void onDeactivate() {
        // nothing
    }

    /**
     * @see IComponent#onDestroy()
     */
    @Override
    public final void onDestroy() {
        // nothing
    }


    /**
     * @see IComponent#getGameObject()
     *
     * @return the linked game object
     */
    @Override
    public final GameObject getGameObject() {
        // Null until init has been called.
        return this.gameObject;
    }
}
