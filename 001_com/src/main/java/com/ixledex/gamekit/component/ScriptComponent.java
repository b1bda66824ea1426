package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.IService;
import com.ixledex.gamekit.annotation.RequireService;
import com.ixledex.io.input.IInput;

import java.util.Arrays;

/**
 * A script component, describing a logic (or rules) for a object, screen...
 * <p>
 * Services must be declared with {@link RequireService} on the subclass
 * to be obtained through {@link #getService(Class)}.
 */
public abstract class ScriptComponent implements IComponent {

    private GameObject gameObject;

    private boolean enabled = true;

    public final <T extends IService> T getService(Class<T> clazz) {
        RequireService requireService;
        if ((requireService = this.getClass().getAnnotation(RequireService.class)) != null) {
            if (Arrays.asList(requireService.value()).contains(clazz)) {
                // Needs a game object, so it only works between init and onDestroy.
                return this.gameObject.getGameScreen().getGame().getService(clazz);
            }
        }
        throw new IllegalArgumentException("Must require by annotation");
    }

    @Override
    public final void init(GameObject gameObject) {
        // A second init throws. Only onDestroy clears the object and allows init again.
        if (this.gameObject != null) throw new IllegalStateException();
        this.gameObject = gameObject;
        // Subclass setup runs after the game object is set, so it may call getGameObject and
        // getService.
        this.init();
    }

    public void init() {
        // nothing, ScriptComponent children class are initialized in this method
    }

    @Override
    public void onActivate() {

    }
    @Override
    public void onDeactivate() {

    }
    @Override
    public void onDestroy() {
        // From here on, getGameObject returns null and getService cannot reach the game.
        this.gameObject = null;
    }


    @Override
    public void start() {

    }

    public void updateStep(long dt) {

    }

    public void processInputs(IInput inputs) {

    }

    /**
     * Update script
     */
    public void update(long dt) {

    }

    public void updateEnd(long dt) {

    }

    @Override
    public GameObject getGameObject() {
        return this.gameObject;
    }


    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Active/Desactive this script
     * @param activate activate/desactivate the script
     */
    public void setEnabled(boolean activate) {
        // Only stores the flag; nothing in this class reads it.
        this.enabled = activate;
    }
}
