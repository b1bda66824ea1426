/*
 * Builds a UI from a theme stream and a widget stream at init, and registers it with the game
 * screen. After that, each frame's update and render size the widget to the viewport and draw it.
 * Read errors are logged through the game object, not thrown. A failed theme read leaves the Theme
 * as constructed. A failed widget read leaves widget null, which turns update and render into
 * no-ops.
 */
package com.ixledex.gamekit.component;

import com.ixledex.camera.Viewport;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.SceneView;
import com.ixledex.serialize.ThemeIO;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;

public final class UiComponent implements IComponent {

    private GameObject gameObject;
    private UI ui;

    private Widget widget;

    @SerializableField(value = "UI Stream", desc = "ui.xml or ui.json stream")
    public Stream uiStream;
    @SerializableField(value = "UI Theme", desc = "theme.xml or theme.json stream")
    public Stream uiThemeStream = new Stream("/theme/niftygui/nifty.theme.xml");

    /**
     * Unchecked cast: a wrong T is not caught here but fails with ClassCastException where the
     * caller uses the result.
     */
    public final <T extends Widget> T getWidget() {
        return (T) widget;
    }

    @Override
    public final void init(GameObject gameObject) {
        this.gameObject = gameObject;
        AssetManager uiAssets = gameObject.getGameScreen().getUiAssets();

        Theme theme = new Theme();
        try {
            ThemeIO.read(uiThemeStream, uiAssets, theme);
        } catch (Throwable t) {
            gameObject.log(t);
        }

        ui = new UI(theme, uiAssets);

        Widget myWidget = null;
        try {
            myWidget = UiIO.read(uiStream, uiAssets);
        } catch (Throwable t) {
            gameObject.log(t);
        }
        // When reading failed, null is set as the contents.
        ui.setContents(myWidget);
        this.widget = myWidget;

        gameObject.getGameScreen().registerUi(ui);
    }

    @Override
    public final void start() {}

    @Override
    public final void onActivate() {}

    @Override
    public final void onDeactivate() {}

    @Override
    public final void onDestroy() {
        // Stops the UI taking the game screen's input.
        ui.registerListeners(null);
    }

    public final void update(ISceneTarget sceneTarget, SceneView sceneView, long deltaTime) {
        if (widget == null) return;

        Viewport viewport = sceneView.getViewport();
        // Forcing the widget to the viewport size each frame keeps it full-screen after a resize.
        widget.forceSize(viewport.width, viewport.height);

        ui.update(sceneTarget, viewport, deltaTime);
    }

    public final void render(IGLApi glApi, SceneView sceneView) {
        if (widget == null) return;

        ui.render(glApi, sceneView.getViewport());
    }

    @Override
    public final GameObject getGameObject() {
        return gameObject;
    }
}
