package com.ixledex.camera;

import com.ixledex.scene.SceneView;

/**
 * A viewable updated once per frame.
 */
public interface ICamera extends IViewable {

    void update(SceneView sceneView, long deltaMillis);
}
