package com.ixledex.ui.widget;

import app.engine.RenderScratch;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.IFont;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.EventState;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.Style;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.anim.WidgetAnimator;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.util.Array;
import com.ixledex.util.Reflection;
import com.ixledex.util.Sets;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public class Widget  {
    
    /**
     * Global switch read by renderGL. When false, a widget whose renderBackground flag is still
     * true skips its whole background pass, while widgets that called setIsBackground(false) keep
     * drawing.
     */
    protected static boolean RENDER_BACKGROUND = true;
    protected static boolean RENDER_FOREGROUND = true;
    
    /**
     * Command strings a subclass can pass to fireAction as the ActionEvent command.
     */
    protected static final String COMMAND_UNKNOWN = "UNKNOWN";
    protected static final String COMMAND_KEY_ENTER = "KEY_ENTER";
    protected static final String COMMAND_MOUSE_CLICK = "MOUSE_CLICK";

    private String name;
    private String style;
    /**
     * Last theme style-change id seen by update(). setStyle resets it to 0, so the next update
     * re-resolves the style as long as the theme's id is not 0.
     */
    private int styleChangeId;
    /**
     * Style object last applied, compared by reference so that an unchanged lookup is not applied
     * again.
     */
    private Style appliedStyle;
    protected String fontName;
    /**
     * Requested font size. A value of 0 or below means the font's own size, as resolved by
     * resolveFontSize.
     */
    protected int fontSize = -1;
    /**
     * Font and resolved size picked up at the last update. getFontSizeForRender scales
     * lastFontSize, so a pending size change shows only after the next update.
     */
    protected IFont lastFont;
    protected int lastFontSize = -1;
    protected int fontChangeId;
    /**
     * Requested location, relative to the reference point that updateLocation computes. The actual
     * screen position lives in viewport.
     */
    private int locationX;
    private int locationY;
    /**
     * Anchors used by updateLocation: locationAnchor sets the point of this widget, and
     * locationRefAnchor the point on the reference, that are aligned.
     */
    private Anchor locationAnchor = Anchor.BotLeft;
    private Anchor locationRefAnchor = Anchor.BotLeft;
    /**
     * Reference by name, searched from the root on every resolve. locationRef2 is a direct
     * reference and takes precedence when set.
     */
    private String locationRef;
    private Widget locationRef2;
    /**
     * Requested size. The size actually on screen is viewport.width and viewport.height, set
     * through setSizeOnScreen or forceSize.
     */
    private int width;
    private int height;
    private int minWidth;
    private int minHeight;
    /**
     * Minimum computed by minSync from the content, background borders and insets, kept apart from
     * the user-set minWidth and minHeight. getPreferredWidth and getPreferredHeight take the
     * larger of the two.
     */
    private int minWidthLayout;
    private int minHeightLayout;
    /**
     * Upper bound applied by getPreferredWidth and getPreferredHeight. A value of 0 or less means
     * no cap.
     */
    private int maxWidth;
    private int maxHeight;

    /**
     * Resolved screen rectangle. Rendering, hit tests and location references read their
     * coordinates from it.
     */
    private final Viewport viewport = new Viewport();
    /**
     * viewport shrunk by the insets and the reference sprite's scale-9 borders, recomputed by
     * updateViewportBounds. Children that fall back to their parent as reference are placed
     * against it.
     */
    private final Viewport viewportInternal = new Viewport();

    private final Constraint constraint = new Constraint();
    /**
     * Default inset of 2 on each side. renderGL, isOver and the inner viewport all step in by
     * these amounts.
     */
    private int insetsTop = 2;
    private int insetsBottom = 2;
    private int insetsLeft = 2;
    private int insetsRight = 2;
    private boolean autoPackWidth;
    private boolean autoPackHeight;
    private boolean enabled = true;
    private boolean visible = true;
    /**
     * Effective flags: the widget's own flag ANDed with the parent's effective flag, kept current
     * by the *HeritedSync events. These are runNow events, so they update the flags even when no
     * UI is current.
     */
    private volatile boolean enabledHerited = true;
    private volatile boolean visibleHerited = true;
    /**
     * When true, isRenderingAndEnabled returns false, so input, animators and popup registration
     * are all skipped.
     */
    protected boolean culled;
    /**
     * Cached result of ui.hasFocus(this), refreshed by focusSync. hasFocus reads this flag on the
     * last widget of the focusOwner chain.
     */
    private boolean focused;
    private boolean focusable;
    /**
     * Widget that holds focus on this one's behalf. hasFocus and getFocusable follow this chain to
     * its last link.
     */
    private Widget focusOwner;
    private boolean mouseOver;
    /**
     * True while a press that began here has been dragged outside. The next release is then
     * handled as an exit rather than a click.
     */
    private boolean mouseDownOutside;
    private boolean mouseDown;
    /**
     * Pressed look set by subclasses through setDown, independent of the mouse. isDownOrMouseDown
     * selects the press background for either source.
     */
    private boolean down;
    /**
     * Press record used to detect clicks and count repeated clicks. Set on press, consumed on
     * release.
     */
    private ClickRecord lastClick;
    /**
     * Alpha multiplier for the background layers while enabledHerited is false.
     */
    private float disableFade = 0.4f;
    private Sprite background;
    private Sprite backgroundBorder;
    private Sprite backgroundPress;
    private Sprite backgroundOver;
    private Sprite backgroundFocus;
    /**
     * Never null when set through setBackgroundColor, which maps null to TRANSPARENT. An alpha
     * above 0 makes renderGL fill a rectangle and makes isBackgroundOpaque true.
     */
    private Color4 backgroundColor = Color4.TRANSPARENT;
    private Color4 backgroundOverColor;
    private boolean renderBackground = true;
    /**
     * Texture of the reference background seen at the last update. A different reference triggers
     * bounds, minimum and size sync.
     */
    private TextureID textureId;
    private int borderSize = 1;
    private float opacity = 1;
    private boolean blockEvents = true;
    /**
     * Allows hover to start while a mouse button is held; see dispatchMouseMoved.
     */
    private boolean mouseOverOnDrag;
    /**
     * Lazily created queue of deferred NotifyEvents, holding each kind at most once. Edits are
     * synchronized on the list itself.
     */
    private Array<NotifyEvent> notifyEvents;
    /**
     * Set by minSync when it shifted the location. It ends the current drain early, and the
     * remaining events run on the next update.
     */
    private boolean eventsRestart;
    /**
     * Weak set of widgets that use this one as their location reference.
     * updateListenersForPosition tells them to re-sync when this widget moves or resizes.
     */
    private Set<Widget> listeningWidgets;
    private Array<KeyListener> keyListeners;
    private Array<MouseListener> mouseListeners;
    private Array<MouseMotionListener> mouseMotionListeners;
    private Array<MouseWheelListener> mouseWheelListeners;
    private Array<FocusListener> focusListeners;
    private Array<ChangeListener> changeListeners;
    private Array<ActionListener> actionListeners;
    /**
     * Animators stepped in list order by fireAnimator on each update.
     */
    private Array<WidgetAnimator<?>> animators;
    private Panel parent;
    private Widget popup;
    private Widget tooltip;
    private MenuPopup menuPopup;

    /**
     * Resolves lastFontSize against the font, falling back to the font's own size when unset, and
     * applies UI.scale. The result reflects the state at the last update, not a pending change.
     */
    protected final int getFontSizeForRender(IFont font) {
        return UI.scale(resolveFontSize(font, lastFontSize));
    }

    /**
     * Same resolution, but with the currently requested fontSize. update compares this value to
     * lastFontSize to detect a size change.
     */
    private final int currentFontSize(IFont font) {
        return resolveFontSize(font, fontSize);
    }

    /**
     * Returns size unchanged unless a font is given and size is 0 or less, in which case the
     * font's size is used. For example, -1 with a 12-point font gives 12, 14 gives 14, and -1 with
     * a null font stays -1.
     */
    private static final int resolveFontSize(IFont font, int size) {
        if(font != null && size <= 0) { size = font.getFontSize(); }
        return size;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("widget:").append(name).toString();
    }
    
    /**
     * Per-frame step, run only for widgets that are visible through their ancestors. Hidden
     * widgets keep their queued events until they are shown. Style and font refresh come before
     * the drain, so events that a newly applied style queues are handled in the same frame.
     */
    public void update(UI ui, long delta) {
        if(!isVisibleHerited()) { return; }

        // 1. check if style or font has changed
        final Theme theme;
        // Both change ids are read once per frame. The widget reacts when its stored id differs
        // from the theme's.
        final int fontChangeId = (theme = ui.getTheme()).getFontChangeId();
        final int styleChangeId = theme.getStyleChangeId();
        if(this.styleChangeId != styleChangeId) {
            this.styleChangeId = styleChangeId;
            if(style != null) {
                final Style newStyle = ui.getTheme().getStyle(style);
                // The style is applied again only when the lookup returns a different object. A
                // null lookup clears appliedStyle without calling onStyleChanged.
                if(appliedStyle != newStyle) {
                    appliedStyle = newStyle;
                    if(newStyle != null) {
                        // A style whose apply throws is logged but still recorded as applied, so
                        // it is not retried every frame, and onStyleChanged still runs.
                        try {
                            newStyle.apply(ui, this);
                        } catch (Throwable t) { Log.printStack(t); }
                        onStyleChanged();
                    }
                }
            }
        }
        // Fonts refresh when the theme's fonts changed, when a named font was not loaded last
        // time, or when the requested size no longer matches lastFontSize.
        if(this.fontChangeId != fontChangeId ||
           (fontName != null && lastFont == null) ||
           lastFontSize != currentFontSize(lastFont)) {
            this.fontChangeId = fontChangeId;
            // With no font name, only the size is reset. lastFont keeps its old value.
            if(fontName == null) { lastFontSize = -1; }
            else {
                // When this yields null, lastFont stays null, so the second condition above
                // repeats the lookup on later frames until a font is found.
                final IFont font = theme.getFontIfLoaded(fontName);
                final int size = currentFontSize(font);
                // onFontChanged fires only when the font object or the resolved size actually
                // changed.
                if(lastFont != font || lastFontSize != size) {
                    lastFont = font; lastFontSize = size;
                    onFontChanged(ui);
                }
            }
        }
        
        // 2. resolve popup / tooltip
        if(isRenderingAndEnabled()) {
            // Only one overlay per widget per frame: a visible menu popup wins over a visible
            // popup, which wins over the tooltip shown on hover.
            if(menuPopup != null && menuPopup.isVisible()) { ui.setPopup(menuPopup); }
            else if(popup != null && popup.isVisible()) { ui.setPopup(popup); }
            else if(tooltip != null && mouseOver) { ui.setTooltip(tooltip); }
        } else {
            // A hidden, disabled or culled widget closes its own popups so they do not stay open
            // without it.
            if(menuPopup != null && menuPopup.isVisible()) { menuPopup.setVisible(false); }
            if(popup != null && popup.isVisible()) { popup.setVisible(false); }
        }
        
        // 3. sync min size if texture has changed
        final Sprite oldBg;
        // The reference background's texture drives borders and minimum size. When the texture
        // reference changes, bounds are recomputed and minSync and resizeSync run immediately
        // rather than being queued.
        final TextureID newTex = (oldBg = getRefBackground()) != null ?
        oldBg.getTextureID() : null;
        if(textureId != newTex) {
            textureId = newTex;
            updateViewportBounds(true);
            notifyEvent(ui, NotifyEvent.minSync);
            notifyEvent(ui, NotifyEvent.resizeSync);
        }

        // 4. apply sync notify events
        eventsRestart = false;
        final List<NotifyEvent> events;
        // Only the events already queued when the drain starts are allowed to run this frame
        // (count >= max stops it). Handlers may queue more events, and anything left over waits for
        // the next update(), so an event that keeps re-queuing itself cannot loop forever.
        if(!(events = getNotifyEvents()).isEmpty()) {
            final int max = events.size();
            int count = 0;
            while(!events.isEmpty()) {
                NotifyEvent event;
                // Locked on the same list monitor that delayNotifyEvent uses. The handler itself
                // runs outside the lock, so it can queue new events.
                synchronized(events) {
                    if(events.isEmpty()) { break; }
                    event = events.remove(0);
                }
                notifyEvent(ui, event);
                count += 1;
                if(eventsRestart || count >= max) { break; }
            }
        }
        
        // 5. animators
        fireAnimator(delta);
    }

    /**
     * Hooks called by update(): the first after a new style was applied, the second after the font
     * or its size was refreshed. Both are empty here.
     */
    protected void onStyleChanged() { }
    protected void onFontChanged(UI UI) { }

    /**
     * Reports whether deferred events are waiting for the next update().
     */
    protected final boolean triggerChildsUpdate() {
        return !getNotifyEvents().isEmpty();
    }
    
    /**
     * Empty-list fallback, so callers need no null check on the lazily created queue.
     */
    private List<NotifyEvent> getNotifyEvents() {
        return notifyEvents == null ? Collections.emptyList() : notifyEvents;
    }

    /**
     * True when there is no parent or the parent has no layout. Only such free widgets size
     * themselves from their preferred size and shift for auto-pack in minSync.
     */
    protected final boolean isFree() {
        final Panel panel; return (panel = getParent()) == null ||
            panel.getLayout() == null;
    }
    
    /**
     * Screen location is the reference's location, minus the reference anchor's offset within the
     * reference's size, plus this widget's anchor offset within its own size, plus locationX and
     * locationY. If both offsets are zero, a reference at (100, 50) and a location of (10, 5) give
     * (110, 55).
     */
    private final void updateLocation() {
        Viewport refViewport; boolean parentRef = false; Widget refWidget;
        // A reference other than the parent records this widget as a listener, so later moves of
        // the reference re-run this computation. The parent is never registered.
        if((refWidget = resolveLocationRef()) != null && refWidget != parent) {
            if(refWidget.listeningWidgets == null) {
                refWidget.listeningWidgets = Sets.weak();
            }
            refWidget.listeningWidgets.add(this);
        } else if(refWidget == null) { refWidget = parent; parentRef = true; }
        // Shared scratch objects avoid allocation. Their values are copied out straight away
        // because the next use overwrites them.
        final RenderScratch scratch = RenderScratch.getInstance();
        float x = 0, y = 0;
        // A root widget with no reference uses (0, 0) as its origin.
        if(refWidget != null) {
            refViewport = parentRef ? refWidget.getViewportInternal() :
                        refWidget.viewport;
            locationRefAnchor.getPositioningOffset(scratch.tmpVec1,
                    refViewport.getSize(scratch.tmpSize1));
            refViewport.getLocation(scratch.tmpPoint);
            x = x + (scratch.tmpPoint.x - scratch.tmpVec1.x);
            y = y + (scratch.tmpPoint.y - scratch.tmpVec1.y);
        }
        locationAnchor.getPositioningOffset(scratch.tmpVec1,
                viewport.getSize(scratch.tmpSize1));
        x = x + scratch.tmpVec1.x; y = y + scratch.tmpVec1.y;
        // Fractional anchor offsets are truncated toward zero by the int casts.
        applyScreenLocation((int) (locationX + x), (int) (locationY + y));
    }
    
    /**
     * A direct widget reference takes precedence over the name. A name is searched from the root
     * on each call, so a name with no match acts as no reference.
     */
    public final Widget resolveLocationRef() {
        return locationRef2 != null ? locationRef2 :
            (locationRef != null ? getRoot().find(locationRef) : null);
    }

    /**
     * Sends moveSync only to listeners whose current reference is still this widget, since a
     * listener may have switched references after it registered.
     */
    protected final void updateListenersForPosition() {
        if(listeningWidgets == null || listeningWidgets.isEmpty()) { return; }
        Widget widget;
        for(Iterator<Widget> it = listeningWidgets.iterator();
            it.hasNext(); ) {
            if((widget = it.next()).resolveLocationRef() == this) {
                widget.dispatchNotifyEvent(NotifyEvent.moveSync);
            }
        }
    }

    /**
     * Writes the content-driven minimum into v. Here that is the reference sprite's size minus its
     * scale-9 borders on auto-packed axes, and 0 on other axes. Overrides may also put an x/y
     * offset in v, which minSync uses to shift free widgets.
     */
    protected void updateMinViewport(Viewport v) {
        Sprite sprite; int w = 0, h = 0;
        if((sprite = getRefBackground()) != null) {
            if(isAutoPackWidth()) { w = sprite.getWidth() - sprite.getScale9Width(); }
            if(isAutoPackHeight()) { h = sprite.getHeight() - sprite.getScale9Height(); }
        }
        v.set(0, 0, w, h);
    }
    
    /**
     * Shrinks viewport by the insets and scale-9 borders; for example, (10, 20, 100, 40) with
     * 2-pixel insets and no sprite gives (12, 22, 96, 36). A moved event is sent only when
     * requested and when the inner origin changed, never for a size-only change.
     */
    private final void updateViewportBounds(boolean dispatchMove) {
        final int x = viewport.x + getViewportBorderLeft();
        final int y = viewport.y + getViewportBorderBottom();
        final int width = viewport.width - getViewportBorderWidth();
        final int height = viewport.height - getViewportBorderHeight();
        final boolean doDispatch = x != viewportInternal.x ||
            y != viewportInternal.y;
        viewportInternal.set(x, y, width, height);
        if(dispatchMove && doDispatch) {
            dispatchNotifyEvent(NotifyEvent.moved);
        }
    }

    /**
     * Left inset plus the reference sprite's left scale-9 border. The bottom getter works the same
     * way, and the width and height getters add both sides.
     */
    public int getViewportBorderLeft() {
        int value = insetsLeft; Sprite sprite;
        if((sprite = getRefBackground()) != null) {
            value += sprite.getScale9Left();
        }
        return value;
    }

    public int getViewportBorderBottom() {
        int value = insetsBottom; Sprite sprite;
        if((sprite = getRefBackground()) != null) {
            value += sprite.getScale9Bottom();
        }
        return value;
    }

    public int getViewportBorderWidth() {
        int value = getInsetsWidth(); Sprite sprite;
        if((sprite = getRefBackground()) != null) {
            value += sprite.getScale9Width();
        }
        return value;
    }

    public int getViewportBorderHeight() {
        int value = getInsetsHeight(); Sprite sprite;
        if((sprite = getRefBackground()) != null) {
            value += sprite.getScale9Height();
        }
        return value;
    }

    /**
     * Draws only widgets that are visible through their ancestors and accepted by the renderer's
     * isVisible check. When opacity is not 1, renderGL is wrapped in an opacity pass, so
     * everything it draws, subclass output included, is faded.
     */
    public final void render(UI ui) {
        final SpriteRenderer r;
            if(isVisibleHerited() && (r = ui.getSpriteRenderer()).isVisible(this)) {
            // False in this class. Subclasses that return true make the renderer run onOverlap
            // before drawing.
            final boolean isOverlapping; if((isOverlapping = isOverlappingRendering())) {
                r.onOverlap();
            }
            final boolean opacified; if((opacified = opacity != 1)) {
                r.beginOpacity(opacity);
            }
            renderGL(ui);
            if(opacified) { r.endOpacity(); }
        }
    }

    protected boolean isOverlappingRendering() {
        return false;
    }
    
    /**
     * Draws three layers: the fill color, then the state sprite on top, then the border while
     * hovered. Each uses the rectangle inside the insets and is dimmed by disableFade when the
     * widget is not enabledHerited.
     */
    protected void renderGL(UI ui) {
        // Only widgets that still have renderBackground set are skipped. Widgets that cleared it
        // keep drawing when the global switch is off.
        if(renderBackground && !RENDER_BACKGROUND) { return; }
        SpriteRenderer r; Color4 color; Sprite sprite;
        final int insetsWidth  = getInsetsWidth();
        final int insetsHeight = getInsetsHeight();
        if((color = getCurrentBackgroundColor()).a > 0) {
            r = ui.getSpriteRenderer();
            r.renderRect(getLocationXOnScreen() + insetsLeft, getLocationYOnScreen() + insetsBottom,
                    getWidthOnScreen() - insetsWidth, getHeightOnScreen() - insetsHeight, color,
                    enabledHerited ? 1 : disableFade);
        }
        if((sprite = getCurrentBackground()) != null) {
            r = ui.getSpriteRenderer();
            r.renderSprite(getLocationXOnScreen() + insetsLeft, getLocationYOnScreen() + insetsBottom,
                    getWidthOnScreen() - insetsWidth, getHeightOnScreen() - insetsHeight, sprite,
                    enabledHerited ? 1 : disableFade);
        }
        // The border sprite is drawn only while the widget is hovered and enabled, grown by
        // borderSize on every side. With borderSize 1, a 96 by 36 inner area gets a 98 by 38
        // border that starts one pixel lower and further left.
        if((sprite = getBackgroundBorder()) != null &&
            enabledHerited && mouseOver) {
            r = ui.getSpriteRenderer();
            r.renderSprite(getLocationXOnScreen() + insetsLeft - borderSize, getLocationYOnScreen() + insetsBottom - borderSize,
                    getWidthOnScreen() - insetsWidth + 2 * borderSize, getHeightOnScreen() - insetsHeight + 2 * borderSize, sprite,
                    enabledHerited ? 1 : disableFade);
        }
    }
    
    /**
     * Lets a subclass opt out of the RENDER_BACKGROUND switch by clearing renderBackground.
     */
    protected final void setIsBackground(boolean value) {
        this.renderBackground = value;
    }

    /**
     * Handles every NotifyEvent kind. Most cases end by queueing follow-ups through
     * delayNotifyEvent, so one change ripples through minSync and the parent's resizeSync over
     * later updates instead of recursing.
     */
    protected void notifyEvent(UI ui, NotifyEvent event) {
        switch (event) {
        case minSync:
            final Widget me;
            // Shared scratch viewport, filled by updateMinViewport. It must be fully read before
            // any other code uses it.
            final Viewport viewport = RenderScratch.
                getInstance().tmpViewport;
            (me = this).updateMinViewport(viewport);
            // The location shift below happens only when the minimum is nonzero on both axes.
            final boolean isSyncedMinSize = viewport.width == 0 || viewport.height == 0;
            if(me.isAutoPackWidth() || me.isAutoPackHeight()) {
                // Only free widgets move themselves: a nonzero offset from updateMinViewport is
                // added to locationX or locationY on auto-packed axes. For example, an x offset of
                // -4 moves a widget at x 10 to x 6.
                if(me.isFree() && !isSyncedMinSize) {
                    int x = me.locationX, y = me.locationY;
                    if(me.isAutoPackWidth())  { x += viewport.x; }
                    if(me.isAutoPackHeight()) { y += viewport.y; }
                    me.setLocation(x, y);
                    // and refresh min
                    me.updateMinViewport(viewport);
                    // An offset that is still nonzero after the move means the position has not
                    // settled. The current drain stops, and the rest waits for the next update.
                    if(me.isAutoPackWidth())  { me.eventsRestart |= viewport.x != 0; }
                    if(me.isAutoPackHeight()) { me.eventsRestart |= viewport.y != 0; }
                    viewport.setLocation(0, 0);
                }
            }
            // Minimum equals any positive offset plus the content size plus borders and insets.
            // For example, offset 0, content 40 by 20, 2-pixel insets and no sprite give 44 by 24.
            // Negative offsets are not added.
            final int w = MathFunc.max(viewport.x, 0) + viewport.width +
                    me.getViewportBorderWidth();
            final int h = MathFunc.max(viewport.y, 0) + viewport.height +
                    me.getViewportBorderHeight();
            me.setMinSizeLayout(w, h);
            break;
        case moveSync:
            updateLocation();
            break;
        case moved:
            // Widgets anchored to this one follow first. A free widget then re-checks its minimum
            // and asks its parent to resize, both queued for later updates.
            updateListenersForPosition();
            if(isFree()) {
                delayNotifyEvent(NotifyEvent.minSync);
                if(parent != null) {
                    parent.delayNotifyEvent(NotifyEvent.resizeSync);
                }
            }
            break;
        case resizeSync:
            // A free widget takes its preferred size directly. A widget under a layout leaves its
            // screen size to the parent. In both cases the minimum is re-checked afterwards.
            if((me = this).isFree()) {
                me.setSizeOnScreen(me.getPreferredWidth(),
                                   me.getPreferredHeight());
            }
            delayNotifyEvent(NotifyEvent.minSync);
            break;
        case resized:
            // A BotLeft anchor keeps the current location. Other anchors use this widget's own
            // size in updateLocation, so a resize recomputes the location.
            if(locationAnchor != Anchor.BotLeft) {
                updateLocation();
            }
            updateListenersForPosition();
            delayNotifyEvent(NotifyEvent.minSync);
            if(parent != null) {
                parent.delayNotifyEvent(NotifyEvent.resizeSync);
            }
            break;
        case enabledHeritedSync:
            final boolean enabled;
            // Effective enabled is the widget's own flag AND the parent's effective flag. The
            // flush event is sent only on an actual change.
            if((me = this).parent != null) {
                enabled = me.enabled && me.parent.isEnabledHerited();
            } else {
                enabled = me.enabled;
            }
            if(me.enabledHerited != enabled) {
                me.enabledHerited = enabled;
                // The flush is runNow, so it runs immediately even when no UI is current.
                me.dispatchNotifyEvent(NotifyEvent.enabledHeritedFlush);
            }
            break;
        case enabledHeritedFlush:
            // Losing the effective enabled or visible state clears hover, press and click state,
            // so nothing stays pressed when the widget comes back.
            if(!isRenderingAndEnabled()) {
                notifyEvent(ui, NotifyEvent.discardState);
            }
            break;
        case visibleHeritedSync:
            final boolean visible;
            if((me = this).parent != null) {
                visible = me.visible && me.parent.isVisibleHerited();
            } else {
                visible = me.visible;
            }
            if(me.visibleHerited != visible) {
                me.visibleHerited = visible;
                me.dispatchNotifyEvent(NotifyEvent.visibleHeritedFlush);
            }
            break;
        case visibleHeritedFlush:
            if(!isRenderingAndEnabled()) {
                notifyEvent(ui, NotifyEvent.discardState);
            }
            // A visibility change alters the parent's content, so the parent's resize is queued.
            if(parent != null) {
                parent.delayNotifyEvent(NotifyEvent.resizeSync);
            }
            break;
        case focusSync:
            final boolean focused;
            // Compares the cached flag with the UI's focus. On a change the flag is updated even
            // when no event is fired below.
            if(this.focused != (focused = ui.hasFocus(this))) {
                this.focused = focused;
                Widget widget; FocusEvent focusEvent;
                // Focus events fire only for enabled widgets. Gaining focus also requires
                // visibility, while losing focus is reported for hidden widgets too.
                if((widget = this).isEnabledHerited() && (!focused || widget.isVisibleHerited())) {
                    // 1004: focus gained, 1005: focus lost
                    focusEvent = new FocusEvent(widget, focused ? 1004 : 1005);
                    widget.onFocusChanged(ui, focusEvent);
                    if(widget.focusListeners != null) {
                        for(int i = 0; i < widget.focusListeners.size(); i += 1) {
                            FocusListener listener = widget.focusListeners.get(i);
                            try {
                                if(focused) { listener.focusGained(focusEvent); }
                                else { listener.focusLost(focusEvent); }
                            } catch (Throwable t) { Log.printStack(t); }
                        }
                    }
                }
            }
            break;
        case requestFocus:
            ui.setFocus(this);
            break;
        // Runs onDiscardState, then drops into default, which does nothing. ensureVisible has no
        // case in this switch, so it has no effect here.
        case discardState:
            onDiscardState();
        default: break;
        }
    }

    /**
     * Clears hover, press and click tracking, so the next press starts a fresh click sequence.
     */
    protected void onDiscardState() {
        mouseOver = mouseDownOutside = mouseDown = false;
        lastClick = null; down = false;
    }
    
    /**
     * Runs the event at once when UI.getIfCurrent() returns a UI or the event is runNow, in which
     * case ui may be null. Otherwise the event is queued. Because the four inheritance events are
     * runNow, visibility and enabled changes take effect immediately.
     */
    public final void dispatchNotifyEvent(NotifyEvent event) {
        final UI ui;
        if((ui = UI.getIfCurrent()) != null ||
            event.isRunNow()) {
            notifyEvent(ui, event);
        } else { delayNotifyEvent(event); }
    }
    
    /**
     * Creation of the queue is guarded by the widget's monitor, and edits by the list's monitor.
     * Removing before adding keeps one entry per kind and moves a repeated request to the end:
     * queueing minSync, resizeSync, minSync leaves [resizeSync, minSync].
     */
    protected final void delayNotifyEvent(NotifyEvent event) {
        Widget me;
        synchronized (me = this) {
            if(me.notifyEvents == null) {
                me.notifyEvents = new Array<>();
            }
        }
        final List<NotifyEvent> events = me.notifyEvents;
        synchronized (events) {
            events.remove(event);
            events.add(event);
        }
    }

    /**
     * Creates the list on first use. fireAnimator then steps the animators in insertion order.
     */
    public final synchronized void addAnimator(WidgetAnimator<?> animator) {
        if(this.animators == null) { this.animators = new Array<>(1, 1); }
        this.animators.add(animator);
    }

    public final boolean removeAnimator(WidgetAnimator<?> animator) {
        return this.animators == null ? false : this.animators.remove(animator);
    }

    /**
     * Skipped when delta is zero and while the widget is hidden, disabled or culled. An exception
     * from one animator is logged, and the rest still run. The cast relies on each animator
     * accepting this widget.
     */
    @SuppressWarnings("unchecked")
    protected final void fireAnimator(long delta) {
        if(!isRenderingAndEnabled() ||
                delta == 0 || this.animators == null) {
            return;
        }
        for(int i = 0; i < this.animators.size(); i += 1) {
            try {
                ((WidgetAnimator<Widget>) this.animators.
                        get(i)).update(this, delta);
            } catch (Throwable t) { Log.printStack(t); }
        }
    }

    /**
     * The list is created on first add. Removing from a list that was never created returns false.
     */
    protected synchronized boolean addActionListener(ActionListener listener) {
        if(actionListeners == null) { actionListeners = new Array<>(1, 1); }
        return actionListeners.add(listener);
    }

    protected boolean removeActionListener(ActionListener listener) {
        return actionListeners == null ? false : actionListeners.remove(listener);
    }

    protected void removeAllActionListener() {
        if(actionListeners == null) { return; }
        actionListeners.clear();
    }

    /**
     * Public entry that lets UI code fire an action on this widget under the same rules as
     * fireAction.
     */
    public final boolean uiFireAction(UI ui, InputEvent triggerEvent, String command) {
        return fireAction(ui, triggerEvent, command);
    }
    
    /**
     * Returns false while the widget is not enabledHerited. The event copies its time and
     * modifiers from triggerEvent, so that argument must be non-null. The result comes only from
     * onActionPerformed: listeners are called afterwards but cannot mark the action as processed.
     */
    protected final boolean fireAction(UI UI, InputEvent triggerEvent, String command) {
        if(!isEnabledHerited()) { return false; }
        boolean processed;
        // 1001: action performed
        final ActionEvent event = new ActionEvent(this, 1001,
                triggerEvent.getWhen(), command, triggerEvent.getModifiersEx());
        processed = onActionPerformed(UI, event);
        if(actionListeners == null) { return processed; }
        for(int i = 0; i < actionListeners.size(); i += 1) {
            ActionListener listener = actionListeners.get(i);
            try {
                listener.actionPerformed(event);
            } catch (Throwable t) { Log.printStack(t); }
        }
        return processed;
    }

    protected boolean onActionPerformed(UI UI, ActionEvent event) { return false; }

    protected synchronized boolean addChangeListener(ChangeListener listener) {
        if(changeListeners == null) { changeListeners = new Array<>(1, 1); }
        return changeListeners.add(listener);
    }

    protected boolean removeChangeListener(ChangeListener listener) {
        return changeListeners == null ? false : changeListeners.remove(listener);
    }
    
    /**
     * Calls onStateChanged first, then each listener. Unlike fireAction, there is no enabled
     * check.
     */
    protected final void fireChange() {
        final ChangeEvent changeEvent = new ChangeEvent(this);
        onStateChanged(changeEvent);
        if(changeListeners == null) { return; }
        for(int i = 0; i < changeListeners.size(); i += 1) {
            ChangeListener listener = changeListeners.get(i);
            try {
                listener.stateChanged(changeEvent);
            } catch (Throwable t) { Log.printStack(t); }
        }
    }

    protected void onStateChanged(ChangeEvent changeEvent) { }

    public synchronized void addFocusListener(FocusListener listener) {
        if(this.focusListeners == null) {
            this.focusListeners = new Array<>(1, 1);
        }
        this.focusListeners.add(listener);
    }

    public boolean removeFocusListener(FocusListener listener) {
        return this.focusListeners == null ? false : this.focusListeners.remove(listener);
    }

    protected void onFocusChanged(UI UI, FocusEvent event) { }
    
    protected boolean onKeyPressed(UI UI, KeyEvent event) { return false; }
    
    protected boolean onKeyReleased(UI UI, KeyEvent event) { return false; }

    protected boolean onKeyTyped(UI UI, KeyEvent event) { return false; }
    
    protected boolean onMouseClicked(UI UI, MouseEvent event) { return false; }
    
    protected void onMouseEntered(UI UI, MouseEvent event) { }
    
    protected void onMouseExited(UI UI, MouseEvent event) { }
    
    protected boolean onMousePressed(UI UI, MouseEvent event) { return false; }
    
    protected boolean onMouseReleased(UI UI, MouseEvent event) { return false; }

    protected boolean onMouseDownDragUp(UI UI, MouseEvent event) { return false; }
    
    protected boolean onMouseMoved(UI UI, MouseEvent event) { return false; }
    
    protected boolean onMouseDragged(UI UI, MouseEvent event) { return false; }
    
    protected boolean onMouseWheelMoved(UI UI, MouseWheelEvent event) { return false; }

    /**
     * The coordinates are not used here. The result depends only on blockEvents and on whether a
     * background sprite or a non-transparent fill color is drawn.
     */
    protected boolean resolveBlockEvents(int x, int y) {
        return isBlockEvents() && isBackgroundOpaque();
    }

    protected boolean isBackgroundOpaque() {
        return getCurrentBackground() != null || backgroundColor.a > 0;
    }

    protected boolean hasMenuPopupVisible() {
        return this.menuPopup != null && this.menuPopup.isVisible();
    }

    public synchronized void addKeyListener(KeyListener listener) {
        if(keyListeners == null) { keyListeners = new Array<>(1, 1); }
        keyListeners.add(listener);
    }

    public final boolean removeKeyListener(KeyListener listener) {
        return keyListeners == null ? false : keyListeners.remove(listener);
    }

    public final synchronized void addMouseListener(MouseListener listener) {
        if(mouseListeners == null) {
            mouseListeners = new Array<>(1, 1);
        }
        mouseListeners.add(listener);
    }

    public final boolean removeMouseListener(MouseListener listener) {
        return mouseListeners == null ? false : mouseListeners.remove(listener);
    }

    public final synchronized void addMouseMotionListener(MouseMotionListener listener) {
        if(mouseMotionListeners == null) {
            mouseMotionListeners = new Array<>(1, 1);
        }
        mouseMotionListeners.add(listener);
    }

    public final boolean removeMouseMotionListener(MouseMotionListener listener) {
        return mouseMotionListeners == null ? false : mouseMotionListeners.remove(listener);
    }

    public final synchronized void addMouseWheelListener(MouseWheelListener listener) {
        if(mouseWheelListeners == null) { mouseWheelListeners = new Array<>(1, 1); }
        mouseWheelListeners.add(listener);
    }

    public final boolean removeMouseWheelListener(MouseWheelListener listener) {
        return mouseWheelListeners == null ? false : mouseWheelListeners.remove(listener);
    }
    
    /**
     * Hook first, then listeners, with results ORed so any of them can claim the key. Only ids 401
     * and 402 are routed, to the pressed and released handlers; any other id reaches neither hooks
     * nor listeners, and the method returns false.
     */
    protected boolean fireKeyEvent(UI UI, KeyEvent event) {
        if(!isRenderingAndEnabled()) { return false; }
        boolean processed = false;
        switch (event.getID()) {
        case 401:
            processed = onKeyPressed(UI, event);
            break;
        case 402:
            processed = onKeyReleased(UI, event);
            break;
        default: break;
        }
        if(keyListeners == null) { return processed; }
        for(int i = 0; i < keyListeners.size(); i += 1) {
            KeyListener listener = keyListeners.get(i);
            try {
                switch (event.getID()) {
                case 401:
                    processed |= listener.keyPressed(event);
                    break;
                case 402:
                    processed |= listener.keyReleased(event);
                    break;
                default: break;
                }
            } catch (Throwable t) { Log.printStack(t); }
        }
        return processed;
    }
    
    /**
     * Ids 500, 501 and 502 go to the clicked, pressed and released handlers, which can mark the
     * event processed. Ids 504 and 505 go to entered and exited, whose results are not counted.
     * Listeners run even when the hook has already processed the event.
     */
    protected boolean fireMouseEvent(UI UI, MouseEvent event) {
        if(!isRenderingAndEnabled()) { return false; }
        boolean processed = false;
        switch (event.getID()) {
        case 500:
            processed |= onMouseClicked(UI, event); break;
        case 501:
            processed |= onMousePressed(UI, event); break;
        case 502:
            processed |= onMouseReleased(UI, event); break;
        case 504:
            onMouseEntered(UI, event); break;
        case 505:
            onMouseExited(UI, event); break;
        }
        if(mouseListeners == null) { return processed; }
        for(int i = 0; i < mouseListeners.size(); i += 1) {
            MouseListener listener = mouseListeners.get(i);
            try {
                switch (event.getID()) {
                case 500:
                    processed |= listener.mouseClicked(event); break;
                case 501:
                    processed |= listener.mousePressed(event); break;
                case 502:
                    processed |= listener.mouseReleased(event); break;
                case 504:
                    listener.mouseEntered(event); break;
                case 505:
                    listener.mouseExited(event); break;
                }
            } catch (Throwable t) { Log.printStack(t); }
        }
        return processed;
    }

    /**
     * Reaches the motion listeners only: id 503 goes to mouseMoved and 506 to mouseDragged. The
     * matching hooks are called by dispatchMouseMoved itself.
     */
    private boolean fireMouseMotionEvent(MouseEvent event) {
        if(!isRenderingAndEnabled()) { return false; }
        if(mouseMotionListeners == null) { return false; }
        boolean consumed = false;
        for (int i = 0; i < mouseMotionListeners.size(); i += 1) {
            MouseMotionListener listener = mouseMotionListeners.get(i);
            try {
                switch (event.getID()) {
                case 503:
                    consumed |= listener.mouseMoved(event); break;
                case 506:
                    consumed |= listener.mouseDragged(event); break;
                }
            } catch (Throwable t) { Log.printStack(t); }
        }
        return consumed;
    }

    /**
     * Reaches the wheel listeners only, for id 507. Their results are ORed into the return value.
     */
    private boolean fireMouseWheelEvent(MouseWheelEvent event) {
        if(!isRenderingAndEnabled()) { return false; }
        if(mouseWheelListeners == null) { return false; }
        boolean consumed = false;
        for (int i = 0; i < mouseWheelListeners.size(); i += 1) {
            MouseWheelListener listener = mouseWheelListeners.get(i);
            try {
                switch (event.getID()) {
                case 507:
                    consumed |= listener.mouseWheelMoved(event); break;
                }
            } catch (Throwable t) { Log.printStack(t); }
        }
        return consumed;
    }
    
    /**
     * With focusedOnly, only the widget holding key focus receives the event. Otherwise the widget
     * under the mouse receives it, tested by the hover flag or by the full viewport including
     * insets, unlike isOver.
     */
    public boolean dispatchKeyEvent(UI ui, KeyEvent event, boolean focusedOnly) {
        if(!isRenderingAndEnabled()) { return false; }
        else if(focusedOnly && hasKeyEventFocus()) {
            return fireKeyEvent(ui, event);
        } else if(focusedOnly) { return false; }
        Viewport viewport;
        if(this.mouseOver ||
           (viewport = getViewport()).isIn(ui.getMouseX(),
                                           ui.getMouseY())) {
            return fireKeyEvent(ui, event);
        }
        return false;
    }

    protected boolean hasKeyEventFocus() {
        return hasFocus();
    }

    /**
     * Only a hovered, rendering widget accepts presses. The click record is kept while the press
     * comes before its expiry, has the same modifiers and lies within the squared tolerance of the
     * first press, so clickCount keeps growing; otherwise a new record starts at 0. Button 1 also
     * requests focus.
     */
    public EventState dispatchMousePressed(UI ui, MouseEvent event) {
        if(!isRenderingAndEnabled() || !mouseOver) { return EventState.IGNORED; }
        this.mouseDown = true; final long when = event.getWhen();
        if(this.lastClick == null || when >= this.lastClick.expireTime ||
            this.lastClick.modifiers != event.getModifiersEx() ||
                squaredDistance(this.lastClick.x, this.lastClick.y, event) >
                    MouseEvent.CLICK_TOLERANCE) {
            this.lastClick = new ClickRecord(event.getModifiersEx(), event.getX(),
                    event.getY(), when + MouseEvent.DOUBLE_CLICK_DELAY);
        }
        if(event.getButton() == 1) { requestFocus(); }
        if(fireMouseEvent(ui, event)) { return EventState.PROCESSED; }
        return EventState.IGNORED;
    }

    /**
     * Handles only the release of a press this widget accepted. After a drag outside, the release
     * becomes an exit with no click. Otherwise the release is fired, and if it is near the press
     * point a click event (id 500) follows with the incremented count: one release gives count 1,
     * and a quick second press and release at the same spot gives 2.
     */
    public boolean dispatchMouseReleased(UI ui, MouseEvent event) {
        if(!isRenderingAndEnabled() || !this.mouseDown) { return false; }
        else if(this.mouseDownOutside) {
            this.mouseDown = false;
            handleMouseExit(ui, event);
            return false;
        }
        final boolean mouseDown, clickRegister;
        boolean processed = false;
        mouseDown = this.mouseDown;
        this.mouseDown = false;
        clickRegister = mouseDown && this.lastClick != null && squaredDistance(this.lastClick.x, this.lastClick.y, event) <=
                MouseEvent.CLICK_TOLERANCE; // click detect
        processed |= fireMouseEvent(ui, event);
        if(clickRegister) {
            final MouseEvent clickEvent = event.withID(500).
                    withClickCount(++this.lastClick.clickCount);
            boolean clicked;
            // An unclaimed click with button 3 opens the menu popup at the event point, if one is
            // set and not already showing.
            if(!(clicked = fireMouseEvent(ui, clickEvent)) && clickEvent.getButton() == 3) {
                clicked |= dispatchShowPopup(ui, clickEvent);
            }
            processed |= clicked;
            return processed;
        }
        // A release away from the press point ends the click sequence and is reported through
        // onMouseDownDragUp.
        this.lastClick = null;
        if(mouseDown) {
            processed |= onMouseDownDragUp(ui, event.withID(500));
        }
        return processed;
    }

    protected boolean dispatchShowPopup(UI ui, MouseEvent event) {
        MenuPopup popup;
        if((popup = this.menuPopup) != null && !hasMenuPopupVisible()) {
            return popup.showPopup(ui, event.getPoint());
        }
        return false;
    }
    
    /**
     * Returns PROCESSED when this widget consumed the move. Otherwise it returns the incoming
     * state, so the caller can pass the result on to other widgets. A blocked state counts as the
     * pointer not being over this widget.
     */
    public EventState dispatchMouseMoved(UI ui, MouseEvent event, EventState eventState) {
        if(!isRenderingAndEnabled()) { return eventState; }
        boolean isOver = isOver(event.getX(), event.getY()) && !eventState.isBlocked();
        // While the button is held, moves are drags: the outside flag tracks the pointer, and the
        // drag hooks run only if nothing has processed the event yet. The non-short-circuit |
        // calls both the hook and the listeners.
        if(this.mouseDown) {
            this.mouseDownOutside = !isOver;
            if(eventState == EventState.IGNORED &&
              (onMouseDragged(ui, event) | fireMouseMotionEvent(
                      event.withID(506)))) {
                return EventState.PROCESSED;
            }
        } else if(!(!isOver && (!this.mouseOverOnDrag ||
                 !isOver(event.getX(), event.getY())))) { // inverse demorgan
            // Hover starts only while no button is held, unless mouseOverOnDrag allows entering
            // during a drag.
            if(this.mouseOverOnDrag ||
               event.getButton() == 0) {
                // mouse over handle
                if(!this.mouseOver) {
                    setMouseOver(true);
                    fireMouseEvent(ui, event.
                            withID(504));
                }
                // When hover came only through mouseOverOnDrag on a blocked event, isOver is
                // false, so hover is set but the move hooks do not run.
                if(isOver && eventState == EventState.IGNORED) {
                    if(onMouseMoved(ui, event) | fireMouseMotionEvent(event)) {
                        return EventState.PROCESSED;
                    }
                }
            }
        } else { handleMouseExit(ui, event); }
        return eventState;
    }

    protected void dispatchMouseExited(UI ui, MouseEvent event) {
        if(!isRenderingAndEnabled()) { return; }
        handleMouseExit(ui, event);
    }

    /**
     * Also clears mouseDown, so leaving the widget cancels a pending click.
     */
    private void handleMouseExit(UI UI, MouseEvent event) {
        if(mouseOver) {
            this.mouseDown = false;
            setMouseOver(false);
            fireMouseEvent(UI, event.
                    withID(505));
        }
    }

    /**
     * Every hover change also clears mouseDownOutside.
     */
    private final void setMouseOver(boolean value) {
        if(this.mouseOver != value) {
            this.mouseOver = value;
            this.mouseDownOutside = false;
        }
    }

    /**
     * Only the hovered widget receives wheel events. The non-short-circuit | runs the listeners
     * even when the hook has already consumed the event.
     */
    public EventState dispatchMouseWheelMoved(UI ui, MouseWheelEvent event) {
        if(!isRenderingAndEnabled() || !mouseOver) { return EventState.IGNORED; }
        if(onMouseWheelMoved(ui, event) | fireMouseWheelEvent(event)) {
            return EventState.PROCESSED;
        }
        return EventState.IGNORED;
    }
    
    /**
     * Hit test on the viewport minus the insets, with inclusive lower and exclusive upper bounds.
     * A viewport of (0, 0, 100, 50) with 2-pixel insets accepts x 2 to 97 and y 2 to 47. Scale-9
     * borders are not subtracted.
     */
    public boolean isOver(int x, int y) {
        final int wx = this.viewport.x + insetsLeft;
        final int wy = this.viewport.y + insetsBottom;
        final int w = getWidthOnScreen() - getInsetsWidth();
        final int h = getHeightOnScreen() - getInsetsHeight();
        if(x >= wx && x < (wx + w) &&
           y >= wy && y < (wy + h)) {
            return true;
        } else { return false; }
    }
    
    public final boolean isMouseOverOrDown() {
        return this.mouseOver || this.mouseDown;
    }

    protected final boolean isDownOrMouseDown() {
        return this.mouseDown || this.down;
    }
    
    protected final void setDown(boolean down) {
        this.down = down;
    }
    
    /**
     * Follows the focusOwner chain to its last widget and returns that widget's cached focus flag.
     */
    public final boolean hasFocus() {
        Widget widget = this; while (widget.focusOwner != null) {
            widget = widget.focusOwner;
        } return widget.focused;
    }
    
    public final void requestFocus() {
        dispatchNotifyEvent(NotifyEvent.requestFocus);
    }
    
    public final void refreshFocus() {
        dispatchNotifyEvent(NotifyEvent.focusSync);
    }
    
    /**
     * Looks for the next or previous focusable widget inside this one first (none in this class),
     * then asks the parent to continue past this widget.
     */
    public final Widget focusTraversal(boolean next) {
        if(isRenderingAndEnabled()) {
            Widget traversal = focusableTraversalDown(next);
            if(traversal != null) {
                return traversal;
            }
        }
        return focusableTraversalUp(next);
    }
    
    protected final Widget focusableTraversalUp(boolean next) {
        if(!isRenderingAndEnabled() || parent == null) { return null; }
        return parent.focusableTraversal(this, next);
    }
    
    protected Widget focusableTraversalDown(boolean next) {
        return null;
    }
    
    /**
     * Returns the last widget of the focusOwner chain if it is focusable. Returns null for a
     * widget that is hidden, disabled or culled.
     */
    public final Widget getFocusable() {
        if(!isRenderingAndEnabled()) { return null; }
        Widget widget = this; while (widget.getFocusOwner() != null) {
            widget = widget.getFocusOwner();
        }
        if(widget.isFocusable()) { return widget; }
        return null;
    }

    /**
     * Resetting styleChangeId makes the next update look the style up again. Equal names,
     * including two nulls, change nothing.
     */
    public final void setStyle(String style) {
        if(!Objects.equals(this.style, style)) {
            this.style = style; this.styleChangeId = 0;
        }
    }
    
    @SuppressWarnings("unchecked")
    public final <W extends Widget> W getPopup() {
        return (W) this.popup;
    }

    public void setPopup(Widget widget) {
        this.popup = widget;
    }

    @SuppressWarnings("unchecked")
    public final <W extends Widget> W getTooltip() {
        return (W) this.tooltip;
    }
    
    public void setTooltip(Widget widget) {
        this.tooltip = widget;
    }
    
    public final <W extends MenuPopup> W getMenuPopup() {
        return (W) this.menuPopup;
    }
    
    public void setMenuPopup(MenuPopup popup) {
        this.menuPopup = popup;
    }
    
    /**
     * On a real change, the inherited flags are recomputed at once against the new parent
     * (runNow). Location and size sync follow through dispatchNotifyEvent and are queued when no
     * UI is current.
     */
    protected final void setParent(Panel parent) {
        if(this.parent != parent) {
            this.parent = parent;
            onParentChanged();
            dispatchNotifyEvent(NotifyEvent.enabledHeritedSync);
            dispatchNotifyEvent(NotifyEvent.visibleHeritedSync);
            dispatchNotifyEvent(NotifyEvent.moveSync);
            dispatchNotifyEvent(NotifyEvent.resizeSync);
        }
    }
    
    protected void onParentChanged() { }

    /**
     * Fills each field of obj that carries BindToName with the widget of that name, searched from
     * this widget. Names with no match and failed assignments are logged and skipped.
     */
    public void bindTo(Object obj) {
        for(Field field : Reflection.getAllFields(obj.getClass())) {
            BindToName anno;
            if((anno = field.getAnnotation(BindToName.class)) != null) {
                Widget widget; String name = anno.value();
                if((widget = find(name)) == null) {
                    Log.println("Could not find the widget by name: " + name);
                    continue;
                }
                try {
                    Reflection.setFieldValue(obj, field, widget);
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    Log.printStack(e);
                }
            }
        }
    }

    /**
     * When the visitor asks for a deep traversal, the popup, tooltip and menu popup are visited in
     * that order until one returns END. END is returned if any of them ended, otherwise the
     * widget's own status.
     */
    public WidgetTraversal.Status traverse(WidgetTraversal traversal) {
        WidgetTraversal.Status status;
        if((status = traversal.traverse(this)) == WidgetTraversal.Status.DEEP_TRAVERSAL) {
            WidgetTraversal.Status childStatus = status;
            final Widget popup, tooltip, menuPopup;
            if(childStatus != WidgetTraversal.Status.END &&
                    (popup = this.popup) != null) {
                childStatus = popup.traverse(traversal);
            }
            if(childStatus != WidgetTraversal.Status.END &&
                    (tooltip = this.tooltip) != null) {
                childStatus = tooltip.traverse(traversal);
            }
            if(childStatus != WidgetTraversal.Status.END &&
                    (menuPopup = this.menuPopup) != null) {
                childStatus = menuPopup.traverse(traversal);
            }
            if(childStatus == WidgetTraversal.Status.END) { return WidgetTraversal.Status.END; }
        }
        return status;
    }

    /**
     * Depth-first search: this widget, then its popup, tooltip and menu popup subtrees. The first
     * match is returned.
     */
    @SuppressWarnings("unchecked")
    public <W extends Widget> W find(Predicate<Widget> pred) {
        if(pred.test(this)) { return (W) this; }
        Widget widget = null, popup, tooltip, menuPopup;
        if((popup = this.popup) != null) {
            widget = popup.find(pred);
        }
        if(widget == null && (tooltip = this.tooltip) != null) {
            widget = tooltip.find(pred);
        }
        if(widget == null && (menuPopup = this.menuPopup) != null) {
            widget = menuPopup.find(pred);
        }
        return (W) widget;
    }

    public final <W extends Widget> W find(final String name) {
        // Compares with name.equals, so the argument must be non-null. Widgets without a name
        // simply do not match.
        return find((Widget widget) -> name.equals(widget.name));
    }

    public final boolean contains(final Widget target) {
        return find((Widget widget) -> widget == target) != null;
    }

    /**
     * Follows parent links up to the widget that has none.
     */
    public final Widget getRoot() {
        Widget widget = this; while(widget.parent != null) {
                widget = widget.parent;
        }
        return widget;
    }
    
    /**
     * Sets both axes to the same value and sends resizeSync only when either axis actually
     * changed.
     */
    public final void setAutoPack(boolean value) {
        if(this.autoPackWidth != value ||
                this.autoPackHeight != value) {
            this.autoPackHeight =
                    this.autoPackWidth = value;
            dispatchNotifyEvent(NotifyEvent.resizeSync);
        }
    }
    
    public final void setAutoPackWidth(boolean value) {
        if(this.autoPackWidth != value) {
            this.autoPackWidth = value;
            dispatchNotifyEvent(NotifyEvent.resizeSync);
        }
    }
    
    public final void setAutoPackHeight(boolean value) {
        if(this.autoPackHeight != value) {
            this.autoPackHeight = value;
            dispatchNotifyEvent(NotifyEvent.resizeSync);
        }
    }
    
    /**
     * A change re-derives the effective flag at once through the runNow enabledHeritedSync. The
     * visibility setter below works the same way.
     */
    public final void setEnabled(boolean value) {
        if(this.enabled != value) {
            this.enabled = value;
            dispatchNotifyEvent(NotifyEvent.
                enabledHeritedSync);
        }
    }
    
    public void setVisible(boolean value) {
        if(this.visible != value) {
            this.visible = value;
            dispatchNotifyEvent(NotifyEvent.
                visibleHeritedSync);
        }
    }
    
    public final boolean isFocusable() {
        return this.focusable;
    }
    
    public final void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    /**
     * Gate used by input dispatch, animators, popups and focus traversal.
     */
    public final boolean isRenderingAndEnabled() {
        return this.visibleHerited &&
               this.enabledHerited && !this.culled;
    }
    
    public final void getLocation(Point out) {
        out.set(this.locationX, this.locationY);
    }

    public final void setLocation(Point location) {
        setLocation(location.x, location.y);
    }
    
    /**
     * Changes only the requested location. The screen position follows through onMove, which by
     * default dispatches moveSync.
     */
    public final void setLocation(int x, int y) {
        final boolean hasMove; if((hasMove = this.locationX != x || this.locationY != y)) {
            final int deltaX = x - this.locationX;
            final int deltaY = y - this.locationY;
            this.locationX = x; this.locationY = y;
            onMove(deltaX, deltaY);
        }
    }

    protected void onMove(int deltaX, int deltaY) {
        dispatchNotifyEvent(NotifyEvent.moveSync);
    }

    /**
     * Shifts the screen viewport by the delta directly instead of re-resolving anchors and
     * references. It updates the inner bounds and the listeners but sends no moved event.
     */
    protected void doMoveOpti(int deltaX, int deltaY) {
        this.viewport.setLocation(this.viewport.x + deltaX,
            this.viewport.y + deltaY);
        updateViewportBounds(false);
        updateListenersForPosition();
    }

    public final void setLocationAnchor(Anchor value) {
        if(this.locationAnchor != value) {
            this.locationAnchor = value; dispatchNotifyEvent(NotifyEvent.moveSync);
        }
    }
    
    public final void setLocationRef(String widgetName) {
        if(!Objects.equals(this.locationRef, widgetName)) {
            this.locationRef = widgetName; dispatchNotifyEvent(NotifyEvent.moveSync);
        }
    }
    
    public final void setLocationRef2(Widget widget) {
        if(this.locationRef2 != widget) {
            this.locationRef2 = widget; dispatchNotifyEvent(NotifyEvent.moveSync);
        }
    }
    
    public final void setLocationRefAnchor(Anchor value) {
        if(this.locationRefAnchor != value) {
            this.locationRefAnchor = value; dispatchNotifyEvent(NotifyEvent.moveSync);
        }
    }
    
    public final Point getLocationOnScreen(Point out) {
        out.set(getLocationXOnScreen(), getLocationYOnScreen());
        return out;
    }

    /**
     * On a change, the inner bounds are recomputed and a moved event is dispatched, so anchored
     * listeners and free sizing follow.
     */
    private final void applyScreenLocation(int x, int y) {
        if(this.viewport.x != x || this.viewport.y != y) {
            this.viewport.setLocation(x, y);
            updateViewportBounds(false);
            dispatchNotifyEvent(NotifyEvent.moved);
        }
    }

    public final int getLocationXOnScreen() {
        return this.viewport.x;
    }
    
    public final int getLocationYOnScreen() {
        return this.viewport.y;
    }
    
    /**
     * Fixes the widget at exactly this size by making it the maximum, the requested size and the
     * screen size at once. resizeSync follows any change, and resized follows only when the screen
     * size itself changed.
     */
    public final void forceSize(int preferredWidth, int preferredHeight) {
        boolean syncRequired = false, notifyResized = false;
        if(this.maxWidth != preferredWidth ||
            this.maxHeight != preferredHeight) {
            this.maxWidth   = preferredWidth;
            this.maxHeight  = preferredHeight;
            syncRequired = true;
        }
        if(this.width != preferredWidth ||
            this.height != preferredHeight) {
            this.width   = preferredWidth;
            this.height  = preferredHeight;
            syncRequired = true;
        }
        if(this.viewport.width  != preferredWidth ||
           this.viewport.height != preferredHeight) {
            this.viewport.setSize(preferredWidth,
                    preferredHeight);
            updateViewportBounds(false);
            syncRequired = true;
            notifyResized = true;
        }
        if(syncRequired) {
            dispatchNotifyEvent(NotifyEvent.resizeSync);
        }
        if(notifyResized) {
            dispatchNotifyEvent(NotifyEvent.resized);
        } 
    }

    public final void setSize(Size size) {
        setSize(size.width, size.height);
    }

    /**
     * Negative arguments keep the current value, so setSize(-1, 30) changes only the height. A
     * visible widget also queues its layout parent's resize, while a hidden one only re-syncs
     * itself.
     */
    public final void setSize(int width, int height) {
        if(width < 0)  { width = this.width;  }
        if(height < 0) { height = this.height; }
        if(this.width != width ||
            this.height != height) {
            this.width = width;
            this.height = height;
            if(isVisibleHerited()) {
                invalidateSize();
            } else {
                dispatchNotifyEvent(NotifyEvent.resizeSync);
            }
        }
    }

    public final void setMinSize(Size preferredSize) {
        setMinSize(preferredSize.width, preferredSize.height);
    }
    
    /**
     * Negative arguments keep the current value. A change invalidates this widget's size and its
     * layout parent's size.
     */
    public final void setMinSize(int minWidth, int minHeight) {
        if(minWidth < 0)  { minWidth = this.minWidth;  }
        if(minHeight < 0) { minHeight = this.minHeight; }
        if(this.minWidth != minWidth ||
            this.minHeight != minHeight) {
            this.minWidth = minWidth;
            this.minHeight = minHeight;
            invalidateSize();
        }
    }
    
    protected final int getMinWidthLayout() {
        return this.minWidthLayout;
    }
    
    protected final int getMinHeightLayout() {
        return this.minHeightLayout;
    }
    
    /**
     * Called by minSync with computed values. Negative arguments keep the current value.
     */
    protected final void setMinSizeLayout(int minWidth, int minHeight) {
        if(minWidth < 0)  { minWidth = this.minWidthLayout;  }
        if(minHeight < 0) { minHeight = this.minHeightLayout; }
        if(this.minWidthLayout != minWidth ||
            this.minHeightLayout != minHeight) {
            this.minWidthLayout = minWidth;
            this.minHeightLayout = minHeight;
            invalidateSize();
        }
    }
    
    /**
     * Re-syncs this widget's size, and queues a resize on the parent only when the parent arranges
     * children with a layout.
     */
    private final void invalidateSize() {
        dispatchNotifyEvent(NotifyEvent.
                resizeSync);
        if(parent != null && parent.getLayout() != null) {
            parent.delayNotifyEvent(NotifyEvent.
                    resizeSync);
        }
    }
    
    /**
     * Largest of the requested size, the user minimum and the layout minimum, capped by maxWidth
     * when that is positive. Width 50, min 80, layout min 60 and max 70 give 70; with max 0 the
     * result is 80.
     */
    public final int getPreferredWidth() {
        int w = MathFunc.max(MathFunc.
                max(getWidth(), getMinWidth()),
                   getMinWidthLayout());
        int maxWidth;
        if((maxWidth = getMaxWidth()) > 0 &&
                w > maxWidth) {
            w = maxWidth;
        }
        return w;
    }
    
    public final int getPreferredHeight() {
        int h = MathFunc.max(MathFunc.
                max(getHeight(), getMinHeight()),
                   getMinHeightLayout());
        int maxHeight;
        if((maxHeight = getMaxHeight()) > 0 &&
                h > maxHeight) {
            h = maxHeight;
        }
        return h;
    }
    
    /**
     * Minimum size ignoring the requested size and the maximum.
     */
    public final int getMinWidthWidget() {
        return MathFunc.max(getMinWidth(), getMinWidthLayout());
    }
    
    public final int getMinHeightWidget() {
        return MathFunc.max(getMinHeight(), getMinHeightLayout());
    }
    
    public final void setMaxSize(Size preferredSize) {
        setMaxSize(preferredSize.width, preferredSize.height);
    }
    
    /**
     * Negative arguments keep the current value. A value of 0 removes the cap in getPreferredWidth
     * and getPreferredHeight.
     */
    public final void setMaxSize(int maxWidth, int maxHeight) {
        if(maxWidth < 0)  { maxWidth = this.maxWidth;  }
        if(maxHeight < 0) { maxHeight = this.maxHeight; }
        if(this.maxWidth != maxWidth ||
            this.maxHeight != maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            invalidateSize();
        }
    }
    
    /**
     * Sets the actual screen size, unlike setSize. Negative arguments keep the current value. A
     * change recomputes the inner bounds (sending moved only if the inner origin shifted) and then
     * dispatches resized.
     */
    public final void setSizeOnScreen(int preferredWidth, int preferredHeight) {
        final int width = this.viewport.width;
        final int height = this.viewport.height;
        if(preferredWidth < 0)  { preferredWidth = width;  }
        if(preferredHeight < 0) { preferredHeight = height; }
        if(width != preferredWidth ||
                height != preferredHeight) {
            this.viewport.setSize(preferredWidth,
                    preferredHeight);
            updateViewportBounds(true);
            dispatchNotifyEvent(NotifyEvent.resized);
        }
    }
    
    public final int getWidthOnScreen() {
        return this.viewport.width;
    }
    
    public final int getHeightOnScreen() {
        return this.viewport.height;
    }

    public final Insets getInsets(Insets insets) {
        insets.bottom = this.insetsBottom;
        insets.left   = this.insetsLeft;
        insets.right  = this.insetsRight;
        insets.top    = this.insetsTop;
        return insets;
    }
    
    public final int getInsetsWidth() {
        return this.insetsLeft + this.insetsRight;
    }
    
    public final int getInsetsHeight() {
        return this.insetsBottom + this.insetsTop;
    }

    public final void setInsets(Insets insets) {
        setInsets(insets.top, insets.left, insets.bottom, insets.right);
    }

    /**
     * Exact repeats return early. Otherwise the layout minimum, screen origin and screen size are
     * adjusted by the inset differences before the sync events are sent.
     */
    public final void setInsets(int top, int left, int bottom, int right) {
        if(this.insetsTop == top && this.insetsLeft == left &&
           this.insetsBottom == bottom && this.insetsRight == right) {
            /* does not need to change anything */
            return;
        }
        // Differences are old minus new: the width and height totals, and the left and bottom
        // insets alone. Going from 2 to 4 on every side gives -4, -4, -2 and -2, so the screen
        // origin moves by +2 on each axis and the screen size shrinks by 4.
        final int ofsTBLR = getInsetsWidth() - (left   + right);
        final int ofsBTLR = getInsetsHeight() - (bottom + top );
        final int ofsLTRBx = this.insetsLeft   - left;
        final int ofsBTLRx = this.insetsBottom - bottom;
        this.insetsTop    = top;
        this.insetsLeft   = left;
        this.insetsBottom = bottom;
        this.insetsRight  = right;

        // 1. update minSize
        int minWidth  = getMinWidthLayout();
        int minHeight = getMinHeightLayout();
        // A layout minimum of 0 stays 0. Otherwise it grows with the insets: with the example
        // above, 100 becomes 104.
        if(minWidth > 0) {
            minWidth  -= ofsTBLR;
        }
        if(minHeight > 0) {
            minHeight -= ofsBTLR;
        }
        setMinSizeLayout(minWidth,
                minHeight);
        // 2. update location
        applyScreenLocation(this.viewport.x - ofsLTRBx,
                            this.viewport.y - ofsBTLRx);
        // 3. update size
        setSizeOnScreen(this.viewport.width  + ofsTBLR,
                        this.viewport.height + ofsBTLR);
        
        // 4. dispatch notify event
        dispatchNotifyEvent(NotifyEvent.
                moveSync);
        dispatchNotifyEvent(NotifyEvent.
                resizeSync);
    }

    /**
     * Maps null to TRANSPARENT, which keeps the alpha checks in renderGL and isBackgroundOpaque
     * free of null checks.
     */
    public final void setBackgroundColor(Color4 value) {
        this.backgroundColor = value != null ?
                value : Color4.TRANSPARENT;
    }

    /**
     * The hover color replaces the base color only while hovered and only when one is set.
     */
    protected final Color4 getCurrentBackgroundColor() {
        Color4 color = this.backgroundColor;
        if(isMouseOver() &&
                this.backgroundOverColor != null) {
            color = this.backgroundOverColor;
        }
        return color;
    }
    
    /**
     * Sprite for the current state, in order of precedence: press (mouse or setDown), then focus,
     * then hover, then the base sprite. Each state falls through when its sprite is null.
     */
    protected final Sprite getCurrentBackground() {
        Sprite sprite = this.background;
        if(       isDownOrMouseDown() &&
                this.backgroundPress != null) {
            sprite = this.backgroundPress;
        } else if(hasFocus() &&
                this.backgroundFocus != null) {
            sprite = this.backgroundFocus;
        }   else if(isMouseOver() &&
                this.backgroundOver  != null) {
            sprite = this.backgroundOver;
        }
        return sprite;
    }
    
    /**
     * First non-null of base, focus, hover and press. This sprite drives borders, minimum size and
     * the texture check, so the state sprites should share its borders.
     */
    public final Sprite getRefBackground() {
        Sprite sprite;
        if((sprite = this.background) == null) {
            sprite = this.backgroundFocus;
        }
        if(sprite == null) {
            sprite = this.backgroundOver;
        }
        if(sprite == null) {
            sprite = this.backgroundPress;
        }
        return sprite;
    }

    /**
     * Squared distance, compared directly with CLICK_TOLERANCE with no square root. From (0, 0) to
     * (3, 4) it gives 25.
     */
    private static final int squaredDistance(int x, int y, MouseEvent event) {
        final int ucx = x - event.getX();
        final int ucy = y - event.getY();
        return ucx*ucx+ucy*ucy;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStyle() {
        return this.style;
    }

    public int getLocationX() {
        return this.locationX;
    }

    public int getLocationY() {
        return this.locationY;
    }

    public Anchor getLocationAnchor() {
        return this.locationAnchor;
    }

    public Anchor getLocationRefAnchor() {
        return this.locationRefAnchor;
    }

    public String getLocationRef() {
        return this.locationRef;
    }

    public Widget getLocationRef2() {
        return this.locationRef2;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getMinWidth() {
        return this.minWidth;
    }

    public int getMinHeight() {
        return this.minHeight;
    }

    public int getMaxWidth() {
        return this.maxWidth;
    }

    public int getMaxHeight() {
        return this.maxHeight;
    }

    public Viewport getViewport() {
        return this.viewport;
    }

    public Viewport getViewportInternal() {
        return this.viewportInternal;
    }

    public Constraint getConstraint() {
        return this.constraint;
    }

    public int getInsetsTop() {
        return this.insetsTop;
    }

    public int getInsetsBottom() {
        return this.insetsBottom;
    }

    public int getInsetsLeft() {
        return this.insetsLeft;
    }

    public int getInsetsRight() {
        return this.insetsRight;
    }

    public boolean isAutoPackWidth() {
        return this.autoPackWidth;
    }

    public boolean isAutoPackHeight() {
        return this.autoPackHeight;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isEnabledHerited() {
        return this.enabledHerited;
    }

    public boolean isVisibleHerited() {
        return this.visibleHerited;
    }

    public Widget getFocusOwner() {
        return this.focusOwner;
    }

    public void setFocusOwner(Widget focusOwner) {
        this.focusOwner = focusOwner;
    }

    public boolean isMouseOver() {
        return this.mouseOver;
    }

    public boolean isMouseDown() {
        return this.mouseDown;
    }

    public float getDisableFade() {
        return this.disableFade;
    }

    public void setDisableFade(float disableFade) {
        this.disableFade = disableFade;
    }

    public Sprite getBackground() {
        return this.background;
    }

    public void setBackground(Sprite background) {
        this.background = background;
    }

    public Sprite getBackgroundBorder() {
        return this.backgroundBorder;
    }

    public void setBackgroundBorder(Sprite backgroundBorder) {
        this.backgroundBorder = backgroundBorder;
    }
    
    public Sprite getBackgroundPress() {
        return this.backgroundPress;
    }
    
    public void setBackgroundPress(Sprite backgroundPress) {
        this.backgroundPress = backgroundPress;
    }

    public Sprite getBackgroundOver() {
        return this.backgroundOver;
    }

    public void setBackgroundOver(Sprite backgroundOver) {
        this.backgroundOver = backgroundOver;
    }

    public Sprite getBackgroundFocus() {
        return this.backgroundFocus;
    }

    public void setBackgroundFocus(Sprite backgroundFocus) {
        this.backgroundFocus = backgroundFocus;
    }

    public Color4 getBackgroundColor() {
        return this.backgroundColor;
    }

    public Color4 getBackgroundOverColor() {
        return this.backgroundOverColor;
    }

    public void setBackgroundOverColor(Color4 backgroundOverColor) {
        this.backgroundOverColor = backgroundOverColor;
    }

    public int getBorderSize() {
        return this.borderSize;
    }

    public void setBorderSize(int borderSize) {
        this.borderSize = borderSize;
    }

    public float getOpacity() {
        return this.opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public boolean isBlockEvents() {
        return this.blockEvents;
    }

    public void setBlockEvents(boolean blockEvents) {
        this.blockEvents = blockEvents;
    }

    public boolean isMouseOverOnDrag() {
        return this.mouseOverOnDrag;
    }

    public void setMouseOverOnDrag(boolean mouseOverOnDrag) {
        this.mouseOverOnDrag = mouseOverOnDrag;
    }

    public Panel getParent() {
        return this.parent;
    }

    /**
     * Press position, modifiers and expiry time, used to decide whether later presses and releases
     * continue the same click sequence.
     */
    final static class ClickRecord {
        final int modifiers;
        final int x, y;
        /**
         * Incremented on each release that counts as a click, so it serves as the click count of
         * the synthetic click event.
         */
        int clickCount; 
        final long expireTime;
        public ClickRecord(int modifiers, int x, int y, long expireTime) {
            this.modifiers = modifiers;
            this.x = x; this.y = y;
            this.clickCount = 0;
            this.expireTime = expireTime;
        }
    }

    /**
     * Kinds of deferred widget work, each handled by a case in notifyEvent.
     */
    public static enum NotifyEvent 
    {
        visibleHeritedSync(true),  visibleHeritedFlush(true),
        enabledHeritedSync(true),  enabledHeritedFlush(true),
        focusSync(false),        resizeSync(false),resized(false),
        moveSync(false),         moved(false),     minSync(false),
        ensureVisible(false),    requestFocus(false),
        discardState(false)
        ;

        /**
         * True for the four inheritance events, which dispatchNotifyEvent runs at once even when
         * no UI is current.
         */
        private final boolean runNow;

        private NotifyEvent(boolean runNow) {
            this.runNow = runNow;
        }

        public final boolean isRunNow() {
            return runNow;
        }
    }
}
