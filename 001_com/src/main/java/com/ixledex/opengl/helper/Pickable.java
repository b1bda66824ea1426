package com.ixledex.opengl.helper;

import com.ixledex.math.Area;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;

import java.util.Set;

/**
 * Picker calls pickEvent first and stops if it returns false. Then renderObjects draws each object
 * with Picker#getColorId. Finally either processPicked or pickMissed is called. Colour ids are
 * valid only within one pick, since the Picker clears them afterwards.
 */
public interface Pickable {
    /**
     * @return [ Boolean ]... true to use the area to pick the objects, false to skip the picking requst
     *
     * @param gpu target GPU instance
     * @param pickingAction picking action which has been called
     * @param area picking area ([x, y, width, height]), x and y of area represent touch point, width and height are touch accuracy
     */
    boolean pickEvent(final IGLApi gpu, final PickingEvent pickingAction, final Area area);

    /**
     * Renders the pickable object with picking colors
     * @param gpu target GPU instance
     * @param scene the scene which has been used to call picking
     * @param picker picking instance which offers the picking color method
     * @see Picker#getColorId
     */
    void renderObjects(final IGLApi gpu, final SceneView scene, final Picker picker);

    /**
     * Called with the closest picked object and all objects picked within the area.
     *
     * A picking action could return more than one picked object, if your accuracy is more than 1.
     *
     * @param gpu target GPU instance
     * @param pickingAction the action which has been triggered to get the new picked object
     */
    void processPicked(final IGLApi gpu, final PickingEvent pickingAction, final Area area, final Object closestObject, final Set<Object> pickedObjects);

    /**
     * Called if no pickable object was rendered within a given area
     * @param gpu target GPU instance
     * @param pickingAction the action which has been triggered to get the new picked object
     * @param area the picking request area in which we search for objects
     */
    void pickMissed(final IGLApi gpu, final PickingEvent pickingAction, final Area area);
}
