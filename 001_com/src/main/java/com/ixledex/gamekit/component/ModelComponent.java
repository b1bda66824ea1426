package com.ixledex.gamekit.component;

import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.model.ModelInstance;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;

/**
 * Renders a model instance at its GameObject's place.
 */
public class ModelComponent extends RenderableComponent {

    @SerializableField(value = "Model", desc = "Model instance to render")
    public ModelInstance modelInstance;

    /**
     * Resolves the instance once its model is loaded and runs its animation.
     */
    @Override
    public void update(long time) {
        this.modelInstance.update(time);
    }

    @Override
    public ICullableNode getRenderable() {
        return this.modelInstance;
    }

    @Override
    public IVolume<?> getVolume(int options) {
        return this.modelInstance.getVolume(options);
    }

    @Override
    public void onDestroy() {
        this.modelInstance.destroyAsync();
    }
}
