/*
 * A button that fires action events from the Enter key and the left mouse button, either on click
 * or on press. On press it can also repeat while the button is held. onMousePressed stores the
 * event and resets a timer, update adds the frame delta and replays the action, and release, exit
 * or discarded state clear the stored event to stop the repeats. inAction is true only while one
 * of these handlers is inside fireAction.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;

public class Button extends Widget {

	/**
	 * Gates for mouse and key actions; the constructor turns both on.
	 */
	protected boolean mouseActionEnabled;
	protected boolean keyActionEnabled;

	/** If true, the action fires when the mouse is pressed, and repeats
	 *  while it is held, instead of firing on click. */
	private boolean actionOnPress;

	/** The mouse event of the current press, used for repeated actions while held. */
	private MouseEvent pressedEvent;
	/**
	 * True from a press until the first repeat, which switches the repeat interval from the
	 * initial delay to the shorter one.
	 */
	private boolean initialDelayPending;
	/**
	 * Time accumulated since the press or the last repeat, in the units of update's delta.
	 */
	private long pressDuration;
	private boolean inAction;

	public Button() {
		setStyle("button-default");
		setIsBackground(false);
		keyActionEnabled = true;
		mouseActionEnabled = true;
	}

	@Override
	protected void onDiscardState() {
		super.onDiscardState();
		pressedEvent = null;
	}

	@Override
	public void update(UI ui, long delta) {
		// Hidden buttons neither repeat nor pass the update on to super.
		if (!isVisibleHerited()) {
			return;
		}
		MouseEvent event = pressedEvent;
		if (event != null) {
			pressDuration += delta;
			// First repeat after 500 ms, then every 100 ms.
			if (initialDelayPending && pressDuration > 500L) {
				initialDelayPending = false;
				pressDuration -= 500L;
				onMousePressedRepeat(ui, event);
			}
			// A single large delta can fire several repeats. A delta of 750 fires once at 500,
			// leaving 250, then twice more, leaving 50. Because the test is strict, exactly 100
			// waits for the next frame.
			if (!initialDelayPending) {
				while (pressDuration > 100L) {
					pressDuration -= 100L;
					onMousePressedRepeat(ui, event);
				}
			}
		}
		super.update(ui, delta);
	}

	@Override
	public final boolean addActionListener(ActionListener listener) {
		return super.addActionListener(listener);
	}

	@Override
	public final boolean removeActionListener(ActionListener listener) {
		return super.removeActionListener(listener);
	}

	@Override
	public final void removeAllActionListener() {
		super.removeAllActionListener();
	}

	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent event) {
		boolean consumed = super.onKeyPressed(ui, event);
		// Every key press resets the down state, so only Enter, key code 10, leaves the button
		// down and fires. The action result then replaces the consumed flag from super.
		if (keyActionEnabled) {
			// 10 is the enter key.
			boolean active = (event.getKeyCode() == 10);
			setDown(active);
			if (active) {
				inAction = true;
				consumed = fireAction(ui, event, "KEY_ENTER");
				inAction = false;
			}
		}
		return consumed;
	}

	@Override
	protected boolean onKeyReleased(UI ui, KeyEvent event) {
		boolean consumed = super.onKeyReleased(ui, event);
		setDown(false);
		return consumed;
	}

	@Override
	protected boolean onMouseReleased(UI ui, MouseEvent event) {
		pressedEvent = null;
		return super.onMouseReleased(ui, event);
	}

	@Override
	protected void onMouseExited(UI ui, MouseEvent event) {
		pressedEvent = null;
		super.onMouseExited(ui, event);
	}

	@Override
	protected boolean onMousePressed(UI ui, MouseEvent event) {
		// The timer is reset before super runs. In press mode a left press fires at once, and the
		// repeats start only after the initial delay.
		pressedEvent = event;
		pressDuration = 0;
		initialDelayPending = true;
		boolean consumed = super.onMousePressed(ui, event);
		if (mouseActionEnabled && actionOnPress && event.getButton() == 1) {
			inAction = true;
			consumed = fireAction(ui, event, "MOUSE_CLICK");
			inAction = false;
		}
		return consumed;
	}

	@Override
	protected boolean onMouseClicked(UI ui, MouseEvent event) {
		// Clicks share the drag-release path. Both fire only when actionOnPress is off, so a
		// press-mode button never fires twice for one press.
		return onMouseDownDragUp(ui, event);
	}

	@Override
	protected boolean onMouseDownDragUp(UI ui, MouseEvent event) {
		boolean consumed = false;
		if (mouseActionEnabled && !actionOnPress && event.getButton() == 1) {
			inAction = true;
			consumed = fireAction(ui, event, "MOUSE_CLICK");
			inAction = false;
		}
		return consumed;
	}

	/**
	 * Called from update with the stored press event; it uses the same guards as onMousePressed.
	 */
	protected boolean onMousePressedRepeat(UI ui, MouseEvent event) {
		boolean consumed = false;
		if (mouseActionEnabled && actionOnPress && event.getButton() == 1) {
			inAction = true;
			consumed = fireAction(ui, event, "MOUSE_CLICK");
			inAction = false;
		}
		return consumed;
	}

	public boolean isActionOnPress() {
		return actionOnPress;
	}

	public void setActionOnPress(boolean actionOnPress) {
		this.actionOnPress = actionOnPress;
	}

	public boolean isInAction() {
		return inAction;
	}

}
