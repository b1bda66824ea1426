/*
 * Adapts an AWT Canvas to the framework's IComponent interface. Each add method wraps a framework
 * listener in an AWT adapter from AwtInterface, records the pair in a map for that listener kind
 * and registers the adapter on the canvas. The matching remove method looks the adapter up in that
 * map, so the same instance is unregistered. Location and size are copied into objects owned by
 * the wrapper, and focus requests run on the event dispatch thread.
 */
package com.ixledex.util.awt;

import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.scene.IComponent;

import java.awt.Canvas;
import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.SwingUtilities;

public class ComponentWrapper implements IComponent {

  /**
   * Every listener registration and geometry query goes to this canvas.
   */
  private final Canvas canvas;

  /**
   * Reused on every call; the returned instances are overwritten by the next getLocationOnScreen
   * or getSize call.
   */
  private final Point location;
  private final Size size;

  /**
   * Maps each framework listener to the AWT adapter registered for it. The keys are the listener
   * lists the getters return and also block double registration.
   */
  private final HashMap<KeyListener, java.awt.event.KeyListener> keyListeners;
  private final HashMap<MouseListener, java.awt.event.MouseListener> mouseListeners;
  private final HashMap<MouseMotionListener, java.awt.event.MouseMotionListener> mouseMotionListeners;
  private final HashMap<MouseWheelListener, java.awt.event.MouseWheelListener> mouseWheelListeners;
  private final HashMap<FocusListener, java.awt.event.FocusListener> focusListeners;

  public ComponentWrapper(Canvas canvas) {
	this.canvas = canvas;
	this.location = new Point();
	this.size = new Size();

	keyListeners = new HashMap<KeyListener, java.awt.event.KeyListener>();
	mouseListeners = new HashMap<MouseListener, java.awt.event.MouseListener>();
	mouseMotionListeners = new HashMap<MouseMotionListener, java.awt.event.MouseMotionListener>();
	mouseWheelListeners = new HashMap<MouseWheelListener, java.awt.event.MouseWheelListener>();
	focusListeners = new HashMap<FocusListener, java.awt.event.FocusListener>();
  }

  /**
   * Hash and equality follow the canvas, so two wrappers of the same canvas act as one key in
   * hash-based collections.
   */
  @Override
  public final int hashCode() {
	return canvas.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
	if(this == obj)
	  return true;
	if(obj == null)
	  return false;
	if(getClass() != obj.getClass())
	  return false;
	ComponentWrapper other = (ComponentWrapper)obj;
	return canvas.equals(other.canvas);
  }

  @Override
  public final Object getAwtCanvas() {
	return canvas;
  }

  @Override
  public final void addFocusListener(FocusListener listener) {
	// A listener already present is ignored, so it is never registered twice on the canvas.
	if (!focusListeners.containsKey(listener)) {
	  java.awt.event.FocusListener awtListener = AwtInterface.unwrapFocusListener(this, listener);
	  focusListeners.put(listener, awtListener);
	  canvas.addFocusListener(awtListener);
	}
  }

  @Override
  public final void removeFocusListener(FocusListener listener) {
	// Removing a listener that was never added finds no adapter and leaves the canvas untouched.
	java.awt.event.FocusListener awtListener = focusListeners.remove(listener);
	if (awtListener != null) {
	  canvas.removeFocusListener(awtListener);
	}
  }

  @Override
  public final Iterable<FocusListener> getFocusListeners() {
	// Returns the map's live key set, which reflects later adds and removes. Adding or removing
	// while iterating it can throw ConcurrentModificationException.
	return focusListeners.keySet();
  }

  @Override
  public final void addKeyListener(KeyListener listener) {
	if (!keyListeners.containsKey(listener)) {
	  java.awt.event.KeyListener awtListener = AwtInterface.unwrapKeyListener(this, listener);
	  keyListeners.put(listener, awtListener);
	  canvas.addKeyListener(awtListener);
	}
  }

  @Override
  public final void removeKeyListener(KeyListener listener) {
	java.awt.event.KeyListener awtListener = keyListeners.remove(listener);
	if (awtListener != null) {
	  canvas.removeKeyListener(awtListener);
	}
  }

  @Override
  public final Iterable<KeyListener> getKeyListeners() {
	return keyListeners.keySet();
  }

  @Override
  public final void addMouseListener(MouseListener listener) {
	if (!mouseListeners.containsKey(listener)) {
	  java.awt.event.MouseListener awtListener = AwtInterface.unwrapMouseListener(this, listener);
	  mouseListeners.put(listener, awtListener);
	  canvas.addMouseListener(awtListener);
	}
  }

  @Override
  public final void removeMouseListener(MouseListener listener) {
	java.awt.event.MouseListener awtListener = mouseListeners.remove(listener);
	if (awtListener != null) {
	  canvas.removeMouseListener(awtListener);
	}
  }

  @Override
  public final Iterable<MouseListener> getMouseListeners() {
	return mouseListeners.keySet();
  }

  @Override
  public final void addMouseMotionListener(MouseMotionListener listener) {
	if (!mouseMotionListeners.containsKey(listener)) {
	  java.awt.event.MouseMotionListener awtListener = AwtInterface
		  .unwrapMouseMotionListener(this, listener);
	  mouseMotionListeners.put(listener, awtListener);
	  canvas.addMouseMotionListener(awtListener);
	}
  }

  @Override
  public final void removeMouseMotionListener(MouseMotionListener listener) {
	java.awt.event.MouseMotionListener awtListener = mouseMotionListeners.remove(listener);
	if (awtListener != null) {
	  canvas.removeMouseMotionListener(awtListener);
	}
  }

  @Override
  public final Iterable<MouseMotionListener> getMouseMotionListeners() {
	return mouseMotionListeners.keySet();
  }

  @Override
  public final void addMouseWheelListener(MouseWheelListener listener) {
	if (!mouseWheelListeners.containsKey(listener)) {
	  java.awt.event.MouseWheelListener awtListener = AwtInterface
		  .unwrapMouseWheelListener(this, listener);
	  mouseWheelListeners.put(listener, awtListener);
	  canvas.addMouseWheelListener(awtListener);
	}
  }

  @Override
  public final void removeMouseWheelListener(MouseWheelListener listener) {
	java.awt.event.MouseWheelListener awtListener = mouseWheelListeners.remove(listener);
	if (awtListener != null) {
	  canvas.removeMouseWheelListener(awtListener);
	}
  }

  @Override
  public final Iterable<MouseWheelListener> getMouseWheelListeners() {
	return mouseWheelListeners.keySet();
  }

  @Override
  public final void requestFocus() {
	// The request runs on the event dispatch thread. From that thread it happens at once; from any
	// other thread it is queued with invokeLater and has not yet happened when this returns.
	if(SwingUtilities.isEventDispatchThread()) {
	  canvas.requestFocus();
	}else {
	  SwingUtilities.invokeLater(new Runnable() {
	    @Override
	    public final void run() {
		  getCanvas(ComponentWrapper.this).requestFocus();
		}
	  });
	}
  }
  
  @Override
  public Point getLocationOnScreen() {    
    // AWT throws IllegalComponentStateException here if the canvas is not showing on screen.
    java.awt.Point p = canvas.getLocationOnScreen();
    this.location.set(p.x, p.y);
    return this.location;
  }
  
  @Override
  public Size getSize() {
    // Reads the canvas's current width and height, which can be zero before the canvas is laid
    // out.
    this.size.set(canvas.getWidth(), canvas.getHeight());
    return this.size;
  }
  
  @Override
  public void setSize(int width, int height) {
    final Dimension size = new Dimension(width, height);
    // Setting the preferred size too lets layout managers that consult it keep this size instead
    // of resizing the canvas.
    canvas.setSize(size);
    canvas.setPreferredSize(size);
  }
  
  /**
   * Static accessor used by the invokeLater task in requestFocus to reach the canvas.
   */
  public static Canvas getCanvas(ComponentWrapper comp) {
    return comp.canvas;
  }

}
