package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;

/**
 * Base for renderable components. It stores the culled flag itself and takes visibility from the
 * cullable node.
 */
public abstract class RenderableComponent implements IComponent, ICullable {
    private GameObject gameObject;

    private boolean culled;


    /**
     * Updates the renderable state.
     *
     * @param time - the time value passed by the caller
     */
    public abstract void update(long time);

    @Override
    public final void init(GameObject gameObject) {
        this.gameObject = gameObject;
    }

    @Override
    public void start() {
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

    /**
     * Return the cullable node rendered by this component.
     * No Nullable object
     *
     * @return The cullable node
     */
    public abstract ICullableNode getRenderable();

    @Override
    public final boolean isVisible() {
        // getRenderable must never return null, or this call throws.
        return this.getRenderable().isVisible();
    }


    /**
     * @return the linked GameObject
     */
    @Override
    public GameObject getGameObject() {
        return this.gameObject;
    }


    @Override
    public boolean isCulled() {
        return this.culled;
    }

    @Override
    public void setCulled(boolean culled) {
        this.culled = culled;
    }
}
