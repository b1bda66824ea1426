package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.ui.EventState;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.ILayout;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.layout.PopupLayout;
import com.ixledex.util.Array;

import java.util.function.Predicate;

/**
 * A widget holding other widgets. Without a layout the children are placed by their own location
 * from the inner viewport of the panel; with one, the layout places and sizes them. Children
 * added last are drawn last and receive the input first.
 */
public class Panel extends Widget {

	private final Array<Widget> widgets = new Array<>();
	private ILayout layout;
	/** Whether the panel also handles the mouse events its children handled. */
	private boolean catchChildEvents;
	/** Whether the panel is hovered only where no child blocks the pointer. */
	private boolean accurateMouseOver;
	/** Whether the panel lets moves and drags over it reach the widgets below. */
	boolean moveDragUncatchable;

	public Panel() {
	}

	/** Adds widget at the end (on top), taking it from its previous parent. */
	public boolean add(Widget widget) {
		if (widget == null || widget == this || widget.getParent() == this) {
			return false;
		}
		final Panel previous = widget.getParent();
		if (previous != null) {
			previous.remove(widget);
		}
		widgets.add(widget);
		widget.setParent(this);
		dispatchNotifyEvent(NotifyEvent.resizeSync);
		return true;
	}

	public boolean remove(Widget widget) {
		if (widget == null || !widgets.remove(widget)) {
			return false;
		}
		widget.setParent(null);
		dispatchNotifyEvent(NotifyEvent.resizeSync);
		return true;
	}

	/** Removes and returns the widget at index. */
	public Widget remove(int index) {
		final Widget widget = widgets.get(index);
		remove(widget);
		return widget;
	}

	public void removeAll() {
		while (!widgets.isEmpty()) {
			widgets.remove(widgets.size() - 1).setParent(null);
		}
		dispatchNotifyEvent(NotifyEvent.resizeSync);
	}

	public final int getNumWidgets() {
		return widgets.size();
	}

	public final Widget getWidget(int index) {
		return widgets.get(index);
	}

	public final ILayout getLayout() {
		return layout;
	}

	public void setLayout(ILayout layout) {
		if (this.layout != layout) {
			this.layout = layout;
			dispatchNotifyEvent(NotifyEvent.resizeSync);
		}
	}

	public final boolean isCatchChildEvents() {
		return catchChildEvents;
	}

	public final void setCatchChildEvents(boolean catchChildEvents) {
		this.catchChildEvents = catchChildEvents;
	}

	public final boolean isAccurateMouseOver() {
		return accurateMouseOver;
	}

	public final void setAccurateMouseOver(boolean accurateMouseOver) {
		this.accurateMouseOver = accurateMouseOver;
	}

	public final boolean isVisibleAndEnabledHerited() {
		return isVisibleHerited() && isEnabledHerited();
	}

	/** Places the panel at (x, y) with an anchor that keeps it inside viewport. */
	public final void setLocationAndAnchorInViewport(int x, int y, Anchor anchor, Insets offset, Viewport viewport) {
		PopupLayout.popAtPoint(this, x, y, anchor, offset, viewport);
	}

	// -----------------------------------
	// update & layout
	// -----------------------------------

	@Override
	public void update(UI ui, long delta) {
		if (!isVisibleHerited()) {
			return;
		}
		super.update(ui, delta);
		updateChilds(ui, delta);
	}

	protected void updateChilds(UI ui, long delta) {
		for (int i = 0; i < widgets.size(); i++) {
			widgets.get(i).update(ui, delta);
		}
	}

	@Override
	protected void notifyEvent(UI ui, NotifyEvent event) {
		switch (event) {
		case resizeSync:
			if (layout != null) {
				layout.resolve(this);
				delayNotifyEvent(NotifyEvent.minSync);
				return;
			}
			break;
		case resized:
			if (layout != null) {
				layout.resolve(this);
			}
			break;
		default:
			break;
		}
		super.notifyEvent(ui, event);
		switch (event) {
		case moved:
		case resized:
			// the children are placed from the inner viewport of the panel
			for (int i = 0; i < widgets.size(); i++) {
				widgets.get(i).dispatchNotifyEvent(NotifyEvent.moveSync);
			}
			break;
		case visibleHeritedFlush:
			for (int i = 0; i < widgets.size(); i++) {
				widgets.get(i).dispatchNotifyEvent(NotifyEvent.visibleHeritedSync);
			}
			break;
		case enabledHeritedFlush:
			for (int i = 0; i < widgets.size(); i++) {
				widgets.get(i).dispatchNotifyEvent(NotifyEvent.enabledHeritedSync);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * With a layout, the size the layout needs. Without, on the auto-packed axes, the box of the
	 * visible children from the inner origin of the panel.
	 */
	@Override
	protected void updateMinViewport(Viewport v) {
		if (layout != null) {
			layout.resolveMinViewport(this, v);
			return;
		}
		super.updateMinViewport(v);
		if (!isAutoPackWidth() && !isAutoPackHeight()) {
			return;
		}
		final Viewport inner = getViewportInternal();
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
		for (int i = 0; i < widgets.size(); i++) {
			final Widget w = widgets.get(i);
			if (!w.isVisible()) {
				continue;
			}
			final int x = w.getLocationXOnScreen() - inner.x, y = w.getLocationYOnScreen() - inner.y;
			x0 = Math.min(x0, x);
			y0 = Math.min(y0, y);
			x1 = Math.max(x1, x + w.getWidthOnScreen());
			y1 = Math.max(y1, y + w.getHeightOnScreen());
		}
		if (x0 > x1) {
			return;
		}
		final int x = isAutoPackWidth() ? x0 : 0, y = isAutoPackHeight() ? y0 : 0;
		final int w = isAutoPackWidth() ? Math.max(x1 - x0, v.width) : v.width;
		final int h = isAutoPackHeight() ? Math.max(y1 - y0, v.height) : v.height;
		v.set(x, y, w, h);
	}

	// -----------------------------------
	// render
	// -----------------------------------

	@Override
	protected void renderGL(UI ui) {
		super.renderGL(ui);
		for (int i = 0; i < widgets.size(); i++) {
			widgets.get(i).render(ui);
		}
	}

	// -----------------------------------
	// input
	// -----------------------------------

	/** Whether the visible child blocks the pointer at (x, y). */
	private static boolean blocks(Widget child, int x, int y) {
		return child.isRenderingAndEnabled() && child.isOver(x, y) && child.resolveBlockEvents(x, y);
	}

	@Override
	public EventState dispatchMousePressed(UI ui, MouseEvent event) {
		if (!isRenderingAndEnabled()) {
			return EventState.IGNORED;
		}
		EventState state = EventState.IGNORED;
		for (int i = widgets.size() - 1; i >= 0 && state == EventState.IGNORED; i--) {
			final Widget child = widgets.get(i);
			state = child.dispatchMousePressed(ui, event);
			if (state == EventState.IGNORED && blocks(child, event.getX(), event.getY())) {
				state = EventState.BLOCKED;
			}
		}
		if (state == EventState.IGNORED || catchChildEvents) {
			state = state.or(super.dispatchMousePressed(ui, event));
		}
		return state;
	}

	@Override
	public boolean dispatchMouseReleased(UI ui, MouseEvent event) {
		if (!isRenderingAndEnabled()) {
			return false;
		}
		boolean processed = false;
		// the release goes to every widget, so the one that was pressed ends its press
		for (int i = widgets.size() - 1; i >= 0; i--) {
			processed |= widgets.get(i).dispatchMouseReleased(ui, event);
		}
		if (!processed || catchChildEvents) {
			processed |= super.dispatchMouseReleased(ui, event);
		} else {
			super.dispatchMouseReleased(ui, event);
		}
		return processed;
	}

	@Override
	public EventState dispatchMouseMoved(UI ui, MouseEvent event, EventState eventState) {
		if (!isRenderingAndEnabled()) {
			return eventState;
		}
		final int x = event.getX(), y = event.getY();
		EventState state = eventState;
		for (int i = widgets.size() - 1; i >= 0; i--) {
			final Widget child = widgets.get(i);
			state = child.dispatchMouseMoved(ui, event, state);
			if (blocks(child, x, y)) {
				state = state.or(EventState.BLOCKED);
			}
		}
		// the panel is hovered over its children too, unless its hover has to be accurate
		EventState own = accurateMouseOver ? state : eventState;
		if (catchChildEvents) {
			own = own.without(EventState.PROCESSED);
		}
		own = super.dispatchMouseMoved(ui, event, own);
		state = state.or(own.without(EventState.BLOCKED));
		if (!moveDragUncatchable && !eventState.isBlocked() && isOver(x, y) && resolveBlockEvents(x, y)) {
			state = state.or(EventState.BLOCKED);
		}
		return state;
	}

	@Override
	protected void dispatchMouseExited(UI ui, MouseEvent event) {
		for (int i = widgets.size() - 1; i >= 0; i--) {
			widgets.get(i).dispatchMouseExited(ui, event);
		}
		super.dispatchMouseExited(ui, event);
	}

	@Override
	public EventState dispatchMouseWheelMoved(UI ui, MouseWheelEvent event) {
		if (!isRenderingAndEnabled()) {
			return EventState.IGNORED;
		}
		EventState state = EventState.IGNORED;
		for (int i = widgets.size() - 1; i >= 0 && state == EventState.IGNORED; i--) {
			state = widgets.get(i).dispatchMouseWheelMoved(ui, event);
		}
		if (state == EventState.IGNORED || catchChildEvents) {
			state = state.or(super.dispatchMouseWheelMoved(ui, event));
		}
		return state;
	}

	@Override
	public boolean dispatchKeyEvent(UI ui, KeyEvent event, boolean focusedOnly) {
		if (!isRenderingAndEnabled()) {
			return false;
		}
		for (int i = widgets.size() - 1; i >= 0; i--) {
			if (widgets.get(i).dispatchKeyEvent(ui, event, focusedOnly)) {
				return true;
			}
		}
		return super.dispatchKeyEvent(ui, event, focusedOnly);
	}

	// -----------------------------------
	// focus & traversal
	// -----------------------------------

	/** Returns the next (or previous) focusable widget after child, in this panel and then above it. */
	protected final Widget focusableTraversal(Widget child, boolean next) {
		final int n = widgets.size();
		final int from = widgets.indexOf(child);
		if (from >= 0) {
			for (int i = next ? from + 1 : from - 1; i >= 0 && i < n; i += next ? 1 : -1) {
				final Widget found = focusableIn(widgets.get(i), next);
				if (found != null) {
					return found;
				}
			}
		}
		return focusableTraversalUp(next);
	}

	private static Widget focusableIn(Widget widget, boolean next) {
		if (!widget.isRenderingAndEnabled()) {
			return null;
		}
		if (widget.isFocusable()) {
			return widget;
		}
		return widget.focusableTraversalDown(next);
	}

	@Override
	protected Widget focusableTraversalDown(boolean next) {
		final int n = widgets.size();
		for (int k = 0; k < n; k++) {
			final Widget found = focusableIn(widgets.get(next ? k : n - 1 - k), next);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Override
	public WidgetTraversal.Status traverse(WidgetTraversal traversal) {
		final WidgetTraversal.Status status = super.traverse(traversal);
		if (status == WidgetTraversal.Status.DEEP_TRAVERSAL) {
			for (int i = 0; i < widgets.size(); i++) {
				if (widgets.get(i).traverse(traversal) == WidgetTraversal.Status.END) {
					return WidgetTraversal.Status.END;
				}
			}
		}
		return status;
	}

	@Override
	public <W extends Widget> W find(Predicate<Widget> pred) {
		W found = super.find(pred);
		for (int i = 0; found == null && i < widgets.size(); i++) {
			found = widgets.get(i).find(pred);
		}
		return found;
	}
}
