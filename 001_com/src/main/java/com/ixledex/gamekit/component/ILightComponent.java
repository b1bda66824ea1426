/*
 * Base for light components: it keeps the game object passed to init and returns it from
 * getGameObject. start and init are final, while the empty activation and destroy hooks are left
 * for subclasses to override.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.light.ILight;

public abstract class ILightComponent implements IComponent, ILight {
    private GameObject gameObject;

    @Override
    public final void init(GameObject gameObject) {
        this.gameObject = gameObject;
    }

    @Override
    public final void start() {
        // nothing (void)
    }

    @Override
    public void onActivate() {
        // nothing
    }

    @Override
    public void onDeactivate() {
        // nothing
    }

    @Override
    public void onDestroy() {
        // nothing
    }

    /**
     * @return the linked game object
     */
    @Override
    public GameObject getGameObject() {
        return this.gameObject;
    }
}
