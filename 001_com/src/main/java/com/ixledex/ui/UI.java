package com.ixledex.ui;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Size;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureLoader;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Root of a widget tree: owns the theme, the assets (textures, fonts), the contents, the popup and
 * tooltip shown over them, and the focus. Input received by the listeners registered on a display
 * component is queued and dispatched on {@link #update}, where this UI is the current one of the
 * thread. Widget coordinates are pixels from the bottom-left corner of the UI viewport.
 */
public class UI {

    /** Scale of the UI: sizes of themes and layouts are multiplied by it (high density screens). */
    public static float SCALE = 1f;

    private static final ThreadLocal<UI> CURRENT = new ThreadLocal<>();

    private final Theme theme;
    private final AssetManager assets;
    private final SpriteRenderer spriteRenderer;
    /** Scissor of the input dispatch, pushed by widgets that clip their children. */
    private final Scissor scissor = new Scissor();
    /** Panel sized to the viewport, parent of the contents. */
    private final Panel root = new Panel();
    private Widget contents;
    private Widget focus;
    private Widget popup;
    private Widget tooltip;
    private UiListener uiListener;
    private final Viewport currentViewport = new Viewport();
    private final Size componentSize = new Size();
    private int mouseX = -1;
    private int mouseY = -1;
    /** Whether the pointer was over a widget that takes the mouse events, at the last dispatch. */
    private volatile boolean pointerOverUi;

    private final ConcurrentLinkedQueue<InputEvent> events = new ConcurrentLinkedQueue<>();
    private final InputListener inputListener = new InputListener();
    private IComponent component;

    public UI(final Theme theme, final AssetManager assets) {
        this.theme = theme;
        this.assets = assets;
        this.spriteRenderer = new SpriteRenderer(this);
        root.setInsets(0, 0, 0, 0);
    }

    /** Scales a size given for a UI scale of 1. */
    public static int scale(final int value) {
        return SCALE == 1f ? value : Math.round(value * SCALE);
    }

    /** Returns the UI being updated or rendered on this thread, or null. */
    public static UI getIfCurrent() {
        return CURRENT.get();
    }

    /** Creates an asset manager with a texture list, for the sprites and fonts of a UI. */
    public static AssetManager createAssets() {
        final AssetManager assets = new AssetManager();
        assets.textures = new TextureList(new TextureLoader());
        assets.setReadTextureAsync(true);
        return assets;
    }

    public final Theme getTheme() {
        return theme;
    }

    public final AssetManager getAssets() {
        return assets;
    }

    public final SpriteRenderer getSpriteRenderer() {
        return spriteRenderer;
    }

    public final Scissor getScissor() {
        return scissor;
    }

    /** The area of the UI: (0, 0) and the size of the viewport given to the last update. */
    public final Viewport getCurrentViewport() {
        return currentViewport;
    }

    public final int getMouseX() {
        return mouseX;
    }

    public final int getMouseY() {
        return mouseY;
    }

    public final UiListener getUiListener() {
        return uiListener;
    }

    public final void setUiListener(final UiListener uiListener) {
        this.uiListener = uiListener;
    }

    public final Widget getContents() {
        return contents;
    }

    /** Replaces the contents (null for none); input queued before is dropped, so it never reaches the new contents. */
    public final void setContents(final Widget contents) {
        if (this.contents != contents) {
            events.clear();
            if (this.contents != null) {
                root.remove(this.contents);
            }
            this.contents = contents;
            if (contents != null) {
                root.add(contents);
            }
        }
    }

    // -----------------------------------
    // focus, popup, tooltip
    // -----------------------------------

    public final Widget getFocus() {
        return focus;
    }

    public final boolean hasFocus(final Widget widget) {
        return widget != null && focus == widget;
    }

    /** Gives the key focus to widget (null for none); both widgets are told. */
    public final void setFocus(final Widget widget) {
        final Widget previous = this.focus;
        if (previous != widget) {
            this.focus = widget;
            if (previous != null) {
                previous.refreshFocus();
            }
            if (widget != null) {
                widget.refreshFocus();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public final <W extends Widget> W getPopup() {
        return (W) popup;
    }

    /** Shows widget over the contents; a different popup shown before is hidden (a popup already shown in its container stays). */
    public final void setPopup(final Widget widget) {
        final Widget previous = this.popup;
        if (previous != widget && (previous == null || widget == null || widget.getParent() != previous)) {
            this.popup = widget;
            if (previous != null && previous.isVisible()) {
                previous.setVisible(false);
            }
        }
    }

    /** Shows widget as the tooltip until the next update, next to the pointer. */
    public final void setTooltip(final Widget widget) {
        if (widget != null && widget != this.tooltip) {
            widget.setLocationAnchor(Anchor.TopLeft);
            widget.setLocation(mouseX + scale(12), mouseY - scale(12));
        }
        this.tooltip = widget;
    }

    /** Whether (x, y) is on widget or on one of its visible children. */
    private static boolean hits(final Widget widget, final int x, final int y) {
        if (!widget.isVisibleHerited()) {
            return false;
        }
        if (widget.getViewport().isIn(x, y)) {
            return true;
        }
        if (widget instanceof Panel) {
            final Panel panel = (Panel) widget;
            for (int i = 0; i < panel.getNumWidgets(); i++) {
                if (hits(panel.getWidget(i), x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a visible popup covers widget (and does not contain it). */
    public final boolean isUnderPopupOrDialog(final Widget widget) {
        final Widget p = this.popup;
        return p != null && !p.contains(widget) && overlaps(p, widget.getViewport());
    }

    /** Whether widget or one of its visible children overlaps area. */
    private static boolean overlaps(final Widget widget, final Viewport area) {
        if (!widget.isVisibleHerited()) {
            return false;
        }
        if (widget.getViewport().intersectWith(area)) {
            return true;
        }
        if (widget instanceof Panel) {
            final Panel panel = (Panel) widget;
            for (int i = 0; i < panel.getNumWidgets(); i++) {
                if (overlaps(panel.getWidget(i), area)) {
                    return true;
                }
            }
        }
        return false;
    }

    // -----------------------------------
    // input
    // -----------------------------------

    /** Receives the input of component (and no longer that of a component registered before). */
    public final void registerListeners(final IComponent component) {
        if (this.component == component) {
            return;
        }
        if (this.component != null) {
            this.component.removeKeyListener(inputListener);
            this.component.removeMouseListener(inputListener);
            this.component.removeMouseMotionListener(inputListener);
            this.component.removeMouseWheelListener(inputListener);
        }
        this.component = component;
        if (component != null) {
            component.addKeyListener(inputListener);
            component.addMouseListener(inputListener);
            component.addMouseMotionListener(inputListener);
            component.addMouseWheelListener(inputListener);
        }
    }

    /** Queues the events; they are dispatched on the next update. */
    private final class InputListener implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {

        @Override
        public boolean keyPressed(final KeyEvent event) {
            events.add(event);
            return focus != null;
        }

        @Override
        public boolean keyReleased(final KeyEvent event) {
            events.add(event);
            return focus != null;
        }

        @Override
        public void mouseEntered(final MouseEvent event) {
            events.add(event);
        }

        @Override
        public void mouseExited(final MouseEvent event) {
            events.add(event);
        }

        @Override
        public boolean mouseClicked(final MouseEvent event) {
            // clicks are made by the widgets from the press and release
            return pointerOverUi;
        }

        @Override
        public boolean mousePressed(final MouseEvent event) {
            events.add(event);
            return pointerOverUi;
        }

        @Override
        public boolean mouseReleased(final MouseEvent event) {
            events.add(event);
            return pointerOverUi;
        }

        @Override
        public boolean mouseDragged(final MouseEvent event) {
            events.add(event);
            return pointerOverUi;
        }

        @Override
        public boolean mouseMoved(final MouseEvent event) {
            events.add(event);
            return pointerOverUi;
        }

        @Override
        public boolean mouseWheelMoved(final MouseWheelEvent event) {
            events.add(event);
            return pointerOverUi;
        }
    }

    /** Moves the pointer of a component event (top-left origin) to the UI (bottom-left origin of the viewport). */
    private void toUi(final MouseEvent event, final Viewport viewport) {
        final int height = componentSize.height > 0 ? componentSize.height : viewport.y + viewport.height;
        event.setX(event.getX() - viewport.x);
        event.setY(height - 1 - event.getY() - viewport.y);
    }

    private void dispatch(final InputEvent input, final Viewport viewport) {
        final Widget popup = this.popup != null && this.popup.isVisibleHerited() ? this.popup : null;
        if (input instanceof KeyEvent) {
            final KeyEvent event = (KeyEvent) input;
            boolean processed = popup != null && popup.dispatchKeyEvent(this, event, true);
            processed = processed || root.dispatchKeyEvent(this, event, true);
            if (!processed && event.getID() == KeyEvent.KEY_PRESSED && event.getKeyCode() == KeyEvent.VK_TAB && focus != null) {
                final Widget next = focus.focusTraversal(!event.isShiftDown());
                if (next != null) {
                    setFocus(next);
                }
                processed = true;
            }
            if (!processed && popup != null) {
                processed = popup.dispatchKeyEvent(this, event, false);
            }
            if (!processed) {
                root.dispatchKeyEvent(this, event, false);
            }
            return;
        }
        final MouseEvent event = (MouseEvent) input;
        toUi(event, viewport);
        mouseX = event.getX();
        mouseY = event.getY();
        EventState state = EventState.IGNORED;
        switch (event.getID()) {
        case MouseEvent.MOUSE_PRESSED:
            if (popup != null) {
                state = popup.dispatchMousePressed(this, event);
                if (hits(popup, mouseX, mouseY)) {
                    state = state.or(EventState.BLOCKED);
                } else {
                    // a press out of the popup closes it
                    popup.setVisible(false);
                }
            }
            if (!state.isBlocked()) {
                final Widget focusBefore = focus;
                state = state.or(root.dispatchMousePressed(this, event));
                if (state == EventState.IGNORED && focus == focusBefore) {
                    setFocus(null);
                }
            }
            break;
        case MouseEvent.MOUSE_RELEASED:
            if (popup != null && popup.dispatchMouseReleased(this, event)) {
                state = EventState.PROCESSED;
            }
            if (root.dispatchMouseReleased(this, event)) {
                state = EventState.PROCESSED;
            }
            break;
        case MouseEvent.MOUSE_EXITED:
            // moves the pointer away, so every hovered widget is left
            event.setX(-1);
            event.setY(-1);
            mouseX = mouseY = -1;
            // falls through
        case MouseEvent.MOUSE_ENTERED:
        case MouseEvent.MOUSE_MOVED:
        case MouseEvent.MOUSE_DRAGGED:
            final MouseEvent move = event.getID() == MouseEvent.MOUSE_DRAGGED ? event : event.withID(MouseEvent.MOUSE_MOVED);
            if (popup != null) {
                state = popup.dispatchMouseMoved(this, move, state);
                if (hits(popup, mouseX, mouseY)) {
                    state = state.or(EventState.BLOCKED);
                }
            }
            state = root.dispatchMouseMoved(this, move, state);
            break;
        case MouseEvent.MOUSE_WHEEL:
            final MouseWheelEvent wheel = (MouseWheelEvent) event;
            if (popup != null) {
                state = popup.dispatchMouseWheelMoved(this, wheel);
            }
            if (state == EventState.IGNORED) {
                state = root.dispatchMouseWheelMoved(this, wheel);
            }
            break;
        default:
            break;
        }
        pointerOverUi = state != EventState.IGNORED || (contents != null && contents.isMouseOverOrDown())
            || (popup != null && hits(popup, mouseX, mouseY));
    }

    // -----------------------------------
    // update & render
    // -----------------------------------

    /**
     * Dispatches the queued input, then updates the widgets (styles, layout, animators).
     *
     * @param sceneTarget display of the UI
     * @param viewport area of the UI in the display
     * @param delta time since the last update, in milliseconds
     */
    public final void update(final ISceneTarget sceneTarget, final Viewport viewport, final long delta) {
        final UI previous = CURRENT.get();
        CURRENT.set(this);
        try {
            currentViewport.set(0, 0, viewport.width, viewport.height);
            final IComponent component = sceneTarget != null ? sceneTarget.getComponent() : null;
            final Size size = component != null ? component.getSize() : null;
            componentSize.set(size != null ? size.width : 0, size != null ? size.height : 0);
            if (root.getWidthOnScreen() != viewport.width || root.getHeightOnScreen() != viewport.height) {
                root.forceSize(viewport.width, viewport.height);
            }

            InputEvent event;
            while ((event = events.poll()) != null) {
                dispatch(event, viewport);
            }

            // the tooltip is set again by its widget while it is hovered
            final Widget lastTooltip = this.tooltip;
            this.tooltip = null;
            root.update(this, delta);
            final Widget popup = this.popup;
            if (popup != null) {
                if (popup.isVisible()) {
                    popup.update(this, delta);
                } else if (this.popup == popup) {
                    this.popup = null;
                }
            }
            if (this.tooltip != null) {
                if (this.tooltip != lastTooltip) {
                    this.tooltip.setVisible(true);
                }
                this.tooltip.update(this, delta);
            }
        } finally {
            CURRENT.set(previous);
        }
    }

    /** Draws the contents, then the popup and the tooltip over them, in the viewport. */
    public final void render(final IGLApi glApi, final Viewport viewport) {
        final UI previous = CURRENT.get();
        CURRENT.set(this);
        try {
            spriteRenderer.start(glApi, viewport);
            try {
                root.render(this);
                final Widget popup = this.popup;
                if (popup != null && popup.isVisible()) {
                    popup.render(this);
                }
                final Widget tooltip = this.tooltip;
                if (tooltip != null) {
                    tooltip.render(this);
                }
            } finally {
                spriteRenderer.end();
            }
        } finally {
            CURRENT.set(previous);
        }
    }
}
