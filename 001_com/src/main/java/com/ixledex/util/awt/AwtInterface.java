/*
 * Bridges AWT input to the framework's own event model. Each unwrap method returns an AWT listener
 * that builds a framework event from the AWT event, with the given component as source, and
 * forwards it to the wrapped framework listener. ComponentWrapper calls these methods when
 * framework listeners are added to its canvas. A single lazily created Robot moves the mouse
 * pointer.
 */
package com.ixledex.util.awt;

import com.ixledex.io.log.Log;
import com.ixledex.scene.IComponent;

import java.awt.Robot;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class AwtInterface {

  private AwtInterface() {

  }

  /**
   * Once created it is shared by all callers; while creation fails it stays null, so each later
   * call tries again.
   */
  private static Robot robot = null;

  private static Robot getRobot() {
	if (robot == null) {
	  try {
		robot = new Robot();
	  } catch (Exception e) {
		robot = null;
		Log.printStack(e);
	  }
	}
	return robot;
  }

  /**
   * Moves the pointer to screen coordinates x, y; returns false and does nothing when no Robot is
   * available.
   */
  public static boolean mouseMove(int x, int y) {
	final Robot r = getRobot();
	final boolean isRobot = r != null;

	if (isRobot) {
	  r.mouseMove(x, y);
	}
	return isRobot;
  }

  public static KeyListener unwrapKeyListener(IComponent component, final com.ixledex.io.event.KeyListener listener) {
	return new KeyListener() {

	  @Override
	  public final void keyReleased(KeyEvent e) {
		listener.keyReleased(convertEvent(e));
	  }

	  @Override
	  public final void keyPressed(KeyEvent e) {
		listener.keyPressed(convertEvent(e));
	  }

	  // Typed events are not forwarded; only press and release reach the framework listener.
	  @Override
	  public final void keyTyped(KeyEvent e) {

	  }

	  // An adapter counts as equal to the framework listener it wraps as well as to itself, so
	  // comparing it with that listener gives true.
	  @Override
	  public final boolean equals(Object obj) {
		return obj == listener || obj == this;
	  }

	  // Extended modifiers from getModifiersEx are carried over together with key code and key
	  // character.
	  private com.ixledex.io.event.KeyEvent convertEvent(KeyEvent e) {
		return new com.ixledex.io.event.KeyEvent(component, e.getID(), e.getWhen(),
			e.getModifiersEx(), e.getKeyCode(),	e.getKeyChar());
	  }
	};

  }

  public static MouseListener unwrapMouseListener(IComponent component, final com.ixledex.io.event.MouseListener listener) {
	return new MouseListener() {

	  @Override
	  public final void mouseReleased(MouseEvent e) {
		listener.mouseReleased(convertEvent(e));
	  }

	  @Override
	  public final void mousePressed(MouseEvent e) {
		listener.mousePressed(convertEvent(e));
	  }

	  @Override
	  public final void mouseExited(MouseEvent e) {
		listener.mouseExited(convertEvent(e));
	  }

	  @Override
	  public final void mouseEntered(MouseEvent e) {
		listener.mouseEntered(convertEvent(e));
	  }

	  @Override
	  public final void mouseClicked(MouseEvent e) {
		listener.mouseClicked(convertEvent(e));
	  }

	  @Override
	  public final boolean equals(Object obj) {
		return obj == listener || obj == this;
	  }

	  // x and y are as AWT reports them, relative to the source component, together with click
	  // count and button.
	  private com.ixledex.io.event.MouseEvent convertEvent(MouseEvent e) {
		return new com.ixledex.io.event.MouseEvent(component, e.getID(), e.getWhen(),
			e.getModifiersEx(), e.getX(), e.getY(), e.getClickCount(), e.getButton());
	  }
	};
  }

  public static MouseMotionListener unwrapMouseMotionListener(IComponent component,
	  final com.ixledex.io.event.MouseMotionListener listener) {
	return new MouseMotionListener() {

	  @Override
	  public final void mouseMoved(MouseEvent e) {
		listener.mouseMoved(convertEvent(e));
	  }

	  @Override
	  public final void mouseDragged(MouseEvent e) {
		listener.mouseDragged(convertEvent(e));
	  }

	  @Override
	  public final boolean equals(Object obj) {
		return obj == listener || obj == this;
	  }

	  private com.ixledex.io.event.MouseEvent convertEvent(MouseEvent e) {
		return new com.ixledex.io.event.MouseEvent(component, e.getID(), e.getWhen(),
			e.getModifiersEx(), e.getX(), e.getY(), e.getClickCount(), e.getButton());
	  }
	};
  }

  public static MouseWheelListener unwrapMouseWheelListener(IComponent component,
	  final com.ixledex.io.event.MouseWheelListener listener) {
	return new MouseWheelListener() {

	  @Override
	  public final void mouseWheelMoved(MouseWheelEvent e) {
		// Besides the mouse fields, wheel events carry scroll type, scroll amount and wheel
		// rotation, built inline rather than through a helper.
		listener.mouseWheelMoved(
			new com.ixledex.io.event.MouseWheelEvent(component, e.getID(), e.getWhen(), e.getModifiersEx(),
				e.getX(), e.getY(), e.getClickCount(), e.getButton(), e.getScrollType(),
				e.getScrollAmount(), e.getWheelRotation()));
	  }

	  @Override
	  public final boolean equals(Object obj) {
		return obj == listener || obj == this;
	  }

	};
  }

  public static FocusListener unwrapFocusListener(IComponent component,
	  final com.ixledex.io.event.FocusListener listener) {
	return new FocusListener() {

	  @Override
	  public final void focusLost(FocusEvent e) {
		listener.focusLost(convertEvent(e));
	  }

	  @Override
	  public final void focusGained(FocusEvent e) {
		listener.focusGained(convertEvent(e));
	  }

	  @Override
	  public final boolean equals(Object obj) {
		return obj == listener || obj == this;
	  }

	  // Only the component and event id are carried over; the opposite component and the temporary
	  // flag are dropped.
	  private com.ixledex.io.event.FocusEvent convertEvent(FocusEvent e) {
		return new com.ixledex.io.event.FocusEvent(component, e.getID());
	  }

	};
  }
}
