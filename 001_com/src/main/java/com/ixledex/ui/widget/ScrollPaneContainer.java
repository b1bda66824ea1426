/*
 * Holds the scrollable content of a ScrollPane, clips both its rendering and pointer dispatch to
 * its own viewport, and drives the pane's scroll bars from wheel and left-button drag input. Its
 * minimum viewport combines the pane's container minimum width with the larger of the pane's
 * minimum height and a height that subclasses ask for through requestHeight. Resize notifications
 * mark the pane dirty, and resize or move notifications tell it that the visible area changed.
 * Drag fields are reset on release, exit and state discard. pointerInside makes sure an exit is
 * dispatched once when the pointer leaves the clip.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.EventState;
import com.ixledex.ui.Scissor;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;

/** The container for custom content inside the {@link ScrollPane}. */
public class ScrollPaneContainer extends Panel {
	protected final ScrollPane scrollPane;
	/**
	 * Stays 0 until requestHeight sets it, so the minimum height falls back to the pane's
	 * containerMinH.
	 */
	protected int requestedHeight;

	/**
	 * Set whenever a move is forwarded to children and cleared when a move or release lands
	 * outside the clip; that transition is the only point where this class dispatches an exit.
	 */
	private boolean pointerInside;
	/**
	 * True once a left-button drag has begun while a scroll bar was active; only then do later
	 * drag events scroll.
	 */
	private boolean dragStarted;
	/**
	 * Whether any drag step in the current gesture moved a scroll bar; it becomes the consumed
	 * result.
	 */
	private boolean dragScrolled;
	private int lastDragX;
	private int lastDragY;

	public ScrollPaneContainer(ScrollPane scrollPane) {
		this.scrollPane = scrollPane;
		setAutoPack(true);
		setInsets(0, 0, 0, 0);
		setAccurateMouseOver(false);
	}

	@Override
	public void update(UI ui, long deltaTimeInMillis) {
		super.update(ui, deltaTimeInMillis);
		if (!isVisibleHerited()) return;

		final ScrollPaneContainer $ = this;
		// Recomputed on every visible update so it follows the scroll bars being shown, hidden,
		// enabled or disabled.
		$.setCatchChildEvents(scrollPane.getHorizontalScroll().isRenderingAndEnabled()
				|| $.scrollPane.getVerticalScroll().isRenderingAndEnabled());
	}

	@Override
	protected void renderGL(UI ui) {
		SpriteRenderer spriteRenderer = ui.getSpriteRenderer();

		// Begin and end must stay paired around the children's rendering so that content drawn
		// outside this viewport is clipped.
		spriteRenderer.scissorBegin(getViewport());

		super.renderGL(ui);

		spriteRenderer.scissorEnd();
	}

	@Override
	protected void updateMinViewport(Viewport viewport) {
		viewport.set(0, 0, scrollPane.containerMinW,
				MathFunc.max(scrollPane.containerMinH, requestedHeight));
	}

	@Override
	protected void notifyEvent(UI ui, NotifyEvent event) {
		super.notifyEvent(ui, event);

		// OR-ed in, so an earlier dirty flag is never cleared here; only resized and resizeSync
		// set it.
		scrollPane.dirty |= (event == NotifyEvent.resized) | (event == NotifyEvent.resizeSync);
		switch (event) {
		case resized:
		case moved:
			scrollPane.onViewportVisibleChanged();
			break;
		default:
		}
	}

	/**
	 * Does nothing when the height is unchanged, which avoids a redundant resizeSync; otherwise it
	 * stores the height, which also raises the minimum viewport, and dispatches resizeSync, the
	 * event notifyEvent uses to mark the pane dirty.
	 */
	protected final void requestHeight(int height) {
		if (requestedHeight != height) {
			requestedHeight = height;
			setMaxSize(-1, height);
			dispatchNotifyEvent(NotifyEvent.resizeSync);
		}
	}

	@Override
	protected boolean onMouseWheelMoved(UI ui, MouseWheelEvent event) {
		boolean bubble = super.onMouseWheelMoved(ui, event);
		final ScrollBar horizontalScroll = scrollPane.getHorizontalScroll();
		final ScrollBar verticalScroll = scrollPane.getVerticalScroll();
		final boolean horizontal = horizontalScroll.isRenderingAndEnabled();
		final boolean vertical = verticalScroll.isRenderingAndEnabled();

		// The bar under the pointer wins, then vertical, unless the horizontal bar has focus.
		// Example: both bars active, pointer over content, horizontal bar focused: the horizontal
		// bar scrolls.
		if ((horizontal && horizontalScroll.isMouseOver())
				|| (vertical && verticalScroll.isMouseOver())) {
			// The scroll bar under the pointer handles the wheel itself.
		} else if (vertical && !(horizontal && horizontalScroll.hasFocus())) {
			// Scroll vertically preferred.
			bubble |= verticalScroll.onMouseWheelMoved(ui, event);
		} else if (horizontal) {
			bubble |= horizontalScroll.onMouseWheelMoved(ui, event);
		}

		return bubble;
	}

	@Override
	protected void onDiscardState() {
		super.onDiscardState();
		resetDragState();
	}

	private void resetDragState() {
		dragStarted = dragScrolled = false;
	}

	@Override
	protected boolean onMouseReleased(UI ui, MouseEvent event) {
		resetDragState();
		return super.onMouseReleased(ui, event);
	}

	@Override
	protected void onMouseExited(UI ui, MouseEvent event) {
		resetDragState();
		super.onMouseExited(ui, event);
	}

	@Override
	protected boolean onMouseDragged(UI ui, MouseEvent event) {
		boolean bubble = super.onMouseDragged(ui, event);
		// Only button 1 drags the content; other buttons keep the superclass result.
		if (event.getButton() != 1) return bubble;

		// The first drag event only records the start point, so scrolling begins on the second. If
		// no bar is active, dragStarted stays false and each event just re-records the position.
		if (!dragStarted) {
			dragStarted = scrollPane.getHorizontalScroll().isRenderingAndEnabled()
					|| scrollPane.getVerticalScroll().isRenderingAndEnabled();
			dragScrolled = false;
			lastDragX = event.getX();
			lastDragY = event.getY();
		} else {
			final int mouseX = event.getX();
			final int mouseY = event.getY();
			final int movedX = mouseX - lastDragX;
			final int movedY = mouseY - lastDragY;
			lastDragX = mouseX;
			lastDragY = mouseY;
			// A zero-distance event keeps the consumed result of earlier steps.
			if (movedX == 0 && movedY == 0) return dragScrolled;

			final ScrollBar horizontalScroll = scrollPane.getHorizontalScroll();
			final ScrollBar verticalScroll = scrollPane.getVerticalScroll();
			final boolean scrollingX = movedX != 0 && horizontalScroll.isRenderingAndEnabled();
			final boolean scrollingY = movedY != 0 && verticalScroll.isRenderingAndEnabled();

			if (scrollingX) {
				// The value moves against the pointer, and the sign flips for horizontalLeft.
				// Example: value 50, movedX 10 gives 40, or 60 with horizontalLeft.
				final int multX = horizontalScroll.getOrientation() == Orientation.horizontalLeft ? -1
						: +1;
				horizontalScroll.setValue(horizontalScroll.getValue() - multX * movedX);
			}
			if (scrollingY) {
				// Same rule for the vertical bar, with the sign flipped for verticalDown.
				final int multY = verticalScroll.getOrientation() == Orientation.verticalDown ? -1
						: +1;
				verticalScroll.setValue(verticalScroll.getValue() - multY * movedY);
			}

			dragScrolled |= scrollingX | scrollingY;

			// Once a drag has started, the result is dragScrolled, not the superclass bubble.
			return dragScrolled;
		}

		return bubble;
	}

	@Override
	public EventState dispatchMousePressed(UI ui, MouseEvent mouseEvent) {
		EventState bubble = EventState.IGNORED;
		if (!isRenderingAndEnabled()) return bubble;

		final Scissor scissor = ui.getScissor();
		// The hit test uses the scissor area after this viewport is pushed, so presses outside the
		// visible region never reach children; push and pop must stay paired.
		scissor.push(getViewport());
		if (scissor.getScissorArea().isIn(mouseEvent.getX(), mouseEvent.getY())) {
			bubble = bubble.or(super.dispatchMousePressed(ui, mouseEvent));
		}
		scissor.pop();

		return bubble;
	}

	@Override
	public boolean dispatchMouseReleased(UI ui, MouseEvent mouseEvent) {
		if (!isRenderingAndEnabled()) return false;

		boolean bubble = false;
		Scissor scissor = ui.getScissor();
		scissor.push(getViewport());
		if (scissor.getScissorArea().isIn(mouseEvent.getX(), mouseEvent.getY())) {
			bubble |= super.dispatchMouseReleased(ui, mouseEvent);
		} else if (pointerInside) {
			pointerInside = false;
			dispatchMouseExited(ui, mouseEvent);
		}
		scissor.pop();

		return bubble;
	}

	@Override
	public EventState dispatchMouseMoved(UI ui, MouseEvent mouseEvent, EventState bubble) {
		if (!isRenderingAndEnabled()) return bubble;

		final Scissor scissor = ui.getScissor();
		scissor.push(getViewport());
		// While a button is held the event is forwarded even outside the visible area.
		if (mouseEvent.getButton() != 0
				|| scissor.getScissorArea().isIn(mouseEvent.getX(), mouseEvent.getY())) {
			// Also set while a button is held outside the clip, so a drag that left the area still
			// counts as inside.
			pointerInside = true;
			bubble = bubble.or(super.dispatchMouseMoved(ui, mouseEvent, bubble));
		} else if (pointerInside) {
			pointerInside = false;
			dispatchMouseExited(ui, mouseEvent);
		}
		scissor.pop();

		return bubble;
	}

	@Override
	public EventState dispatchMouseWheelMoved(UI ui, MouseWheelEvent mouseWEvent) {
		EventState bubble = EventState.IGNORED;
		if (!isRenderingAndEnabled()) return bubble;

		final Scissor scissor = ui.getScissor();
		scissor.push(getViewport());
		// Wheel events outside the clipped area are ignored, so the container and its children
		// only see scrolls over the visible content.
		if (scissor.getScissorArea().isIn(mouseWEvent.getX(), mouseWEvent.getY())) {
			bubble = bubble.or(super.dispatchMouseWheelMoved(ui, mouseWEvent));
		}
		scissor.pop();

		return bubble;
	}
}
